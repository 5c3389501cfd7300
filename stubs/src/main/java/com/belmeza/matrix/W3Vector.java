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

  /** Sets this vector to v rotated by the rotation part of h. */
  public void rotate(WHMatrix h, W3Vector v) {
    double rx = h.m00 * v.x + h.m01 * v.y + h.m02 * v.z;
    double ry = h.m10 * v.x + h.m11 * v.y + h.m12 * v.z;
    double rz = h.m20 * v.x + h.m21 * v.y + h.m22 * v.z;
    x = rx;
    y = ry;
    z = rz;
  }

  @Override
  public String toString() {
    return x + "," + y + "," + z;
  }
}
