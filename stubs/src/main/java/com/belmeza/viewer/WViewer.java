// Stand-in for the simulation host: the 3D viewer. Its view looks straight down the z axis, one
// pixel a millimetre, so a click at (x, y) picks the highest body whose box covers that point.
package com.belmeza.viewer;

import com.belmeza.core.AWRS;
import com.belmeza.core.WEnvironment;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.WBounds;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.viewer.picking.IWPickingFilter;
import com.belmeza.viewer.picking.WPickResult;

import java.awt.Point;

public class WViewer {
  private final WView view = new WView();
  private final FrameManager frameManager = new FrameManager();
  private final WEnvironment environment;

  public WViewer(WEnvironment environment) {
    this.environment = environment;
  }

  public WView getView() {
    return view;
  }

  public FrameManager getFrameManager() {
    return frameManager;
  }

  public WPickResult pick(Point p, IWPickingFilter filter) {
    WPickResult best = null;
    for (AWRS rs : environment.getObjects()) {
      WGeometricalBody body = rs.getGeometricalBody();
      if (body == null || !filter.accept(body)) {
        continue;
      }
      WBounds b = body.getBounds();
      WHMatrix h = new WHMatrix();
      rs.getAbsoluteTransform(h);
      double xmin = Double.MAX_VALUE, ymin = xmin, xmax = -xmin, ymax = -xmin, top = -xmin;
      for (int i = 0; i < 8; i++) {
        W3Vector c = new W3Vector((i & 1) == 0 ? b.xmin : b.xmax, (i & 2) == 0 ? b.ymin : b.ymax,
            (i & 4) == 0 ? b.zmin : b.zmax);
        c.rotate(h, c);
        xmin = Math.min(xmin, c.x + h.m03);
        xmax = Math.max(xmax, c.x + h.m03);
        ymin = Math.min(ymin, c.y + h.m13);
        ymax = Math.max(ymax, c.y + h.m13);
        top = Math.max(top, c.z + h.m23);
      }
      if (p.x >= xmin && p.x <= xmax && p.y >= ymin && p.y <= ymax && (best == null || -top < best.t)) {
        best = new WPickResult();
        best.body = body;
        best.t = -top;
      }
    }
    return best;
  }
}
