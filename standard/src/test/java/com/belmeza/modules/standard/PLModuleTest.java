/*
 * Checks PLModule, which creates the ProgrammableLogics class named by logicClassName and fills
 * its fields before onInit. @Parameter fields come from text: numbers, ${variable} references and
 * distribution expressions. Module-typed fields receive the module of the same name, endpoint
 * fields receive connected endpoints, and PLGlobalState fields hold StateVars that every logics
 * sees as one shared instance. onStart runs when the model first runs. Logs captures the root
 * logger's output so that the second test can check the messages logged for bad parameters and for
 * skills or modules that cannot be found.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.*;

import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.math3.distribution.AbstractRealDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;
import org.junit.jupiter.api.Test;

class PLModuleTest {

  /** Collects every log message while open. */
  static class Logs extends Handler implements AutoCloseable {
    final List<String> lines = new ArrayList<>();

    Logs() {
      // Attaching to the root logger sees every record that propagates up from module loggers.
      // close detaches it, so use it in try-with-resources.
      Logger.getLogger("").addHandler(this);
    }

    @Override
    public void publish(LogRecord r) {
      // formatMessage fills in the record's parameters; any thrown exception is appended through
      // toString, which is how "ScriptException" becomes searchable.
      lines.add(new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : " " + r.getThrown()));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
      Logger.getLogger("").removeHandler(this);
    }

    /**
     * Matches a substring of any captured line, not a whole line.
     */
    boolean has(String text) {
      return lines.stream().anyMatch(l -> l.contains(text));
    }
  }

  /**
   * Neither logics class creates these StateVars. Unwritten ones read false, 0.0 and "", and n
   * reads 7 once Logic has written it.
   */
  public static class Shared implements PLGlobalState {
    public StateVar<Boolean> on;
    public StateVar<Integer> n;
    public StateVar<Double> x;
    public StateVar<String> s;
  }

  public static class Logic extends ProgrammableLogics {
    @Parameter
    public double speed;
    @Parameter
    public Object thing;
    @Parameter
    public AbstractRealDistribution delay;
    public RobotGripper grip;
    public ControlEndpoint grip_control;
    public Shared shared;
    String tcp;
    boolean inited;
    List<Long> ticks = new ArrayList<>();

    @Override
    public void onInit() {
      // True only if grip and grip_control were injected before onInit, and nothing has ticked
      // yet.
      inited = grip != null && grip_control != null && ticks.isEmpty();
    }

    @Override
    public void onStart() {
      // The endpoint skill and the skill found by module name reach the same gripper, so each
      // gives "tcp1" and the result is "tcp1tcp1".
      tcp = useEndpointSkill(IRobotTool.class, grip_control).getTcp() + useSkill(IRobotTool.class, "grip").getTcp();
      // Written through the shared state; Other reads the same 7 in the second test.
      shared.n.write(7);
      tick();
    }

    /**
     * Each pass waits 100 ms and then records the clock; cycle() repeats the serial block, so a
     * run to 350 records 100, 200 and 300.
     */
    public void tick() {
      schedule.startSerial();
      schedule.waitTime(100);
      schedule.callFunction(() -> ticks.add(model.getClock()));
      cycle();
      schedule.end();
    }
  }

  public static class Other extends ProgrammableLogics {
    public Shared shared;
    public ControlEndpoint lamp;
    @Parameter
    public UniformRealDistribution exact;
    @Parameter
    public AbstractRealDistribution bad;
    /**
     * Starting at "" rather than null lets the null checks prove that useSkill ran and returned
     * null.
     */
    Object noSkill = "", noModule = "";

    @Override
    public void onStart() {
      noSkill = useSkill(ILamp.class, "grip");
      noModule = useSkill(IRobotTool.class, "nothere");
    }
  }

  /** A model with one PLModule "pl" running the logics class, inited. */
  static Model plModel(Class<?> logics) {
    Model m = new Model();
    m.addModule("pl", new PLModule());
    m.setParameter("pl", "logicClassName", logics.getName());
    m.init();
    return m;
  }

  @SuppressWarnings("unchecked")
  static <L> L logics(Model m, String id) {
    // getLogics is null for a PLModule with no logicClassName, as "empty" shows.
    return (L) ((PLModule) m.getModule(id)).getLogics();
  }

  static Model model(String... plIds) {
    Model m = new Model();
    m.addModule("grip", new RobotGripper());
    // tcpFrameId is the source of the "tcp1" that both TCP lookups return.
    m.setParameter("grip", "tcpFrameId", "tcp1");
    for (String id : plIds) {
      m.addModule(id, new PLModule());
    }
    return m;
  }

  @Test
  void logicsGetParametersModulesEndpointsStatesAndCycle() {
    Model m = model("pl");
    Object thing = new Object();
    m.setVariable("v", thing);
    m.setParameter("pl", "logicClassName", Logic.class.getName());
    m.setParameter("pl", "speed", "2.5");
    // ${v} resolves to the variable's own object, not to a string.
    m.setParameter("pl", "thing", "${v}");
    // Parsed into a distribution whose support runs from 2 to 5.
    m.setParameter("pl", "delay", "uniform(2, 5)");
    // This connection is what fills grip_control; grip is filled by name alone.
    m.connect("grip", "getControl", "pl", "addIn");
    m.init();
    m.runTo(350);
    Logic lg = logics(m, "pl");
    assertEquals(2.5, lg.speed);
    assertSame(thing, lg.thing);
    assertEquals(2, lg.delay.getSupportLowerBound());
    assertEquals(5, lg.delay.getSupportUpperBound());
    double d = lg.delay.sample();
    assertTrue(d >= 2 && d <= 5);
    assertSame(m.getModule("grip"), lg.grip);
    assertTrue(lg.inited);
    assertEquals("tcp1tcp1", lg.tcp);
    assertEquals(7, (Integer) lg.shared.n.read());
    assertEquals(List.of(100L, 200L, 300L), lg.ticks);
  }

  @Test
  void statesSharedByNameAndErrorsLogged() {
    Model m = model("pl", "pl2", "empty");
    m.setParameter("pl", "logicClassName", Logic.class.getName());
    m.setParameter("pl2", "logicClassName", Other.class.getName());
    m.setParameter("pl2", "exact", "uniform(0, 1)");
    // An unparseable expression logs a ScriptException and leaves the field null.
    m.setParameter("pl2", "bad", "nosuch(1)");
    // pl2's logics class has no field with this name, so the model logs "unable to set internal
    // parameter unknown".
    m.setParameter("pl2", "unknown", "1");
    m.connect("grip", "getControl", "pl", "addIn");
    try (Logs logs = new Logs()) {
      m.init();
      // Running to 0 is enough to reach onStart and its useSkill calls.
      m.runTo(0);
      Other o = logics(m, "pl2");
      Shared s = o.shared;
      // Both logics get the identical Shared object, so Logic's write of 7 is visible here.
      assertSame(((Logic) logics(m, "pl")).shared, s);
      assertEquals(List.of(false, 7, 0.0, ""), List.of(s.on.read(), s.n.read(), s.x.read(), s.s.read()));
      assertNull(logics(m, "empty"));
      assertNull(o.exact);
      assertNull(o.bad);
      assertTrue(logs.has("unable to set internal parameter exact"));
      assertTrue(logs.has("unable to set internal parameter unknown"));
      assertTrue(logs.has("ScriptException"));
      // lamp is never connected, and a null endpoint is logged rather than thrown.
      assertTrue(logs.has("Control endpoint reference lamp is null"));
      assertNull(o.noSkill);
      assertTrue(logs.has("Module grip does not provide skill ILamp"));
      assertNull(o.noModule);
      assertTrue(logs.has("Could not find a module called nothere"));
    }
  }
}
