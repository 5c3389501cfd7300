/*
 * Tests conveyor-side modules fed by a source on demand. line() builds ConveyorLine2Test's line
 * and has the source create boxes only when asked. Its User holds src's control endpoint at index
 * 0 and c's at index 1. feed creates boxes 1000 ms apart through ISource.create with the given
 * properties. readings collects a sensor's outputs stamped with the clock. The tests check the
 * DataWriter's numbering, the ConveyorSensor's readings and notifications, and the TagStation's
 * tagging.
 */
package com.belmeza.modules.standard;

import static com.belmeza.modules.standard.ConveyorLine2Test.add;
import static com.belmeza.modules.standard.ConveyorLine2Test.box;
import static com.belmeza.modules.standard.ConveyorLine2Test.obj;
import static com.belmeza.modules.standard.ConveyorLine2Test.scene;
import static com.belmeza.modules.standard.ConveyorLine2Test.x;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belmeza.heron.v5.Model;
import com.belmeza.modules.standard.ConveyorLine2Test.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ConveyorSensorTest {

  /** Line c from belt.start to belt.end (speed 1000) fed by source src on request; u uses src's
   * skills (0) and c's (1). */
  static User line(Model m, String... cParams) {
    ConveyorLine2Test.line(m, cParams);
    // The tests rely on boxes appearing only at create calls, at the times feed chooses.
    m.setParameter("src", "timeInterval", "0");
    m.setParameter("src", "minCreationDistance", "100");
    User u = add(m, "u", new User());
    // The connect order sets the skill indexes: src is 0 and c is 1.
    m.connect("src", "getControl", "u", "use");
    m.connect("c", "getControl", "u", "use");
    return u;
  }

  /** Makes a box with each of the properties, one every 1000 ms from start, and runs to end. */
  @SafeVarargs
  static void feed(Model m, User u, long start, long end, Map<String, Object>... props) {
    for (int i = 0; i < props.length; i++) {
      // The clock is run to start + 1000·i before each create, so box i is made at that time. A
      // null entry passes null properties to create.
      m.runTo(start + 1000L * i);
      u.skill(0, ISource.class).create(props[i]);
    }
    m.runTo(end);
  }

  static Map<String, Object> unmarked(String k, Object v) {
    // A copy into a HashMap, because Map.of rejects null values; a null marker leaves the box
    // unmarked.
    Map<String, Object> p = new HashMap<>(Map.of(k, v));
    p.put("marker", null);
    return p;
  }

  static List<Object> props(Model m, String name, int n) {
    List<Object> r = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      // Box numbers are odd because each lid takes the next number: E1, E3, E5 and so on.
      r.add(obj(m, "E" + (2 * i + 1) + "_box.entity").getProperty(name));
    }
    return r;
  }

  static List<String> readings(Model m, ConveyorSensor cs) {
    List<String> r = new ArrayList<>();
    cs.outReading.addListener(v -> r.add(v + "@" + m.getClock()));
    return r;
  }

  @Test
  void dataWriterNumbersMarkedBoxesKeepingCodesUnlessOverwrite() {
    for (boolean overwrite : new boolean[] {false, true}) {
      Model m = scene();
      User u = line(m);
      add(m, "w", new DataWriter(), "refFrame=belt.quarter", "codeName=code", "codeFormat=C%02d",
          "marker=marker", "overwrite=" + overwrite);
      m.connect("c", "getControl", "w", "addConveyor");
      // a source is no conveyor: refused with an error, the writer works on
      List<Long> errors = ParametricSource2Test.warnings(m, "w");
      m.connect("src", "getControl", "w", "addConveyor");
      assertEquals(1, errors.size());
      m.init();
      feed(m, u, 0, 3500, null, Map.of("code", "OLD"), unmarked("x", 1), null);
      // The four boxes are a plain one, one already coded OLD, an unmarked one and another plain
      // one. Without overwrite OLD is kept and the counter skips it. With overwrite it becomes
      // C02. The unmarked box is never coded.
      List<Object> codes = overwrite ? Arrays.asList("C01", "C02", null, "C03") : Arrays.asList("C01", "OLD", null, "C02");
      assertEquals(codes, props(m, "code", 4));
    }
  }

  @Test
  void conveyorSensorWritesCodesOfMarkedBoxesAtTheCatch() {
    Model m = scene();
    User u = line(m);
    ConveyorSensor cs = add(m, "cs", new ConveyorSensor(), "refFrame=belt.mid", "reveal=CENTER",
        "codeName=code", "marker=marker", "additionalDataName=w,h", "additionalDataDelimiter=;");
    m.connect("c", "getControl", "cs", "addConveyor");
    List<String> read = readings(m, cs);
    m.init();
    feed(m, u, 0, 4500, Map.of("code", "A", "w", 1, "h", 2), Map.of("code", "B", "w", 3),
        unmarked("code", "C"), Map.of());
    // Centres reach mid 1000 ms after each create. A reads "A;1;2" and B, lacking h, "B;3;". The
    // unmarked third box gives no reading at 3000. The fourth, with no properties, gives an empty
    // reading at 4000.
    assertEquals(List.of("A;1;2@1000", "B;3;@2000", "@4000"), read);
  }

  @Test
  void conveyorSensorWritesOnRemovalOrFlowOut() {
    Model m = scene();
    User u = line(m);
    ConveyorSensor onRemoval = add(m, "cs1", new ConveyorSensor(), "refFrame=belt.quarter",
        "codeName=code", "notifyOnRemoval=true");
    ConveyorSensor onFlowOut = add(m, "cs2", new ConveyorSensor(), "refFrame=belt.quarter",
        "codeName=code", "notifyOnFlowOut=true");
    // a second sensor of each kind on the same conveyor is told too
    ConveyorSensor onRemoval2 = add(m, "cs3", new ConveyorSensor(), "refFrame=belt.quarter",
        "codeName=code", "notifyOnRemoval=true");
    ConveyorSensor onFlowOut2 = add(m, "cs4", new ConveyorSensor(), "refFrame=belt.quarter",
        "codeName=code", "notifyOnFlowOut=true");
    for (String cs : new String[] {"cs1", "cs2", "cs3", "cs4"}) {
      m.connect("c", "getControl", cs, "addConveyor");
    }
    List<String> removed = readings(m, onRemoval);
    List<String> flowedOut = readings(m, onFlowOut);
    List<String> removed2 = readings(m, onRemoval2);
    List<String> flowedOut2 = readings(m, onFlowOut2);
    m.init();
    feed(m, u, 0, 800, Map.of("code", "A"));
    // A is removed at 800, past the quarter frame, and the removal sensors write then rather than
    // at the frame.
    u.skill(1, IConveyorCommands.class).remove(box(obj(m, "E1_box.entity")));
    m.runTo(1000);
    u.skill(0, ISource.class).create(Map.of("code", "B"));
    m.runTo(3500);
    assertEquals(List.of("A@800"), removed);
    assertEquals(List.of("B@3000"), flowedOut);
    assertEquals(List.of("A@800"), removed2);
    // B, made at 1000, has its centre at the end (2000) at 3000, when it flows out. A second
    // sensor of each kind gets the same reading.
    assertEquals(List.of("B@3000"), flowedOut2);
  }

  @Test
  void tagStationTagsByThresholdsAfterHoldingTheBox() {
    Model m = scene();
    User u = line(m, "sensorNames=T,U", "sensorPositions=1000,1500");
    add(m, "ts", new TagStation(), "propNameIn=weight", "propNameOut=size", "tags=S,M",
        "thresholds=10,20", "sensors=T", "delay=500");
    m.connect("c", "getControl", "ts", "addIn");
    m.init();
    feed(m, u, 0, 1200, Map.of("weight", 5));
    // caught by T with its lead edge at 1000 (centre at 800) at 800, held until 1300
    assertEquals(800, x(obj(m, "E1_box.entity")), 1e-6);
    assertNull(obj(m, "E1_box.entity").getProperty("size"));
    m.runTo(1400);
    assertEquals("S", obj(m, "E1_box.entity").getProperty("size"));
    m.runTo(2000);
    // U is not among the station's sensors: the box went on without another stop
    assertEquals(1500, x(obj(m, "E1_box.entity")), 1e-6);
    feed(m, u, 2000, 5500, Map.of("weight", 15), Map.of("weight", 25), Map.of("weight", "heavy"));
    // Weight 5 is below 10 and weight 15 below 20. Weight 25 is past the last threshold and gets
    // the generated tag. The non-numeric "heavy" gets that same tag. The last box is caught at
    // 4800 and tagged at 5300, before 5500.
    assertEquals(List.of("S", "M", "GENERETED_TAG_3", "GENERETED_TAG_3"), props(m, "size", 4));
  }
}
