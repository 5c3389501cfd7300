/*
 * Tests straight and arc conveyors: carrying and handing on boxes, the on/off and speed ports,
 * control skills for sensors and commands, forwarding of custom commands, and the sink. scene()
 * builds belt frames along x and a box template set aside. Modules are added with "name=value"
 * parameters, connected and initialised. The clock is then advanced with runTo, and box positions
 * are read as the x or y of their absolute transform. Speeds are in mm/s, so at 1000 a box moves 1
 * mm per millisecond.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.CustomCommand;
import com.belmeza.modulespack.conveyors.TConveyorIO;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class ConveyorLine2Test {

  /** A belt (frames start at x 0, quarter 500, mid 1000, end 2000) and a box template "box.entity"
   * (400 long in x, with a child "lid") at y -3000. */
  static Model scene() {
    Model m = new Model();
    AWRS belt = new AWRS("belt");
    String[] names = {"start", "quarter", "mid", "end"};
    // Names and positions pair up by index: start 0, quarter 500, mid 1000, end 2000.
    double[] xs = {0, 500, 1000, 2000};
    for (int i = 0; i < 4; i++) {
      frame(belt, names[i], xs[i], 0);
    }
    m.getDriver().addObjects(belt.getTree());
    m.getDriver().addObjects(template("box.entity").getTree());
    return m;
  }

  static AWRS template(String id) {
    AWRS box = new AWRS(id);
    box.setTransform(at(0, -3000));
    frame(box, "ROOT", 0, 0);
    box.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(200, 100, 100), null)));
    // Copies carry the lid, and the source numbers box and lid from one counter. With prefix E the
    // first copy is E1_box.entity with E2_lid, and the second box is E3_box.entity.
    box.addChild(new AWRS("lid"));
    return box;
  }

  static void frame(AWRS rs, String id, double x, double y) {
    WFrame f = new WFrame();
    f.setId(id);
    f.setTransform(at(x, y));
    rs.addFrame(f);
  }

  static WHMatrix at(double x, double y) {
    WHMatrix h = new WHMatrix();
    h.setTranslation(x, y, 0);
    return h;
  }

  /** Adds the module and sets its parameters, given as "name=text" (a later one wins). */
  static <M extends Module> M add(Model m, String id, M module, String... params) {
    m.addModule(id, module);
    for (String p : params) {
      // The split is at the first '=', so a value may contain '='. A parameter without '=' makes
      // indexOf return -1 and substring throw StringIndexOutOfBoundsException.
      m.setParameter(id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
    }
    return module;
  }

  /** Source src of one box (E1_box.entity) at 0 into line c from belt.start to belt.end, speed 1000. */
  static ConveyorLine2 line(Model m, String... params) {
    add(m, "src", new ParametricSource2(), "modelName=box", "creationFrameName=belt.start",
        "timeInterval=100000", "counterName=" + m.hashCode());
    // The defaults come before the caller's params, so a caller's value wins.
    ConveyorLine2 c = add(m, "c", new ConveyorLine2(), Stream.concat(Stream.of("startFrame=belt.start",
        "endFrame=belt.end", "conveyorSpeed=1000"), Stream.of(params)).toArray(String[]::new));
    m.connect("src", "getOut", "c", "addInsert");
    return c;
  }

  static AWRS obj(Model m, String id) {
    return m.getDriver().getObject(id);
  }

  static WHMatrix abs(AWRS rs) {
    WHMatrix h = new WHMatrix();
    // m03 is the x translation of the absolute transform and m13 the y.
    rs.getAbsoluteTransform(h);
    return h;
  }

  static double x(AWRS rs) {
    return abs(rs).m03;
  }

  static ConveyorBox box(AWRS rs) {
    return (ConveyorBox) rs.getProperty(ConveyorBox.class.getCanonicalName());
  }

  /** Takes the control endpoints of other modules and uses their skills. */
  public static class User extends Module {
    final List<ControlEndpoint> eps = new ArrayList<>();

    /**
     * allowsMultiIn lets several endpoints connect. Their index in eps follows the order of the
     * connect calls, which skill(i) relies on.
     */
    @Behaviour(allowsMultiIn = true)
    public void use(AbstractModule m, ControlEndpoint ep) {
      eps.add(ep);
    }

    <T> T skill(int i, Class<T> c) {
      return eps.get(i).createSkill(c, this);
    }

    @Override
    protected void init() {
    }
  }

  @Test
  void carriesBoxesFromStartToEndAndHandsThemOn() {
    Model m = scene();
    add(m, "src", new ParametricSource2(), "modelName=box", "creationFrameName=belt.start",
        "timeInterval=1500", "minCreationDistance=300", "counterName=carry", "entityNamePrefix=K");
    add(m, "c1", new ConveyorLine2(), "startFrame=belt.start", "endFrame=belt.mid", "conveyorSpeed=1000");
    add(m, "c2", new ConveyorLine2(), "startFrame=belt.mid", "endFrame=belt.end", "conveyorSpeed=500");
    m.connect("src", "getOut", "c1", "addInsert");
    m.connect("c1", "getFlowOut", "c2", "addInsert");
    m.init();
    m.runTo(500);
    // The box's centre is at 500 after 500 ms at 1000 mm/s.
    assertEquals(500, x(obj(m, "K1_box.entity")), 1e-6);
    m.runTo(1500);
    // K1 reaches mid (1000) at 1000 ms, then moves 500 ms at c2's 500 mm/s, to 1250. K3, the
    // second box (its lid took K2), is made at 1500 at x 0.
    assertEquals(1250, x(obj(m, "K1_box.entity")), 1e-6);
    assertEquals(0, x(obj(m, "K3_box.entity")), 1e-6);
    m.runTo(4000);
    // the first box stays at the end of c2, which hands it to nothing
    assertEquals(2000, x(obj(m, "K1_box.entity")), 1e-6);
    // K3 reaches mid at 2500 and moves 1500 ms at 500 mm/s, to 1750.
    assertEquals(1750, x(obj(m, "K3_box.entity")), 1e-6);
  }

  @Test
  void onOffAndSpeedInputs() {
    Model m = scene();
    // With idleOnStart the belt is off after init, so the box stays at 0 until onoffIn is written
    // true.
    ConveyorLine2 c = line(m, "idleOnStart=true");
    m.init();
    m.runTo(500);
    AWRS b = obj(m, "E1_box.entity");
    assertEquals(0, x(b), 1e-6);
    assertEquals(false, c.onoffOut.read());
    c.onoffIn.write(true);
    m.runTo(1000);
    assertEquals(500, x(b), 1e-6);
    assertEquals(true, c.onoffOut.read());
    c.onoffIn.write(false);
    m.runTo(1500);
    assertEquals(500, x(b), 1e-6);
    assertEquals(false, c.onoffOut.read());
    c.speedIn.write(250.0);
    assertEquals(250.0, c.speedout.read());
    m.runTo(2000);
    // From 1500 to 2000 the box moves 125 mm: 500 ms at 250 mm/s.
    assertEquals(625, x(b), 1e-6);
  }

  @Test
  void skillsRouteSensorsAndActOnBoxes() {
    Model m = scene();
    line(m, "sensorNames=A,B", "sensorPositions=500,1000", "sensorsReveal=LEAD,TAIL");
    User u = add(m, "u", new User());
    m.connect("c", "getControl", "u", "use");
    m.init();
    ISensorProvider sp = u.skill(0, ISensorProvider.class);
    List<String> all = new ArrayList<>();
    List<String> onlyB = new ArrayList<>();
    List<Long> travel = new ArrayList<>();
    sp.registerOnSensors(sc -> all.add(sc.sensorName + "@" + m.getClock()));
    sp.registerOnSensors(sc -> onlyB.add(sc.sensorName + "@" + m.getClock()), "B");
    // A travel sensor at 600 mm fires at 600 ms at 1000 mm/s.
    sp.travelSensorAdd(600, null);
    sp.registerOnTravel(t -> travel.add(m.getClock()));
    m.runTo(1400);
    // A sees the lead edge (box centre at 300), B the tail edge (centre at 1200)
    assertEquals(List.of("A@300", "B@1200"), all);
    assertEquals(List.of("B@1200"), onlyB);
    assertTrue(travel.contains(600L));

    IConveyorCommands cc = u.skill(0, IConveyorCommands.class);
    List<String> ev = new ArrayList<>();
    cc.registerOnRemoval(b -> ev.add("removed@" + m.getClock()));
    cc.registerOnInsertion(b -> ev.add("inserted@" + m.getClock()));
    cc.registerOnFlowOut(b -> ev.add("out@" + m.getClock()));
    AWRS e = obj(m, "E1_box.entity");
    List<Consumer<ConveyorBox>> cmds = List.of(cc::lock, cc::release, cc::remove, cc::insert);
    // Lock holds the box at 1400, release lets it move 100 mm to 1500, removal leaves it at 1500,
    // and insertion moves it on to 1600. Each event is logged at the clock value when its command
    // is issued.
    double[] xs = {1400, 1500, 1500, 1600};
    for (int i = 0; i < 4; i++) {
      cmds.get(i).accept(box(e));
      m.runTo(1600 + 100 * i);
      assertEquals(xs[i], x(e), 1e-6);
    }
    cc.speedSet(2000);
    m.runTo(2200);
    assertEquals(2000, cc.speedGet());
    // At 2000 mm/s from 1600 at 1900 ms, the centre reaches the end (2000) at 2100, when the box
    // flows out.
    assertEquals(List.of("removed@1700", "inserted@1800", "out@2100"), ev);
  }

  @Test
  void arcCarriesBoxesLeftOrRight() {
    for (String dir : new String[] {null, "left", "right"}) {
      Model m = scene();
      AWRS arc = new AWRS("arc");
      frame(arc, "c", 0, 0);
      frame(arc, "s", 1000, 0);
      frame(arc, "e", 0, 1000);
      m.getDriver().addObjects(arc.getTree());
      add(m, "src", new ParametricSource2(), "modelName=box", "creationFrameName=arc.s",
          "timeInterval=100000", "counterName=arc" + dir);
      add(m, "c", new ConveyorArc(), "startFrame=arc.s", "endFrame=arc.e", "centerFrame=arc.c",
          "conveyorSpeed=1000");
      if (dir != null) {
        m.setParameter("c", "direction", dir);
      }
      m.connect("src", "getOut", "c", "addInsert");
      m.init();
      double sign = "right".equals(dir) ? -1 : 1;
      for (long t : new long[] {780, 1600}) {
        // left: a quarter turn to the end frame (1571 mm); right: three quarters
        double a = Math.min(t / 1000.0, "right".equals(dir) ? 5 : Math.PI / 2);
        m.runTo(t);
        assertEquals(1000 * Math.cos(a), x(obj(m, "E1_box.entity")), 1e-6);
        assertEquals(sign * 1000 * Math.sin(a), abs(obj(m, "E1_box.entity")).m13, 1e-6);
      }
    }
  }

  @Test
  void arcForwardsCustomCommandsUpstream() {
    Model m = scene();
    AWRS arc = new AWRS("arc");
    frame(arc, "c", 1000, 1000);
    m.getDriver().addObjects(arc.getTree());
    ConveyorLine2 up = add(m, "up", new ConveyorLine2(), "startFrame=belt.start", "endFrame=belt.mid");
    add(m, "arc", new ConveyorArc(), "startFrame=belt.mid", "endFrame=belt.end", "centerFrame=arc.c");
    add(m, "down", new ConveyorLine2(), "startFrame=belt.start", "endFrame=belt.end");
    User u = add(m, "u", new User());
    // Both links use addFlowIn, so a command sent to down's input travels back through arc to up's
    // flowOut.
    m.connect("up", "getFlowOut", "arc", "addFlowIn");
    m.connect("arc", "getFlowOut", "down", "addFlowIn");
    m.connect("down", "getControl", "u", "use");
    m.init();
    assertEquals(List.of("free"), commandsOn(m, up.flowOut, u.skill(0, IConveyorCommands.class)::sendCommandToInput));
  }

  /** The data of the custom commands that reach port when send sends one ("free"). */
  static List<Object> commandsOn(Model m, TConveyorIO port, Consumer<CustomCommand> send) {
    List<Object> got = new ArrayList<>();
    // The listener stores only each command's data.
    port.customIOCommands.setListener((p, cmd) -> got.add(cmd.data));
    CustomCommand cc = new CustomCommand();
    cc.data = "free";
    send.accept(cc);
    // A short run lets the command be delivered before got is read.
    m.runTo(10);
    return got;
  }

  @Test
  void conveyorsFedByASourceSendCommandsToTheirOutput() {
    // The same check runs for a line and an arc; on failure the message names the class.
    for (Module c : List.of(new ConveyorLine2(), new ConveyorArc())) {
      Model m = scene();
      add(m, "src", new ParametricSource2(), "modelName=box", "creationFrameName=belt.start",
          "timeInterval=100000", "counterName=" + m.hashCode());
      add(m, "c", c, "startFrame=belt.start", "endFrame=belt.mid");
      if (c instanceof ConveyorArc) {
        m.setParameter("c", "centerFrame", "belt.quarter");
      }
      ConveyorLine2 next = add(m, "next", new ConveyorLine2(), "startFrame=belt.mid", "endFrame=belt.end");
      User u = add(m, "u", new User());
      m.connect("src", "getOut", "c", "addInsert");
      m.connect("c", "getFlowOut", "next", "addFlowIn");
      m.connect("c", "getControl", "u", "use");
      m.init();
      assertEquals(List.of("free"), commandsOn(m, next.flowIn, u.skill(0, IConveyorCommands.class)::sendCommandToOutput),
          c.getClass().getSimpleName());
    }
  }

  @Test
  void sinkDeletesBoxesFromEveryConveyorAfterItsInterval() {
    Model m = scene();
    List<String> signals = new ArrayList<>();
    for (String s : new String[] {"start", "mid"}) {
      add(m, "s" + s, new ParametricSource2(), "modelName=box", "creationFrameName=belt." + s,
          "timeInterval=100000", "counterName=sink", "entityNamePrefix=S");
      ConveyorLine2 c = add(m, "c" + s, new ConveyorLine2(), "startFrame=belt." + s,
          "endFrame=belt." + (s.equals("start") ? "mid" : "end"), "conveyorSpeed=1000");
      m.connect("s" + s, "getOut", "c" + s, "addInsert");
      c.flowOut.boxesOfNextChanged.setListener((p, v) -> signals.add(s + "@" + m.getClock()));
    }
    add(m, "sink", new Sink(), "timeInterval=500");
    m.connect("cstart", "getFlowOut", "sink", "addIn");
    m.connect("cmid", "getFlowOut", "sink", "addIn");
    m.init();
    // Both boxes' centres reach their line's end at 1000 ms; with the 500 ms interval they are
    // still there at 1400.
    m.runTo(1400);
    assertNotNull(obj(m, "S1_box.entity"));
    assertNotNull(obj(m, "S3_box.entity"));
    assertTrue(signals.isEmpty());
    m.runTo(1600);
    for (String id : new String[] {"S1_box.entity", "S2_lid", "S3_box.entity", "S4_lid"}) {
      assertNull(obj(m, id), id);
    }
    // Each conveyor's flowOut signals when the sink deletes its box, at 1000 + 500 = 1500 ms.
    assertEquals(List.of("start@1500", "mid@1500"), signals);
  }
}
