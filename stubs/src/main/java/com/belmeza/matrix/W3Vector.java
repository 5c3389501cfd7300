// Stand-in for the simulation host: a 3D vector.
package com.belmeza.matrix;

public class W3Vector {
  public double x, y, z;

  public W3Vector() {
  }

  public W3Vector(W3Vector v) {
    this(v.x, v.y, v.z);
  }

  public W3Vector(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double getNorm() {
    return Math.sqrt(x * x + y * y + z * z);
  }

  public double getDistance(W3Vector v) {
    return Math.sqrt((x - v.x) * (x - v.x) + (y - v.y) * (y - v.y) + (z - v.z) * (z - v.z));
  }

  /** Rotates this vector by the rotation part of h and stores the result in out. */
  public void rotate(WHMatrix h, W3Vector out) {
    double rx = h.m00 * x + h.m01 * y + h.m02 * z;
    double ry = h.m10 * x + h.m11 * y + h.m12 * z;
    double rz = h.m20 * x + h.m21 * y + h.m22 * z;
    out.x = rx;
    out.y = ry;
    out.z = rz;
  }

  @Override
  public String toString() {
    return x + "," + y + "," + z;
  }
}
