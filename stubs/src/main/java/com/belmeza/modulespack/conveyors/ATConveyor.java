// Stand-in for the simulation host: base of the conveyor modules (speed, ports, sensors).
// Moving the boxes is filled in later.
package com.belmeza.modulespack.conveyors;

import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.InPort;
import com.belmeza.heron.v5.Module;

public abstract class ATConveyor extends Module {
  public ConveyorController controller = new ConveyorController();
  public double conveyorSpeed;
  public TConveyorIO flowIn;
  public TConveyorIO flowOut = new TConveyorIO(() -> null);
  protected double currentSpeed;
  protected boolean debug;
  protected WFrame endFrameRef;

  @Override
  protected void init() {
  }

  protected void accept(InPort<ConveyorBox> port, ConveyorBox box) {
  }

  public void addSensor(String frameName, SensorRevealPoint revealPoint, String name) {
  }

  protected void addTravelSensor(double distance, Object userData) {
  }

  protected double getCurrentSpeed() {
    return currentSpeed;
  }
}
