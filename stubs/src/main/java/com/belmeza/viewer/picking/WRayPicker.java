// Stand-in for the simulation host: tests a ray against pick bodies and keeps the nearest hit.
// The ray's line is cut by the box of a body's bounds, placed by its object's absolute transform;
// the hit's parameter t is the point of that cut nearest the ray origin (0 when the origin is
// inside), negative when the box lies behind the origin (kept only with acceptNegative). Nearest
// means smallest |t|, within the ray's maximum distance. Bodies are boxes here, so the precise hit
// (getResult) is the box hit.
package com.belmeza.viewer.picking;

import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.WBounds;
import com.belmeza.matrix.WHMatrix;

public class WRayPicker {
  protected GapUtils gapUtils = new GapUtils();
  protected RayTester rayTester = new RayTester();
  private boolean acceptNegative;
  private WPickedData obbResult;
  private WPickResult result;

  public void setAcceptNegative(boolean acceptNegative) {
    this.acceptNegative = acceptNegative;
  }

  public void clear() {
    obbResult = null;
    result = null;
  }

  public void testBody(WPickBody pb) {
    WGeometricalBody body = pb.body;
    WHMatrix inv = new WHMatrix();
    body.getRefSys().getAbsoluteTransform(inv);
    inv.invert();
    pb.moved = false;
    double[] o = {rayTester.origin.x, rayTester.origin.y, rayTester.origin.z};
    double[] d = {rayTester.direction.x, rayTester.direction.y, rayTester.direction.z};
    double[][] r = {{inv.m00, inv.m01, inv.m02, inv.m03}, {inv.m10, inv.m11, inv.m12, inv.m13},
        {inv.m20, inv.m21, inv.m22, inv.m23}};
    WBounds b = body.getBounds();
    double[] min = {b.xmin, b.ymin, b.zmin}, max = {b.xmax, b.ymax, b.zmax};
    double tIn = Double.NEGATIVE_INFINITY, tOut = Double.POSITIVE_INFINITY;
    for (int i = 0; i < 3; i++) {
      double lo = r[i][0] * o[0] + r[i][1] * o[1] + r[i][2] * o[2] + r[i][3];
      double ld = r[i][0] * d[0] + r[i][1] * d[1] + r[i][2] * d[2];
      if (ld == 0) {
        if (lo < min[i] || lo > max[i]) {
          return;
        }
        continue;
      }
      double t1 = (min[i] - lo) / ld, t2 = (max[i] - lo) / ld;
      tIn = Math.max(tIn, Math.min(t1, t2));
      tOut = Math.min(tOut, Math.max(t1, t2));
    }
    double t = tIn >= 0 ? tIn : Math.min(tOut, 0);
    if (tIn > tOut || (t < 0 && !acceptNegative) || Math.abs(t) > rayTester.maxDist
        || (obbResult != null && Math.abs(obbResult.t1) <= Math.abs(t))) {
      return;
    }
    obbResult = new WPickedData();
    obbResult.pickData = new PickData();
    obbResult.pickData.pickBody = pb;
    obbResult.t1 = t;
    result = new WPickResult();
    result.body = body;
    result.t = t;
  }

  public WPickedData getOBBResult() {
    return obbResult;
  }

  public WPickResult getResult() {
    return result;
  }
}
