package com.belmeza.modules.standard;

import static com.belmeza.modules.standard.BoxSensorTest.add;
import static com.belmeza.modules.standard.BoxSensorTest.box;
import static com.belmeza.modules.standard.BoxSensorTest.logged;
import static com.belmeza.modules.standard.BoxSensorTest.moveTo;
import static com.belmeza.modules.standard.BoxSensorTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.heron.v5.Model;
import com.belmeza.matrix.WHMatrix;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** SimpleDistanceRanger and the RaySensor rules. */
class RaySensorTest {

  private final Model model = new Model();

  /** An object "src" with a frame "eye" at (0, 0, 50), turned by rz about z. */
  static void eye(Model model, double rz) {
    AWRS src = new AWRS("src");
    WFrame f = new WFrame();
    f.setId("eye");
    WHMatrix m = new WHMatrix();
    m.setYPRAngles(0, 0, rz);
    m.setTranslation(0, 0, 50);
    f.setTransform(m);
    src.addFrame(f);
    model.getDriver().addObjects(List.of(src));
  }

  private SimpleDistanceRanger ranger(String id, String... params) {
    // Every ranger looks along the eye frame's x, sees only objects marked "item" within 1000, and
    // reads every 100 ms.
    SimpleDistanceRanger r = add(model, id, new SimpleDistanceRanger(), "sensorFrameId", "src.eye", "marker", "item",
        "maxDistance", "1000", "refreshInterval", "100");
    set(model, id, params);
    return r;
  }

  @Test
  void rangerMeasuresTheNearestMarkedObjectAlongItsVersor() {
    eye(model, 0);
    AWRS a = box(model, "a", 300, 0, 50, "item", true);
    AWRS b = box(model, "b", 600, 0, 50, "item", true);
    box(model, "plain", 150, 0, 50);
    SimpleDistanceRanger r = ranger("r");
    List<Object> read = new ArrayList<>();
    r.distance.addListener(read::add);
    model.init();
    model.runTo(50);
    moveTo(a, 300, 500);
    model.runTo(150);
    moveTo(b, 1200, 0);
    model.runTo(250);
    box(model, "late", 400, 20, 50, "item", true);
    model.runTo(350);
    // One reading per tick at 0, 100, 200 and 300. a at 300 gives 250. With a moved aside, b at
    // 600 gives 550. b at 1200 is past maxDistance, giving -1. Then "late" at 400 gives 350. The
    // unmarked "plain" is never measured.
    assertEquals(List.of(250.0, 550.0, -1, 350.0), read);
  }

  @Test
  void raySensorRules() {
    eye(model, Math.PI / 2); // x of the frame points along y
    box(model, "behind", 0, -400, 50, "item", true);
    AWRS a = box(model, "a", 0, 300, 50, "item", true);
    // a marked object without body is seen only through its tree
    AWRS group = box(model, "group", 0, 200, 0, "item", true);
    AWRS part = new AWRS("part");
    part.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(10, 10, 100), null)));
    group.addChild(part);
    model.getDriver().addObjects(List.of(part));
    // The versor's length does not scale the distance: "2,0,0" reads the same 250 as a unit
    // versor.
    SimpleDistanceRanger plain = ranger("plain", "versor", "2,0,0");
    SimpleDistanceRanger tree = ranger("tree", "tree", "true", "onlyBB", "true");
    SimpleDistanceRanger back = ranger("back", "versor", "-1,0,0");
    model.init();
    model.runTo(50);
    assertEquals(250.0, plain.distance.read());
    // With tree on, the bodiless group is measured through its part, whose box of half 10 puts the
    // face at 190.
    assertEquals(190.0, tree.distance.read());
    // a box behind the origin is nearer than the one ahead, and negative distances are not readings
    assertEquals(-1, back.distance.read());
    // the ray is fixed where the frame was at init
    moveTo(model.getDriver().getObject("src"), 0, 100);
    moveTo(a, 0, 380);
    model.runTo(150);
    // The eye moved 100 but the ray did not, so a at 380 reads 330.
    assertEquals(330.0, plain.distance.read());
    // an object whose pick body is taken away is no longer tested, also once it moves
    a.setProperty("pickBody", null);
    moveTo(a, 0, 300);
    model.runTo(250);
    assertEquals(-1, plain.distance.read());
    // a missing frame is logged and the ranger never runs
    List<String> logged = logged("lost");
    Model other = new Model();
    SimpleDistanceRanger lost = add(other, "lost", new SimpleDistanceRanger(), "sensorFrameId", "src.nowhere");
    other.init();
    other.runTo(500);
    assertTrue(logged.get(0).contains("src.nowhere"));
    // The ranger never ran, so the distance keeps its initial 0.0.
    assertEquals(0.0, lost.distance.read());
  }
}
