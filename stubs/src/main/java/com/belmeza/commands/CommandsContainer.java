// Stand-in for the simulation host: a serial or parallel block of commands.
package com.belmeza.commands;

import com.belmeza.heron.v5.Timeline;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class CommandsContainer implements Commands.Step {
  private final boolean parallel;
  private final List<Commands.Step> steps = new ArrayList<>();
  private boolean aborted;

  CommandsContainer(boolean parallel) {
    this.parallel = parallel;
  }

  void add(Commands.Step step) {
    steps.add(step);
  }

  /** Drops what is left of this block, and stops the moves it has running. */
  public void abort(Timeline timeline) {
    aborted = true;
  }

  @Override
  public void start(Timeline tl, BooleanSupplier alive, Runnable done) {
    BooleanSupplier mine = () -> !aborted && alive.getAsBoolean();
    if (parallel) {
      int[] pending = {steps.size()};
      if (steps.isEmpty()) {
        done.run();
      }
      for (Commands.Step s : steps) {
        s.start(tl, mine, () -> {
          if (--pending[0] == 0 && mine.getAsBoolean()) {
            done.run();
          }
        });
      }
    } else {
      next(tl, mine, done, 0);
    }
  }

  private void next(Timeline tl, BooleanSupplier mine, Runnable done, int i) {
    if (!mine.getAsBoolean()) {
      return;
    }
    if (i < steps.size()) {
      steps.get(i).start(tl, mine, () -> next(tl, mine, done, i + 1));
    } else {
      done.run();
    }
  }
}
