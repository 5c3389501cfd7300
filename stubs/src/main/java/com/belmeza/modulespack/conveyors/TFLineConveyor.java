// Stand-in for the simulation host: a straight conveyor from startFrame to endFrame, with sensors
// at sensorPositions along it (names sensorNames, reveal points sensorsReveal, LEAD when missing).
package com.belmeza.modulespack.conveyors;

import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

import java.util.List;

public class TFLineConveyor extends ATConveyor {
  @Parameter
  public String[] sensorNames;
  @Parameter
  public double[] sensorPositions;
  @Parameter
  public String[] sensorsReveal;
  protected List<CSensor> sensorObjects = sensors;
  private WHMatrix start;
  private W3Vector dir;

  @Override
  protected void init() {
    super.init();
    for (int i = 0; sensorPositions != null && i < sensorPositions.length; i++) {
      addSensor(sensorPositions[i], sensorsReveal != null && i < sensorsReveal.length
          ? SensorRevealPoint.valueOf(sensorsReveal[i]) : SensorRevealPoint.LEAD, sensorNames[i]);
    }
  }

  @Override
  void setPath(WHMatrix start, W3Vector end) {
    this.start = start;
    dir = new W3Vector(end.x - start.m03, end.y - start.m13, end.z - start.m23);
    length = dir.getNorm();
    dir = new W3Vector(dir.x / length, dir.y / length, dir.z / length);
  }

  @Override
  WHMatrix pathFrame(double s) {
    WHMatrix m = new WHMatrix(start);
    m.setTranslation(start.m03 + s * dir.x, start.m13 + s * dir.y, start.m23 + s * dir.z);
    return m;
  }

  @Override
  double project(W3Vector p) {
    return (p.x - start.m03) * dir.x + (p.y - start.m13) * dir.y + (p.z - start.m23) * dir.z;
  }
}
