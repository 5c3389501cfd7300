/*
 * Checks Pusher, Shuttle, ShuttleTable, Turntable and ColouredLamp on small scenes built in code.
 * The helpers make nodes, frames and box bodies, and wrap marked entities in ConveyorBoxes
 * registered with the driver. Caller holds the endpoints through which a test creates skills, and
 * recorder turns position events into "sensor=id" strings in seen. Each test adds modules with
 * "name=value" parameters, calls init, makes skills after init, and runs the clock while checking
 * joint values and absolute positions against speeds and times.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.core.elements.WOverlayAppearance;
import com.belmeza.core.joints.WRotationalJoint;
import com.belmeza.core.joints.WTranslationalJoint;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WAxis;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;

class PusherShuttleTurntableLampTest {
  /** The module that uses the skills, as a logics module would. */
  public static class Caller extends Module {
    /**
     * Filled by connect through the member names "control" and "control2".
     */
    @Behaviour
    public ControlEndpoint control;
    @Behaviour
    public ControlEndpoint control2;

    @Override
    protected void init() {
    }
  }

  /**
   * JUnit makes a new instance for each test method, so model and seen start fresh every time.
   */
  private final Model model = new Model();
  private IConveyorCommands belt;
  private final List<String> seen = new ArrayList<>();
  private final Consumer<SensorCatch> recorder =
      sc -> seen.add(sc.sensorName + "=" + (sc.box == null ? null : sc.box.entity.getId()));

  private static AWRS node(String id, double x, double y) {
    AWRS rs = new AWRS(id);
    WHMatrix m = new WHMatrix();
    m.setTranslation(x, y, 0);
    rs.setTransform(m);
    return rs;
  }

  private static WFrame frame(AWRS rs, String id, double x, double y) {
    WFrame f = new WFrame();
    f.setId(id);
    f.setTransform(node(id, x, y).getTransform());
    rs.addFrame(f);
    return f;
  }

  private static WGeometricalBody body(double halfX, double halfY) {
    return new WGeometricalBody(new WParametricData(new WBox(halfX, halfY, 100), null));
  }

  /** A marked box (for the pusher's sensor), 100 long in x, as a source makes it. */
  private ConveyorBox box(String id, double x, double y, double halfY) {
    AWRS rs = node(id, x, y);
    rs.setGeometricalBody(body(50, halfY));
    // The catch frame sits at the box origin. The property lets modules reach the ConveyorBox from
    // the entity.
    ConveyorBox b = new ConveyorBox(rs, model, frame(rs, "cF", 0, 0));
    rs.setProperty(ConveyorBox.class.getCanonicalName(), b);
    // Matches the pusher's marker=pushable; unmarked boxes are not pushed.
    rs.setProperty("pushable", true);
    model.getDriver().addObjects(rs.getTree());
    return b;
  }

  private static WHMatrix abs(AWRS rs) {
    WHMatrix m = new WHMatrix();
    rs.getAbsoluteTransform(m);
    return m;
  }

  /** Adds a module with its parameters given as "name=text". */
  private <M extends Module> M add(String id, M m, String... params) {
    model.addModule(id, m);
    for (String p : params) {
      // The text is split at the first '=', so a value may itself contain '='.
      model.setParameter(id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
    }
    return m;
  }

  /** Counts the SEVERE lines the module logs. */
  private static List<String> severe(Module m) {
    List<String> lines = new ArrayList<>();
    m.log.addHandler(new Handler() {
      @Override
      public void publish(LogRecord r) {
        // Only SEVERE records are kept, as the shuttle's refusals are.
        if (r.getLevel() == Level.SEVERE) {
          lines.add(r.getMessage());
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    return lines;
  }

  /** Belt c1 (y 0, stopped) with the sensor over x 850 to 1150; the ram's joint stands at 0 at y baseY
   * and slides along y; belt c2 runs along y 600. belt is the user's skill on c1. */
  private Pusher pusherOverTwoBelts(double baseY, String... limits) {
    AWRS belts = new AWRS("belts"), base = node("pBase", 1000, baseY), ram = node("ram", 0, 0);
    AWRS sensor = node("pSensor", 1000, 0);
    frame(belts, "s1", 0, 0);
    frame(belts, "e1", 2000, 0);
    frame(belts, "s2", 0, 600);
    frame(belts, "e2", 4000, 600);
    // The ram slides along base's y at base's origin, so its y is baseY plus the joint value.
    new WTranslationalJoint(base, ram, new WHMatrix(), new WAxis(new W3Vector(), new W3Vector(0, 1, 0)));
    WHMatrix zAlongY = new WHMatrix();
    zAlongY.setYPRAngles(-Math.PI / 2, 0, 0);
    frame(ram, "spFr", 0, 0).setTransform(zAlongY);
    sensor.setGeometricalBody(body(150, 150));
    for (AWRS rs : List.of(belts, base, sensor)) {
      model.getDriver().addObjects(rs.getTree());
    }
    // idleOnStart keeps c1 stopped so the boxes stay under the sensor.
    add("c1", new ConveyorLine2(), "startFrame=belts.s1", "endFrame=belts.e1", "idleOnStart=true");
    add("c2", new ConveyorLine2(), "startFrame=belts.s2", "endFrame=belts.e2", "conveyorSpeed=100");
    Pusher p = add("pusher", new Pusher(), Stream.concat(Stream.of("sensorGeometryId=pSensor", "marker=pushable",
        "pusherId=ram", "speed=0.2"), Stream.of(limits)).toArray(String[]::new));
    Caller c = add("user", new Caller());
    model.connect("c1", "getControl", "pusher", "fromConveyor");
    model.connect("c2", "getControl", "pusher", "toConveyor");
    model.connect("c1", "getControl", "user", "control");
    model.init();
    // The skill can only be made after init.
    belt = c.control.createSkill(IConveyorCommands.class, c);
    return p;
  }

  /** b1 at x 900 and the wider b2 at x 1100 under the sensor; the ram retracted at y -150. */
  @Test
  void pusherPushesTheNearestMarkedBoxOntoTheOtherConveyor() {
    Pusher p = pusherOverTwoBelts(-150, "lowerLimit=0", "upperLimit=620");
    AWJointVariable joint = model.getDriver().getObject("ram").getParent().getJointVariables()[0];
    ConveyorBox b1 = box("b1", 900, 0, 100), b2 = box("b2", 1100, 0, 130);
    belt.insert(b1);
    belt.insert(b2);
    p.cmdExt.write(true);
    model.runTo(20); // b2's face is 20 away: reached at 1 mm/ms, then pushed 600 at 0.2 mm/ms
    assertEquals(20, joint.getValue(), 1e-9);
    assertEquals(0, abs(b2.entity).m13, 1e-9);
    model.runTo(2520);
    assertEquals(false, p.statusExt.read());
    // At 0.2 per ms, the 2500 ms from 20 to 2520 push b2 by 500.
    assertEquals(500, abs(b2.entity).m13, 1e-9);
    model.runTo(3020);
    // The full 600 is done by 3020, with the joint at 20 + 600 = 620, the upper limit.
    assertEquals(true, p.statusExt.read());
    model.runTo(4020);
    assertEquals(600, abs(b2.entity).m13, 1e-9);
    // From 3020 to 4020, c2 carries b2 from x 1100 to 1200, so 100 per 1000 ms.
    assertEquals(1200, abs(b2.entity).m03, 1e-9);
    p.cmdRet.write(true);
    model.runTo(7120);
    // Retracting 620 takes the 3100 ms to 7120, again 0.2 per ms.
    assertEquals(0, joint.getValue(), 1e-9);
    assertEquals(List.of(true, false), List.of(p.statusRet.read(), p.statusExt.read()));
    p.cmdStable.write(true); // towards b1, 50 away
    model.runTo(7160);
    // The approach runs at 1 per ms, so 40 in 40 ms.
    assertEquals(40, joint.getValue(), 1e-9);
    assertEquals(false, p.statusRet.read());
    p.cmdStable.write(false); // aborts the approach and retracts from there
    model.runTo(7360);
    // From 40 back to 0 by 7360 is 200 ms at 0.2 per ms.
    assertEquals(0, joint.getValue(), 1e-9);
    assertEquals(List.of(true, false), List.of(p.statusRet.read(), p.statusExt.read()));
    // b1 was never touched.
    assertEquals(900, abs(b1.entity).m03, 1e-9);
    assertEquals(0, abs(b1.entity).m13, 1e-9);
  }

  /** The ram retracted at its lower limit 100 stands at y -150 too: it touches b at joint 120 and
   * pushes it the 600 to c2. */
  @Test
  void pusherApproachesFromItsLowerLimit() {
    Pusher p = pusherOverTwoBelts(-250, "lowerLimit=100", "upperLimit=720");
    ConveyorBox b = box("b", 1100, 0, 130);
    belt.insert(b);
    p.cmdExt.write(true);
    model.runTo(4000);
    assertEquals(600, abs(b.entity).m13, 1e-9);
  }

  /** With its default limits (0 and 400) the ram extends from 0 to 400: b is pushed 380 after the 20 to its face. */
  @Test
  void pusherExtendsWithItsDefaultLimits() {
    Pusher p = pusherOverTwoBelts(-150);
    ConveyorBox b = box("b", 1100, 0, 130);
    belt.insert(b);
    p.cmdExt.write(true);
    model.runTo(2000);
    assertEquals(400, model.getDriver().getObject("ram").getParent().getJointVariables()[0].getValue(), 1e-9);
    assertEquals(true, p.statusExt.read());
    assertEquals(380, abs(b.entity).m13, 1e-9);
  }

  @Test
  void shuttleCarriesABoxToItsOtherPosition() {
    AWRS rail = node("rail", 0, 0), carriage = node("carriage", 0, 0);
    new WTranslationalJoint(rail, carriage, new WHMatrix(), new WAxis(new W3Vector(), new W3Vector(1, 0, 0)));
    model.getDriver().addObjects(rail.getTree());
    // A 500 travel over shuttleTime 2 lasts 2000 ms on the clock, as the 250 at 1000 shows.
    Shuttle shuttle = add("shuttle", new Shuttle(), "jointName=carriage.T", "shuttleValue=500", "shuttleTime=2");
    Caller c = add("user", new Caller());
    model.connect("shuttle", "getControl", "user", "control");
    model.init();
    // The handler is added after init, so it catches only the refusals below.
    List<String> refused = severe(shuttle);
    IShuttle s = c.control.createSkill(IShuttle.class, c);
    s.registerOnPosition(1, recorder);
    s.registerOnPosition(2, recorder);
    ConveyorBox b1 = box("b1", 0, 300, 100), b2 = box("b2", 0, -300, 100);
    s.insert(1, b1);
    s.insert(1, b2); // the shuttle is full
    // This and the previous insert are both refused, giving the two SEVERE lines checked at the
    // end.
    s.insert(2, b2); // not the current position
    s.shuttle();
    model.runTo(1000);
    assertEquals(250, abs(b1.entity).m03, 1e-9);
    model.runTo(2000);
    assertEquals(500, model.getDriver().getJoint("carriage.T").getValue(), 1e-9);
    assertEquals(500, abs(b1.entity).m03, 1e-9);
    // b2 was never accepted and stays put.
    assertEquals(0, abs(b2.entity).m03, 1e-9);
    assertEquals(2, s.getCurrentShift());
    assertSame(b1, s.get(2));
    s.remove(2);
    s.shuttle();
    model.runTo(4000);
    assertEquals(0, abs(carriage).m03, 1e-9);
    assertEquals(500, abs(b1.entity).m03, 1e-9);
    // In order: insert at P1, arrival at P2, removal at P2, then the empty return to P1.
    assertEquals(List.of("P1=b1", "P2=b1", "P2=null", "P1=null"), seen);
    assertEquals(2, refused.size());
  }

  @Test
  void shuttleTableStepsThroughItsPositionsOnTheJointItMakes() {
    AWRS floor = node("floor", 0, 0), table = node("table", 100, 0);
    floor.addChild(table);
    model.getDriver().addObjects(floor.getTree());
    ShuttleTable st = add("st", new ShuttleTable(), "tableName=table", "shuttleStep=500", "positionsNumber=3",
        "shuttleStepTime=1000");
    Caller c = add("user", new Caller());
    model.init();
    // ShuttleTable is itself the skill factory; it offers IShuttle but gives null for ITurntable.
    IShuttle s = ((ISkillFactory) st).createSkill(IShuttle.class, c);
    assertNull(((ISkillFactory) st).createSkill(ITurntable.class, c));
    for (int p = 1; p <= 3; p++) {
      s.registerOnPosition(p, recorder);
    }
    ConveyorBox b1 = box("b1", 100, 0, 100);
    s.insert(1, b1);
    for (int i = 1; i <= 3; i++) {
      s.shuttle();
      model.runTo(1000 * i);
      // With steps of 500 over 3 positions, i = 1 gives 600, 2 gives 1100 and 3 wraps back to 100.
      assertEquals(100 + 500 * (i % 3), abs(table).m03, 1e-9);
      assertEquals(100 + 500 * (i % 3), abs(b1.entity).m03, 1e-9);
    }
    s.remove(1);
    s.shuttle();
    model.runTo(4000);
    assertEquals(600, abs(table).m03, 1e-9);
    // The box was removed, so only the table moves on.
    assertEquals(100, abs(b1.entity).m03, 1e-9);
    assertEquals(List.of("P2=b1", "P3=b1", "P1=b1", "P2=null"), seen);
  }

  @Test
  void turntableTurnsToASlotCarryingItsBoxes() {
    AWRS base = node("ttBase", 0, 0), disc = node("disc", 0, 0);
    new WRotationalJoint(base, disc, new WHMatrix(), new WAxis(new W3Vector(), new W3Vector(0, 0, 1)));
    model.getDriver().addObjects(base.getTree());
    // Four positions means quarter-turn steps; π/4 at 500 shows a step takes 1000 ms.
    add("tt", new Turntable(), "tableName=disc", "jointName=disc.R", "positions=4");
    Caller c = add("user", new Caller());
    model.connect("tt", "getControl", "user", "control");
    model.init();
    ITurntable t = c.control.createSkill(ITurntable.class, c);
    for (int p = 1; p <= 4; p++) {
      t.registerOnPosition(p, recorder);
    }
    ConveyorBox b1 = box("b1", 500, 0, 100), b2 = box("b2", 0, 500, 100);
    t.insert(1, b1);
    t.insert(2, b2);
    // One step carries b1 from (500, 0) to (0, 500) and b2 from (0, 500) to (-500, 0).
    t.rotate(1);
    model.runTo(500);
    assertEquals(Math.PI / 4, model.getDriver().getJoint("disc.R").getValue(), 1e-9);
    model.runTo(1000);
    assertEquals(0, abs(b1.entity).m03, 1e-9);
    assertEquals(500, abs(b1.entity).m13, 1e-9);
    assertEquals(-500, abs(b2.entity).m03, 1e-9);
    assertEquals(List.of("P1=b1", "P2=b2", "P1=null", "P2=b1", "P3=b2", "P4=null"), seen);
    assertEquals(1, t.getCurrentShift());
    // Position 2 now holds b1 (P2=b1 above), so this takes b1 off and b1 stays at y 500 while b2
    // turns on.
    t.remove(2);
    t.rotate(3);
    model.runTo(2000);
    assertEquals(3 * Math.PI / 2, model.getDriver().getJoint("disc.R").getValue(), 1e-9);
    assertEquals(500, abs(b1.entity).m13, 1e-9);
    assertEquals(500, abs(b2.entity).m03, 1e-9);
    // the table turned two steps, from 90 to 270 degrees: b2 stands at P1's place
    assertEquals(3, t.getCurrentShift());
    assertSame(b2, t.get(1));
    assertNull(t.get(3));
  }

  @Test
  void colouredLampSwitchesOnTheCallersTimeline() {
    AWRS lamp = node("lamp", 0, 0), bulb = node("bulb", 0, 0), lamp2 = node("lamp2", 0, 0);
    lamp.addChild(bulb);
    model.getDriver().addObjects(lamp.getTree());
    model.getDriver().addObjects(lamp2.getTree());
    // onColor is read without a prefix here and offColor with "0x" below.
    add("l1", new ColouredLamp(), "geomId=lamp", "onColor=ff0000");
    add("l2", new ColouredLamp(), "geomId=lamp2", "offColor=0x0000FF", "onAtStart=true");
    Caller c = add("user", new Caller());
    model.connect("l1", "getOut", "user", "control");
    model.connect("l2", "getOut", "user", "control2");
    model.init();
    ILamp a = c.control.createSkill(ILamp.class, c), b = c.control2.createSkill(ILamp.class, c);
    // These calls are queued on the caller's schedule, so nothing changes before the model runs.
    c.getSchedule().startSerial();
    a.turnOn();
    b.turnOff();
    c.getSchedule().waitTime(500);
    a.turnOff();
    b.turnOn();
    c.getSchedule().waitTime(500);
    a.setColor(Color.GREEN);
    a.turnOn();
    c.getSchedule().end();
    assertNull(model.getDriver().getOverlayAppearance(lamp));
    model.runTo(0);
    // l1's colour appears on the child bulb. l2, switched off at time 0, shows its off colour with
    // emissiveOverlay 1.
    assertEquals(Color.RED, model.getDriver().getOverlayAppearance(bulb).appearance.emissiveColor.color);
    WOverlayAppearance off = model.getDriver().getOverlayAppearance(lamp2);
    assertEquals(Color.BLUE, off.appearance.emissiveColor.color);
    assertEquals(1f, off.emissiveOverlay);
    model.runTo(500);
    assertNull(model.getDriver().getOverlayAppearance(bulb));
    // Here l1 is off with no offColor and l2 is on with no onColor, and neither node has an
    // overlay.
    assertNull(model.getDriver().getOverlayAppearance(lamp2));
    model.runTo(1000);
    assertEquals(Color.GREEN, model.getDriver().getOverlayAppearance(lamp).appearance.emissiveColor.color);
  }
}
