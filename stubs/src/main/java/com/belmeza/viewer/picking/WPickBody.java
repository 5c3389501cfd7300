// Stand-in for the simulation host: the pickable form of a body, kept on its reference system as
// the property "pickBody".
package com.belmeza.viewer.picking;

import com.belmeza.core.AWRS;
import com.belmeza.core.elements.WGeometricalBody;

public class WPickBody {
  private static final String PROPERTY = "pickBody";

  public WGeometricalBody body;
  public boolean moved;

  public WPickBody(WGeometricalBody body) {
    this.body = body;
  }

  public static WPickBody getPickBody(AWRS rs) {
    Object o = rs.getProperty(PROPERTY);
    return o instanceof WPickBody ? (WPickBody) o : null;
  }

  public static void setPickBody(AWRS rs, WPickBody pb) {
    rs.setProperty(PROPERTY, pb);
  }
}
