/*
 * Checks how StateMachine runs its state_N handlers. switchState chains one handler into the next,
 * and the handler in force runs again when go (watched with updateOn) or n (set through setVar)
 * changes. Timeline actions write go and n at fixed clocks, and seen records each handler run and
 * each put in order, so the assertions can compare sequences.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.*;

import com.belmeza.heron.v5.Model;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StateMachineTest {

  public static class Machine extends StateMachine {
    final StateVar<Boolean> go = new StateVar<>(Boolean.class, false);
    final StateVar<Integer> n = new StateVar<>(Integer.class, 0);
    final List<String> seen = new ArrayList<>();

    @Override
    public void onStart() {
      updateOn(go);
      switchState(1);
    }

    void put(int v) {
      setVar(n, v);
      seen.add("put:" + n.read());
    }

    public void state_1() {
      seen.add("1@" + model.getClock());
      switchState(2);
    }

    public void state_2() {
      seen.add("2:" + n.read());
      if ((Integer) n.read() >= 2) {
        switchState(3);
      }
    }

    public void state_3() {
      seen.add("3");
      busy = true;
    }

    public void state_4() {
      seen.add("4");
      state = 5;
    }

    public void state_5() {
      seen.add("5");
      busy = true;
    }
  }

  @Test
  void statesChainAndRerunOnVariables() {
    Model m = PLModuleTest.plModel(Machine.class);
    Machine sm = PLModuleTest.logics(m, "pl");
    m.getTimeline().at(100, () -> sm.go.write(true));
    m.getTimeline().at(200, () -> sm.put(2));
    m.getTimeline().at(300, () -> sm.go.write(false));
    m.runTo(0);
    assertEquals(List.of("1@0", "2:0"), sm.seen);
    assertEquals(2, sm.getState());
    m.runTo(400);
    // Traced: go true at 100 reruns state_2 (2:0). put(2) at 200 records put:0, because n.read()
    // still gives the old value right after setVar. The new n of 2 reruns state_2 (2:2), which
    // switches to 3. After state_3 sets busy, go false at 300 adds nothing.
    assertEquals(List.of("1@0", "2:0", "2:0", "put:0", "2:2", "3"), sm.seen);
    assertEquals(3, sm.getState());
    // a handler that sets the state itself is followed by the new state's handler
    sm.switchState(4);
    m.runTo(500);
    assertEquals(List.of("4", "5"), sm.seen.subList(6, sm.seen.size()));
    assertEquals(5, sm.getState());
  }
}
