// Stand-in for the simulation host: the geometry an object shows, with its local bounds.
package com.belmeza.core.elements;

import com.belmeza.core.AWRS;
import com.belmeza.geometry.WBounds;
import com.belmeza.geometry.visual.IWGeometryData;

public class WGeometricalBody {
  private IWGeometryData data;
  private AWRS refSys;
  private boolean pickable = true;

  public WGeometricalBody(IWGeometryData data) {
    this.data = data;
  }

  public static WGeometricalBody getBody(AWRS rs) {
    return rs.getGeometricalBody();
  }

  public WBounds getBounds() {
    return data != null ? data.getBounds() : new WBounds();
  }

  public IWGeometryData getGeometryData() {
    return data;
  }

  public void setGeometryData(IWGeometryData data) {
    this.data = data;
  }

  public AWRS getRefSys() {
    return refSys;
  }

  public void setRefSys(AWRS rs) {
    refSys = rs;
  }

  public boolean isPickable() {
    return pickable;
  }

  public void setPickable(boolean pickable) {
    this.pickable = pickable;
  }
}
