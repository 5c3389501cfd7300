// Stand-in for the simulation host: the ray to test, from its origin along its direction (made a
// unit vector, so ray parameters are distances), up to a maximum distance.
package com.belmeza.viewer.picking;

import com.belmeza.matrix.W3Vector;

public class RayTester {
  W3Vector origin = new W3Vector();
  W3Vector direction = new W3Vector();
  double maxDist;

  public void init(W3Vector origin, double xn, double yn, double zn, double maxDist) {
    double n = Math.sqrt(xn * xn + yn * yn + zn * zn);
    this.origin = new W3Vector(origin);
    this.direction = new W3Vector(xn / n, yn / n, zn / n);
    this.maxDist = maxDist;
  }
}
