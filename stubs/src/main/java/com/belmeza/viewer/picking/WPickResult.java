// Stand-in for the simulation host: the body a ray hit and the ray parameter of the hit.
package com.belmeza.viewer.picking;

import com.belmeza.core.elements.WGeometricalBody;

public class WPickResult {
  public WGeometricalBody body;
  public double t;
}
