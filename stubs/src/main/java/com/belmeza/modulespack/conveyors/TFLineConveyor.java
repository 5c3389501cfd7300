// Stand-in for the simulation host: a straight conveyor from startFrame to endFrame, with sensors
// at sensorPositions along it.
package com.belmeza.modulespack.conveyors;

import java.util.ArrayList;
import java.util.List;

public class TFLineConveyor extends ATConveyor {
  public String startFrame;
  public String endFrame;
  public String[] sensorNames;
  public double[] sensorPositions;
  public String[] sensorsReveal;
  protected List<CSensor> sensorObjects = new ArrayList<>();

  public TFLineConveyor() {
    flowOut = new TConveyorIO(() -> endFrame);
  }
}
