// Stand-in for the simulation host: the ports by which two conveyors hand boxes over; the
// supplier gives the name of the hand-over frame, where a box written on next is taken.
package com.belmeza.modulespack.conveyors;

import com.belmeza.heron.v5.BiChannel;
import com.belmeza.heron.v5.InPort;

import java.util.function.Supplier;

public class TConveyorIO {
  public InPort<ConveyorBox> next = new Next();
  public InPort<Object> boxesOfNextChanged = new BiChannel<>();
  public InPort<CustomCommand> customIOCommands = new BiChannel<>();
  private final Supplier<String> frameName;

  public TConveyorIO(Supplier<String> frameName) {
    this.frameName = frameName;
  }

  /** The box port, which knows its hand-over frame. */
  final class Next extends BiChannel<ConveyorBox> {
    String frameName() {
      return frameName.get();
    }
  }
}
