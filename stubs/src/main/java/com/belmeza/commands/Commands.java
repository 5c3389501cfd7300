// Stand-in for the simulation host: builds blocks of commands that run on the timeline. A block
// opened with startSerial/startParallel and closed with end starts once its outermost block is
// closed; a command given outside any block runs as a block of its own. Commands objects made
// from another one add to the same open block.
package com.belmeza.commands;

import com.belmeza.core.AWJointVariable;
import com.belmeza.heron.v5.Timeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleToLongFunction;

public abstract class Commands {
  private static final long MOVE_STEP = 20;

  /** One command of a block: started with the timeline, a test of whether its block still runs,
   * and what to call when it is over. */
  protected interface Step {
    void start(Timeline timeline, BooleanSupplier alive, Runnable done);
  }

  private static final class Context {
    final Timeline timeline;
    final CommandsDriver driver;
    final Deque<CommandsContainer> open = new ArrayDeque<>();

    Context(Timeline timeline, CommandsDriver driver) {
      this.timeline = timeline;
      this.driver = driver;
    }
  }

  private final Context context;

  protected Commands(Timeline timeline, CommandsDriver driver) {
    context = new Context(timeline, driver);
  }

  protected Commands(Commands other) {
    context = other.context;
  }

  protected Timeline getTimeline() {
    return context.timeline;
  }

  public CommandsDriver getDriver() {
    return context.driver;
  }

  public CommandsContainer startSerial() {
    return open(new CommandsContainer(false));
  }

  public CommandsContainer startParallel() {
    return open(new CommandsContainer(true));
  }

  private CommandsContainer open(CommandsContainer c) {
    if (!context.open.isEmpty()) {
      context.open.peek().add(c);
    }
    context.open.push(c);
    return c;
  }

  public void end() {
    CommandsContainer c = context.open.pop();
    if (context.open.isEmpty()) {
      launch(c);
    }
  }

  private void launch(CommandsContainer c) {
    Timeline tl = context.timeline;
    tl.executeLater(() -> c.start(tl, () -> true, () -> {}));
  }

  protected void add(Step step) {
    if (context.open.isEmpty()) {
      CommandsContainer c = new CommandsContainer(false);
      c.add(step);
      launch(c);
    } else {
      context.open.peek().add(step);
    }
  }

  public void callFunction(Runnable r) {
    add((tl, alive, done) -> {
      r.run();
      done.run();
    });
  }

  public void waitTime(long ms) {
    add((tl, alive, done) -> tl.at(tl.getClock() + ms, () -> {
      if (alive.getAsBoolean()) {
        done.run();
      }
    }));
  }

  /** The synch flag tunes the host's motion profile; the stand-in does not simulate it. */
  public void moveJoint(String jointId, double value, boolean synch, long duration) {
    moveTo(() -> context.driver.getJoint(jointId), value, d -> duration);
  }

  /**
   * Moves the joint in small steps of time from where it is when the command is reached to value,
   * over the time that duration gives for the distance; the block goes on at the end of the move.
   */
  protected void moveTo(java.util.function.Supplier<AWJointVariable> joint, double value,
      DoubleToLongFunction duration) {
    add((tl, alive, done) -> {
      AWJointVariable jv = joint.get();
      double from = jv.getValue();
      long t0 = tl.getClock();
      long time = Math.max(0, duration.applyAsLong(Math.abs(value - from)));
      Runnable[] tick = new Runnable[1];
      tick[0] = () -> {
        if (!alive.getAsBoolean()) {
          return;
        }
        long now = tl.getClock();
        double f = time == 0 ? 1 : Math.min(1, (now - t0) / (double) time);
        jv.setValue(from + (value - from) * f);
        if (f >= 1) {
          done.run();
        } else {
          tl.at(Math.min(now + MOVE_STEP, t0 + time), tick[0]);
        }
      };
      tick[0].run();
    });
  }
}
