/*
 * Checks that ProgrammableSignalSupplier calls its logics' check at time 0 and then every
 * refreshInterval. Clock records each call and writes the clock into the module's signal, so after
 * a run to 1100 the last value written is 1000.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.*;

import com.belmeza.commands.Commands;
import com.belmeza.heron.v5.Model;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProgrammableSignalSupplierTest {

  public static class Clock extends SignalSupplierLogics<ProgrammableSignalSupplier, Commands> {
    final List<Long> times = new ArrayList<>();

    @Override
    public void check() {
      times.add(model.getClock());
      module.signal.write((double) model.getClock());
    }
  }

  @Test
  void checksEveryRefreshInterval() {
    Model m = new Model();
    ProgrammableSignalSupplier s = m.addModule("sup", new ProgrammableSignalSupplier());
    m.setParameter("sup", "logicClassName", Clock.class.getName());
    m.setParameter("sup", "refreshInterval", "250");
    m.init();
    m.runTo(1100);
    // There are five calls, 0 through 1000; the next would fall at 1250, beyond the run.
    assertEquals(List.of(0L, 250L, 500L, 750L, 1000L), ((Clock) s.logics).times);
    assertEquals(1000.0, s.signal.read());
  }
}
