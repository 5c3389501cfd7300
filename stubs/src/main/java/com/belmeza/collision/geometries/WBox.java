// Stand-in for the simulation host: a collision box given by its centre and half sizes, placed by
// a transform. The inside test is filled in later.
package com.belmeza.collision.geometries;

import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

public class WBox extends AWVolumetric {
  private final W3Vector center;
  private final double hx;
  private final double hy;
  private final double hz;
  private String id;
  private boolean moved;
  private WHMatrix geomTransform = new WHMatrix();

  public WBox(W3Vector center, double hx, double hy, double hz) {
    this.center = new W3Vector(center);
    this.hx = hx;
    this.hy = hy;
    this.hz = hz;
  }

  public WBox(double hx, double hy, double hz) {
    this(new W3Vector(), hx, hy, hz);
  }

  public void setId(String id) {
    this.id = id;
  }

  public void transform(WHMatrix h) {
    geomTransform = new WHMatrix(h);
  }

  public WHMatrix getGeomTransform() {
    return geomTransform;
  }

  public boolean isMoved() {
    return moved;
  }

  public void setMoved(boolean moved) {
    this.moved = moved;
  }

  public boolean isPointInside(W3Vector p) {
    return false;
  }

  public boolean isPointInside(double x, double y, double z) {
    return false;
  }
}
