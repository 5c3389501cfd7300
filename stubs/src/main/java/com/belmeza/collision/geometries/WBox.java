// Stand-in for the simulation host: a collision box given by its centre and half sizes in its own
// frame, placed in the world by transform(h). Tests a point inside it, and its overlap with
// another box (separating axis test of two oriented boxes; touching counts as overlap).
package com.belmeza.collision.geometries;

import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

public class WBox extends AWVolumetric {
  private final double[] half;
  private final WHMatrix geomTransform = new WHMatrix();
  private String id;

  public WBox(W3Vector center, double hx, double hy, double hz) {
    half = new double[] {hx, hy, hz};
    geomTransform.setTranslation(center);
  }

  public WBox(double hx, double hy, double hz) {
    this(new W3Vector(), hx, hy, hz);
  }

  public void setId(String id) {
    this.id = id;
  }

  /** The box's own transform (its centre) in the frame it is placed by. */
  public WHMatrix getGeomTransform() {
    return geomTransform;
  }

  private WHMatrix world() {
    WHMatrix w = new WHMatrix();
    w.multiply(getPlacement(), geomTransform);
    return w;
  }

  public boolean isPointInside(W3Vector p) {
    return isPointInside(p.x, p.y, p.z);
  }

  public boolean isPointInside(double x, double y, double z) {
    WHMatrix inv = world();
    inv.invert();
    double[] l = {inv.m00 * x + inv.m01 * y + inv.m02 * z + inv.m03,
        inv.m10 * x + inv.m11 * y + inv.m12 * z + inv.m13,
        inv.m20 * x + inv.m21 * y + inv.m22 * z + inv.m23};
    for (int i = 0; i < 3; i++) {
      if (Math.abs(l[i]) > half[i]) {
        return false;
      }
    }
    return true;
  }

  public boolean overlaps(WBox o) {
    WHMatrix wa = world(), wb = o.world();
    double[][] a = axes(wa), b = axes(wb);
    double[] d = {wb.m03 - wa.m03, wb.m13 - wa.m13, wb.m23 - wa.m23};
    for (int i = 0; i < 3; i++) {
      if (separates(a[i], d, a, b, o) || separates(b[i], d, a, b, o)) {
        return false;
      }
      for (int j = 0; j < 3; j++) {
        double[] c = a[i], e = b[j];
        double[] l = {c[1] * e[2] - c[2] * e[1], c[2] * e[0] - c[0] * e[2], c[0] * e[1] - c[1] * e[0]};
        if (dot(l, l) > 1e-12 && separates(l, d, a, b, o)) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean separates(double[] l, double[] d, double[][] a, double[][] b, WBox o) {
    double r = 0;
    for (int i = 0; i < 3; i++) {
      r += half[i] * Math.abs(dot(a[i], l)) + o.half[i] * Math.abs(dot(b[i], l));
    }
    return Math.abs(dot(d, l)) > r;
  }

  /** The box's axes in the world: the columns of the rotation. */
  private static double[][] axes(WHMatrix w) {
    return new double[][] {{w.m00, w.m10, w.m20}, {w.m01, w.m11, w.m21}, {w.m02, w.m12, w.m22}};
  }

  private static double dot(double[] u, double[] v) {
    return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
  }
}
