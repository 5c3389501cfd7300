// Stand-in for the simulation host: a box caught by a conveyor sensor.
package com.belmeza.modulespack.conveyors;

import com.belmeza.heron.v5.AbstractModule;

public class SensorCatch {
  public ConveyorBox box;
  public AbstractModule origin;
  public SensorRevealPoint revealPoint;
  public int sensorId;
  public String sensorName;
}
