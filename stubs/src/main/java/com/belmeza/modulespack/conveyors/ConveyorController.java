// Stand-in for the simulation host: the command and event ports of a conveyor. Writing a command
// port makes the conveyor act on the command, then hands it to the port's listener, if any.
package com.belmeza.modulespack.conveyors;

import com.belmeza.heron.v5.BiChannel;
import com.belmeza.heron.v5.InPort;

import java.util.function.Consumer;

public class ConveyorController {
  public InPort<ConveyorBox> insertBoxInstance;
  public InPort<ConveyorBox> lockBoxInstance;
  public InPort<ConveyorBox> releaseBoxInstance;
  public InPort<ConveyorBox> removeBoxInstance;
  public InPort<SensorCatch> sensorInterested = new BiChannel<>();
  public InPort<Double> speedSet;
  public InPort<TravelData> travelInterested = new BiChannel<>();

  ConveyorController(ATConveyor conveyor) {
    insertBoxInstance = new Command<>(conveyor::put);
    lockBoxInstance = new Command<>(b -> conveyor.lock(b, true));
    releaseBoxInstance = new Command<>(b -> conveyor.lock(b, false));
    removeBoxInstance = new Command<>(conveyor::remove);
    speedSet = new Command<>(conveyor::speed);
  }

  private static final class Command<T> extends BiChannel<T> {
    private final Consumer<T> action;

    Command(Consumer<T> action) {
      this.action = action;
    }

    @Override
    public void write(T msg) {
      action.accept(msg);
      super.write(msg);
    }
  }
}
