// Stand-in for the simulation host: a conveyor along a circular arc about the vertical axis
// through centerFrame, from startFrame to endFrame, counter-clockwise (seen from above) when ccw.
package com.belmeza.modulespack.conveyors;

import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

public class TFArcConveyor extends ATConveyor {
  protected boolean ccw;
  @Parameter
  public String centerFrame;
  private WHMatrix start;
  private W3Vector c;
  private double radius;
  private double a0;
  private double sweep;

  @Override
  void setPath(WHMatrix start, W3Vector end) {
    this.start = start;
    c = position(getDriver().getFrame(centerFrame));
    radius = Math.hypot(start.m03 - c.x, start.m13 - c.y);
    a0 = Math.atan2(start.m13 - c.y, start.m03 - c.x);
    sweep = along(Math.atan2(end.y - c.y, end.x - c.x));
    length = radius * sweep;
  }

  /** The angle from the start to angle a, in the direction of travel, in [0, 2 pi). */
  private double along(double a) {
    double d = (ccw ? a - a0 : a0 - a) % (2 * Math.PI);
    return d < 0 ? d + 2 * Math.PI : d;
  }

  @Override
  WHMatrix pathFrame(double s) {
    double th = (ccw ? s : -s) / radius;
    WHMatrix m = new WHMatrix();
    m.setYPRAngles(0, 0, th);
    m.setTranslation(c.x - m.m00 * c.x - m.m01 * c.y, c.y - m.m10 * c.x - m.m11 * c.y, 0);
    m.postMultiply(start);
    return m;
  }

  @Override
  double project(W3Vector p) {
    double d = along(Math.atan2(p.y - c.y, p.x - c.x));
    // a point just behind the start is nearer to it than to the end
    return radius * (d > (sweep + 2 * Math.PI) / 2 ? d - 2 * Math.PI : d);
  }
}
