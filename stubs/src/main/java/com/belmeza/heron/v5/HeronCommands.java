// Stand-in for the simulation host: the module commands (signals, joint moves, scene changes).
package com.belmeza.heron.v5;

import com.belmeza.commands.Commands;
import com.belmeza.commands.CommandsDriver;
import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.units.IWConvertible;
import com.belmeza.units.WTimeUnit;

import java.util.function.LongSupplier;

public class HeronCommands extends Commands {

  HeronCommands(Timeline timeline, CommandsDriver driver) {
    super(timeline, driver);
  }

  public HeronCommands(Commands other) {
    super(other);
  }

  /** Writes the port when the command is reached. */
  public <T> void sendSignal(InPort<T> port, T value) {
    callFunction(() -> port.write(value));
  }

  public void waitTime(LongSupplier ms) {
    add((tl, alive, done) -> tl.at(tl.getClock() + ms.getAsLong(), () -> {
      if (alive.getAsBoolean()) {
        done.run();
      }
    }));
  }

  public void deleteObject(AWRS rs, boolean recursive) {
    callFunction(() -> getDriver().deleteObject(rs, recursive));
  }

  public void attach(AWRS child, AWRS parent) {
    callFunction(() -> getDriver().attach(child, parent));
  }

  public void detach(AWRS child) {
    callFunction(() -> getDriver().detach(child));
  }

  public void moveJoint(AWJointVariable jv, double value, boolean synch, long duration) {
    moveTo(() -> jv, value, d -> duration);
  }

  public void moveJoint(AWJointVariable jv, double value, boolean synch, long time, IWConvertible unit,
      WTimeUnit timeUnit) {
    moveTo(() -> jv, value, d -> toMillis(time, timeUnit));
  }

  /** A move at speed (units per millisecond: m/s for a joint in mm). */
  public void moveJointSpeed(AWJointVariable jv, double value, boolean synch, double speed) {
    moveTo(() -> jv, value, d -> Math.round(d / speed));
  }

  protected static long toMillis(double time, WTimeUnit unit) {
    return Math.round(unit == WTimeUnit.s ? time * 1000 : time);
  }
}
