// Stand-in for the simulation host: an axis-aligned box given by its min and max corners.
// A new WBounds is empty (all zero); update() grows it to include other bounds.
package com.belmeza.geometry;

import com.belmeza.matrix.W3Vector;

public class WBounds {
  public double xmin;
  public double xmax;
  public double ymin;
  public double ymax;
  public double zmin;
  public double zmax;

  public void update(WBounds b) {
    if (b == null || b.isEmpty()) {
      return;
    }
    if (isEmpty()) {
      xmin = b.xmin;
      xmax = b.xmax;
      ymin = b.ymin;
      ymax = b.ymax;
      zmin = b.zmin;
      zmax = b.zmax;
      return;
    }
    xmin = Math.min(xmin, b.xmin);
    xmax = Math.max(xmax, b.xmax);
    ymin = Math.min(ymin, b.ymin);
    ymax = Math.max(ymax, b.ymax);
    zmin = Math.min(zmin, b.zmin);
    zmax = Math.max(zmax, b.zmax);
  }

  public void getSemiExtensions(W3Vector out) {
    out.x = (xmax - xmin) * 0.5;
    out.y = (ymax - ymin) * 0.5;
    out.z = (zmax - zmin) * 0.5;
  }

  // All-zero bounds count as empty, so the first update() takes the other bounds as they are.
  private boolean isEmpty() {
    return xmin == 0 && xmax == 0 && ymin == 0 && ymax == 0 && zmin == 0 && zmax == 0;
  }
}
