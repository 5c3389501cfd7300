// Stand-in for the simulation host: a 4x4 homogeneous transform (mRC: row R, column C).
package com.belmeza.matrix;

public class WHMatrix {
  public double m00 = 1, m01, m02, m03;
  public double m10, m11 = 1, m12, m13;
  public double m20, m21, m22 = 1, m23;
  public double m30, m31, m32, m33 = 1;

  public WHMatrix() {
  }

  public WHMatrix(WHMatrix m) {
    set(m.toArray());
  }

  private double[] toArray() {
    return new double[] {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33};
  }

  private void set(double[] a) {
    m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
    m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
    m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
    m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
  }

  /** this = a * b */
  public void multiply(WHMatrix a, WHMatrix b) {
    double[] x = a.toArray(), y = b.toArray(), r = new double[16];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        for (int k = 0; k < 4; k++) {
          r[i * 4 + j] += x[i * 4 + k] * y[k * 4 + j];
        }
      }
    }
    set(r);
  }

  /** this = m * this */
  public void preMultiply(WHMatrix m) {
    multiply(m, this);
  }

  /** this = this * m */
  public void postMultiply(WHMatrix m) {
    multiply(this, m);
  }

  /** Inverts a rigid transform: the rotation is transposed and the translation mapped back. */
  public void invert() {
    double[] a = toArray();
    double[] r = {a[0], a[4], a[8], 0, a[1], a[5], a[9], 0, a[2], a[6], a[10], 0, 0, 0, 0, 1};
    for (int i = 0; i < 3; i++) {
      r[i * 4 + 3] = -(r[i * 4] * a[3] + r[i * 4 + 1] * a[7] + r[i * 4 + 2] * a[11]);
    }
    set(r);
  }

  public void setTranslation(double x, double y, double z) {
    m03 = x;
    m13 = y;
    m23 = z;
  }

  public void setTranslation(W3Vector v) {
    setTranslation(v.x, v.y, v.z);
  }

  public void getTranslation(W3Vector out) {
    out.x = m03;
    out.y = m13;
    out.z = m23;
  }

  /**
   * Sets the rotation part to Rz(rz) * Ry(ry) * Rx(rx) (radians): turned about x first, then y,
   * then z. The translation is kept.
   */
  public void setYPRAngles(double rx, double ry, double rz) {
    double ca = Math.cos(rx), sa = Math.sin(rx), cb = Math.cos(ry), sb = Math.sin(ry);
    double cc = Math.cos(rz), sc = Math.sin(rz);
    m00 = cc * cb; m01 = cc * sb * sa - sc * ca; m02 = cc * sb * ca + sc * sa;
    m10 = sc * cb; m11 = sc * sb * sa + cc * ca; m12 = sc * sb * ca - cc * sa;
    m20 = -sb; m21 = cb * sa; m22 = cb * ca;
  }

  /** The transform of b seen from a: inv(a) * b, stored in out (a new matrix when out is null). */
  public static WHMatrix calculateRelative(WHMatrix a, WHMatrix b, WHMatrix out) {
    WHMatrix inv = new WHMatrix(a);
    inv.invert();
    WHMatrix r = out != null ? out : new WHMatrix();
    r.multiply(inv, b);
    return r;
  }

  @Override
  public String toString() {
    return java.util.Arrays.toString(toArray());
  }
}
