// Stand-in for the simulation host: the command and event ports of a conveyor.
package com.belmeza.modulespack.conveyors;

import com.belmeza.heron.v5.BiChannel;
import com.belmeza.heron.v5.InPort;

public class ConveyorController {
  public InPort<ConveyorBox> insertBoxInstance = new BiChannel<>();
  public InPort<ConveyorBox> lockBoxInstance = new BiChannel<>();
  public InPort<ConveyorBox> releaseBoxInstance = new BiChannel<>();
  public InPort<ConveyorBox> removeBoxInstance = new BiChannel<>();
  public InPort<SensorCatch> sensorInterested = new BiChannel<>();
  public InPort<Double> speedSet = new BiChannel<>();
  public InPort<TravelData> travelInterested = new BiChannel<>();
}
