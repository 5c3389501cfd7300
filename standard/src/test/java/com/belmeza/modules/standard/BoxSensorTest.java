/*
 * Tests the volumetric sensor modules against scenes of boxes. Helpers build box objects with
 * properties, add modules with parameters and collect log messages. Each test places boxes, calls
 * model.init(), then advances the clock with runTo while moving, adding or deleting boxes between
 * the steps, and checks outputs. Sensors made by sensor() share the geometry "vol", the marker
 * "item" and a 100 ms refresh. A change made between runTo calls therefore shows only after the
 * next refresh at a multiple of 100 ms.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belmeza.core.AWRS;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.simulation.commons.InfoWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

/** SimplePhotoCell, SensingVolume, WeightSensor, RFIDSensor, RFIDWriter and the BoxSensor rules. */
class BoxSensorTest {

  /**
   * JUnit makes a new test instance for each test method, so every test starts from an empty
   * model.
   */
  private final Model model = new Model(true);

  /** A box object 100 x 100 x 100 (or without body when half is 0) at (x, y, 0), added to the scene. */
  static AWRS box(Model model, String id, double x, double y, double half, Object... props) {
    AWRS rs = new AWRS(id);
    // With half 0 no body is set; group and empty use this to make objects without geometry.
    if (half > 0) {
      rs.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(half, half, 2 * half), null)));
    }
    // Props come in name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on
    // props[i + 1], and a name that is not a String throws ClassCastException.
    for (int i = 0; i < props.length; i += 2) {
      rs.setProperty((String) props[i], props[i + 1]);
    }
    // The object is placed before it is added, so it enters the scene at its spot.
    moveTo(rs, x, y);
    model.getDriver().addObjects(rs.getTree());
    return rs;
  }

  static void moveTo(AWRS rs, double x, double y) {
    WHMatrix m = new WHMatrix();
    m.setTranslation(x, y, 0);
    rs.setTransform(m);
  }

  /** Adds the module and sets its parameters (name, text, name, text...). */
  static <M extends AbstractModule> M add(Model model, String id, M module, String... params) {
    model.addModule(id, module);
    set(model, id, params);
    return module;
  }

  static void set(Model model, String id, String... params) {
    // An odd number of params throws ArrayIndexOutOfBoundsException on the last name.
    for (int i = 0; i < params.length; i += 2) {
      model.setParameter(id, params[i], params[i + 1]);
    }
  }

  /** The messages logged from now on by the logger of that name (a module's log has its id). */
  static List<String> logged(String name) {
    // Logger.getLogger returns the same logger for the same name, so the handler sees what the
    // module logs later under that name.
    return messages(Logger.getLogger(name));
  }

  /** The messages logged on log from now on. */
  static List<String> messages(Logger log) {
    List<String> logged = new ArrayList<>();
    // The handler is never removed and keeps collecting for as long as the logger lives. It stores
    // getMessage(), the raw message without its parameters filled in.
    log.addHandler(new Handler() {
      @Override
      public void publish(LogRecord r) {
        logged.add(r.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    return logged;
  }

  private <M extends AbstractModule> M sensor(String id, M module, String... params) {
    // The shared defaults are set first, so any of them given again in params is overridden.
    add(model, id, module, "sensorGeometryId", "vol", "marker", "item", "refreshInterval", "100");
    set(model, id, params);
    return module;
  }

  @Test
  void photoCellIsInterruptedWhileAMarkedObjectIsInside() {
    box(model, "vol", 0, 0, 50);
    AWRS a = box(model, "a", 500, 0, 50, "item", true);
    // "plain" lies inside the volume but lacks the marker, so it never interrupts the cell.
    box(model, "plain", 0, 0, 50);
    SimplePhotoCell once = sensor("once", new SimplePhotoCell(), "writeOnlyOnce", "true");
    SimplePhotoCell every = sensor("every", new SimplePhotoCell());
    List<Object> writes = new ArrayList<>();
    once.interrupt.addListener(writes::add);
    List<Object> all = new ArrayList<>();
    every.interrupt.addListener(all::add);
    model.init();
    model.runTo(50);
    moveTo(a, 90, 0); // overlaps by 10
    model.runTo(150);
    // Spans -110..-10 in x and -20..80 in y, so it overlaps the volume (-50..50) while a is moved
    // out.
    AWRS late = box(model, "late", -60, 30, 50, "item", true);
    moveTo(a, 500, 0);
    model.runTo(250);
    model.getDriver().deleteObject(late, true);
    model.runTo(350);
    // "once" writes only on changes: true at the 100 ms refresh and false at 300. "every" writes
    // at each of the four refreshes (0, 100, 200, 300), giving false, true, true, false.
    assertEquals(List.of(true, false), writes);
    assertEquals(List.of(false, true, true, false), all);
  }

  @Test
  void sensingVolumeTellsEntriesAndExitsOfBoxes() {
    box(model, "vol", 0, 0, 50);
    AWRS b1 = box(model, "b1", 0, 0, 20, "item", true);
    AWRS b2 = box(model, "b2", 400, 0, 20, "item", true);
    // Marked and inside, but without a ConveyorBox property it is never reported.
    box(model, "noBox", 0, 0, 20, "item", true);
    ConveyorBox c1 = new ConveyorBox(b1, model, null), c2 = new ConveyorBox(b2, model, null);
    // Stored under the class's canonical name, the property ConveyorLine2Test.box reads back.
    b1.setProperty(ConveyorBox.class.getCanonicalName(), c1);
    b2.setProperty(ConveyorBox.class.getCanonicalName(), c2);
    sensor("sv", new SensingVolume());
    Watcher w = model.addModule("w", new Watcher());
    model.connect("sv", "control", "w", "in");
    model.init();
    model.runTo(50);
    moveTo(b2, 30, 0);
    model.runTo(150);
    moveTo(b1, -400, 0);
    model.runTo(250);
    moveTo(b2, 400, 0);
    model.runTo(350);
    // b1 enters at the 0 ms refresh and b2 at 100; b1 leaves at 200 and b2 at 300.
    assertEquals(List.of("in b1", "in b2", "out b1", "out b2"), w.events);
  }

  /** Consumes a SensingVolume's control endpoint and listens through its IVolumetricSensor skill. */
  public static class Watcher extends Module {
    final List<String> events = new ArrayList<>();

    @Behaviour
    public void in(AbstractModule m, ControlEndpoint e) {
      // Called when connect links sv's control to w's in; the skill lets the watcher register
      // callbacks on the sensor.
      IVolumetricSensor s = e.createSkill(IVolumetricSensor.class, this);
      s.registerOnEntry(b -> events.add("in " + b.entity.getId()));
      s.registerOnExit(b -> events.add("out " + b.entity.getId()));
    }

    @Override
    protected void init() {
    }
  }

  @Test
  void weightSensorSumsTheWeightsInside() {
    box(model, "vol", 0, 0, 50);
    // Inside are a at 2.5 and b at 4, summing to 6.5. "light" is marked but has no weight and adds
    // nothing. "other" weighs 100 but lacks the marker and is ignored.
    box(model, "a", 0, 0, 10, "item", true, "weight", 2.5);
    AWRS b = box(model, "b", 30, 30, 10, "item", true, "weight", 4);
    box(model, "light", -30, 0, 10, "item", true);
    box(model, "other", 0, -30, 10, "weight", 100.0);
    WeightSensor ws = sensor("ws", new WeightSensor());
    model.init();
    model.runTo(50);
    assertEquals(6.5, ws.outReading.read());
    moveTo(b, 300, 0);
    model.runTo(150);
    assertEquals(2.5, ws.outReading.read());
    // an object taken out of the scene and put back is weighed again
    model.getDriver().deleteObject(b, true);
    // Moved while out of the scene, so b re-enters inside the volume.
    moveTo(b, 30, 30);
    model.getDriver().addObjects(b.getTree());
    model.runTo(250);
    assertEquals(6.5, ws.outReading.read());
  }

  @Test
  void rfidSensorReadsTheCodeAndItsData() {
    box(model, "vol", 0, 0, 50);
    AWRS t = box(model, "t", 400, 0, 10, "item", true, "rfid", "A1", "lot", "L7", "qty", 3);
    // The additional data are listed comma-separated by name and joined to the code with ";". A
    // name the object lacks leaves an empty field, so t2 reads "A2;;5".
    RFIDSensor rs = sensor("rs", new RFIDSensor(), "writeOnlyOnce", "true", "additionalDataName", "lot,qty",
        "additionalDataDelimiter", ";");
    List<Object> writes = new ArrayList<>();
    rs.outReading.addListener(writes::add);
    model.init();
    model.runTo(50);
    moveTo(t, 0, 0);
    model.runTo(250);
    moveTo(t, 400, 0);
    box(model, "t2", 0, 0, 10, "item", true, "rfid", "A2", "qty", 5);
    model.runTo(350);
    // With writeOnlyOnce, t is written once, at the 100 ms refresh, although it stays inside
    // through 200. t2 is written at 300.
    assertEquals(List.of("A1;L7;3", "A2;;5"), writes);
    assertEquals("Value: A2 Count: 1", InfoWindow.of(rs).getText());
  }

  @Test
  void rfidWriterGivesCodesToUncodedObjects() {
    box(model, "vol", 0, 0, 50);
    AWRS a = box(model, "a", 0, 0, 10, "item", true);
    AWRS b = box(model, "b", 20, 0, 10, "item", true, "rfid", "X");
    AWRS c = box(model, "c", 400, 0, 10, "item", true);
    // Only uncoded objects take a number: a gets BOX001 at the first refresh, b keeps X, and c,
    // moved in at 150, gets BOX002.
    sensor("rw", new RFIDWriter(), "codeFormat", "BOX%03d");
    model.init();
    model.runTo(150);
    moveTo(c, 0, 20);
    model.runTo(250);
    assertEquals(List.of("BOX001", "X", "BOX002"),
        List.of(a.getProperty("rfid"), b.getProperty("rfid"), c.getProperty("rfid")));
  }

  @Test
  void boxSensorRules() {
    AWRS vol = box(model, "vol", 0, 0, 50);
    // the sensor box follows its body, even turned
    AWRS t = box(model, "t", 0, 160, 50, "item", true);
    // a marked object without body counts by the bodies below it
    AWRS group = box(model, "group", 400, 0, 0, "item", true);
    AWRS part = new AWRS("part");
    part.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(10, 10, 10), null)));
    group.addChild(part);
    // group was added to the driver before part became its child, so part is added on its own.
    model.getDriver().addObjects(List.of(part));
    WeightSensor first = sensor("first", new WeightSensor(), "propertyName", "w");
    WeightSensor second = sensor("second", new WeightSensor(), "propertyName", "w");
    t.setProperty("w", 1);
    group.setProperty("w", 10);
    model.init();
    model.runTo(50);
    // At 0 ms nothing is inside, so the reading is 0.0.
    assertEquals(0.0, first.outReading.read());
    WHMatrix turned = new WHMatrix();
    turned.setYPRAngles(0, 0, Math.PI / 4); // corner reaches 70.7 along y
    turned.setTranslation(0, 40, 0);
    vol.setTransform(turned);
    model.runTo(150);
    assertEquals(1.0, first.outReading.read());
    // At x 380 the volume reaches 430 and holds part's body under group, so group's w of 10
    // counts, while t is out.
    moveTo(vol, 380, 0);
    model.runTo(250);
    assertEquals(10.0, first.outReading.read());
    assertEquals(10.0, second.outReading.read());
    // a sensor body without geometry is refused
    Model other = new Model();
    box(other, "empty", 0, 0, 0);
    add(other, "bad", new SimplePhotoCell(), "sensorGeometryId", "empty");
    assertThrows(IllegalArgumentException.class, other::init);
    // a sensor whose geometry id names no object stays idle
    Model none = new Model();
    WeightSensor idle = add(none, "idle", new WeightSensor(), "sensorGeometryId", "nowhere");
    none.init();
    none.runTo(500);
    assertEquals(0.0, idle.outReading.read());
  }
}
