// Stand-in for the simulation host: a parametric box shape. The callers pass half the length,
// half the width and the full height, so the box stands on the origin: centred in x and y,
// from z = 0 up to the height.
package com.belmeza.geometry.parametric;

import com.belmeza.geometry.WBounds;

public class WBox {
  private final double halfX;
  private final double halfY;
  private final double height;

  public WBox(double halfX, double halfY, double height) {
    this.halfX = halfX;
    this.halfY = halfY;
    this.height = height;
  }

  WBounds bounds() {
    WBounds b = new WBounds();
    b.xmin = -halfX;
    b.xmax = halfX;
    b.ymin = -halfY;
    b.ymax = halfY;
    b.zmin = 0;
    b.zmax = height;
    return b;
  }
}
