// Stand-in for the simulation host: geometry data made of a parametric box and its appearance.
package com.belmeza.geometry.parametric;

import com.belmeza.geometry.WBounds;
import com.belmeza.geometry.visual.IWGeometryData;
import com.belmeza.geometry.visual.WAppearance;

public class WParametricData implements IWGeometryData {
  public WAppearance appearance;
  private final WBox box;

  public WParametricData(WBox box, WAppearance appearance) {
    this.box = box;
    this.appearance = appearance;
  }

  @Override
  public WBounds getBounds() {
    return box.bounds();
  }
}
