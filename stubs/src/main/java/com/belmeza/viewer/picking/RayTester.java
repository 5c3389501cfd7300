// Stand-in for the simulation host: the ray (origin, direction, maximum distance) to test.
package com.belmeza.viewer.picking;

import com.belmeza.matrix.W3Vector;

public class RayTester {
  private W3Vector origin = new W3Vector();
  private W3Vector direction = new W3Vector();
  private double maxDist;

  public void init(W3Vector origin, double xn, double yn, double zn, double maxDist) {
    this.origin = new W3Vector(origin);
    this.direction = new W3Vector(xn, yn, zn);
    this.maxDist = maxDist;
  }
}
