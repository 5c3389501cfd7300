// Stand-in for the simulation host: an axis given by a point and a direction.
package com.belmeza.matrix;

public class WAxis {
  public final W3Vector origin;
  public final W3Vector direction;

  public WAxis(W3Vector origin, W3Vector direction) {
    this.origin = origin;
    this.direction = direction;
  }
}
