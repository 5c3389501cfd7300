/*
 * Tests TaskRunner with VCTask tasks inside a ProgrammableLogics module. On start, Runner gives
 * three tasks ids, an interval of 30 and a failAt parameter, adds them to one runner, then calls
 * init and then start. Each Task records the clock of every process call and throws from init or
 * process as failAt asks. One test checks which tasks ran, which were disabled and what was
 * logged, and the other checks each way setParameter refuses a name or value.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.*;

import com.belmeza.commands.Commands;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TaskRunnerTest {

  public static class Task extends VCTask<AbstractModule, Commands> {
    /**
     * When failAt is 0, init throws. A positive value makes process throw on that numbered run,
     * and -1 never matches.
     */
    @Parameter
    public int failAt = -1;
    /**
     * Annotated but final, so setParameter refuses it.
     */
    @Parameter
    public final int fixed = 0;
    /**
     * Not annotated, so setParameter refuses it as a parameter.
     */
    public int plain;
    final List<Long> runs = new ArrayList<>();

    @Override
    protected void configure() {
    }

    @Override
    public void init() {
      if (failAt == 0) {
        throw new IllegalStateException("bad init");
      }
    }

    @Override
    public void process(double dt) {
      runs.add(model.getClock());
      // runs already includes this call, so failAt 2 throws on the second run, at clock 60.
      if (runs.size() == failAt) {
        throw new IllegalStateException("bad process");
      }
    }

    @Override
    public void dispose() {
    }
  }

  public static class Runner extends ProgrammableLogics {
    final Task[] tasks = {new Task(), new Task(), new Task()};

    @Override
    public void onStart() {
      TaskRunner<AbstractModule, Commands> runner = new TaskRunner<>(module);
      runner.setRefresh(10);
      int[] failAt = {-1, 0, 2};
      for (int i = 0; i < 3; i++) {
        tasks[i].setId("t" + i);
        tasks[i].setInterval(30);
        tasks[i].setParameter("failAt", failAt[i]);
        runner.addTask(tasks[i]);
      }
      runner.init();
      runner.start();
    }
  }

  @Test
  void tasksRunEveryIntervalAndFailingOnesStop() {
    Model m = PLModuleTest.plModel(Runner.class);
    try (PLModuleTest.Logs logs = new PLModuleTest.Logs()) {
      m.runTo(125);
      Task[] t = ((Runner) PLModuleTest.logics(m, "pl")).tasks;
      // The first run comes one interval after start, at 30, not 0, so up to 125 the runs fall at
      // 30, 60, 90 and 120.
      assertEquals(List.of(30L, 60L, 90L, 120L), t[0].runs);
      assertEquals(List.of(), t[1].runs);
      // t1 threw in init, so it never ran and was disabled.
      assertFalse(t[1].isEnabled());
      // the line of the throw in Task.init
      assertTrue(logs.has("Cause is: bad init at line 32 of class " + Task.class.getName()));
      // t2 threw on its second run and was not run at 90 or 120.
      assertEquals(List.of(30L, 60L), t[2].runs);
      assertFalse(t[2].isEnabled());
      assertTrue(logs.has("Task t2 generated exception java.lang.IllegalStateException: bad process"));
    }
  }

  @Test
  void setParameterTakesOnlyParameters() {
    Task t = new Task();
    t.setId("t");
    t.setParameter("failAt", 3);
    assertEquals(3, t.failAt);
    assertEquals("t: parameter nosuch does not exist",
        assertThrows(IllegalArgumentException.class, () -> t.setParameter("nosuch", 1)).getMessage());
    assertEquals("t: field plain is not a valid parameter, use @Parameter annotation",
        assertThrows(IllegalArgumentException.class, () -> t.setParameter("plain", 1)).getMessage());
    // A String for an int parameter is refused by type, not converted.
    assertEquals("t: type of value x does not match type of parameter failAt",
        assertThrows(IllegalArgumentException.class, () -> t.setParameter("failAt", "x")).getMessage());
    assertEquals("t: parameter fixed is not accessible (private) or final",
        assertThrows(IllegalArgumentException.class, () -> t.setParameter("fixed", 1)).getMessage());
  }
}
