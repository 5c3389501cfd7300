// Stand-in for the simulation host: the nearest bounding-box hit of a ray and its ray parameter.
package com.belmeza.viewer.picking;

public class WPickedData {
  public PickData pickData;
  public double t1;
}
