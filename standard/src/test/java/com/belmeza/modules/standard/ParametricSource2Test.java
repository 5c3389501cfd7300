/*
 * Checks ParametricSource2 and XMLSource feeding a ConveyorLine2 in ConveyorLine2Test's scene. One
 * source creates on a timer and a second, with interval 0, creates only on request through the
 * ISource skill. The two share a name counter, so their ids interleave. run() wires the modules,
 * captures the timed source's warnings, runs to 2500 and checks its boxes before making one on
 * request.
 */
package com.belmeza.modules.standard;

import static com.belmeza.modules.standard.ConveyorLine2Test.abs;
import static com.belmeza.modules.standard.ConveyorLine2Test.add;
import static com.belmeza.modules.standard.ConveyorLine2Test.obj;
import static com.belmeza.modules.standard.ConveyorLine2Test.scene;
import static com.belmeza.modules.standard.ConveyorLine2Test.template;
import static com.belmeza.modules.standard.ConveyorLine2Test.x;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.modules.standard.ConveyorLine2Test.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class ParametricSource2Test {

  /** The times of the warnings (and worse) logged by the module id (added before). */
  static List<Long> warnings(Model m, String id) {
    List<Long> w = new ArrayList<>();
    // Records below WARNING pass untouched. For others, w.add records the clock and returns true,
    // so the record is still published. It must be installed before init to catch warnings.
    Logger.getLogger(id).setFilter(r -> r.getLevel().intValue() < Level.WARNING.intValue() || w.add(m.getClock()));
    return w;
  }

  /** Source src (boxes every 1000 ms unless too near) into line c (speed 500); source onRequest
   * (interval 0, used by u) shares the counter; runs to 2500 and checks the boxes of src. */
  static User run(Model m, Module src, Module onRequest, String id, String... params) {
    add(m, "src", src, "creationFrameName=belt.start", "timeInterval=1000");
    add(m, "c", new ConveyorLine2(), "startFrame=belt.start", "endFrame=belt.end", "conveyorSpeed=500");
    add(m, "onRequest", onRequest, "creationFrameName=belt.mid", "timeInterval=0");
    for (String p : params) {
      String[] nv = p.split("=");
      // A "q." prefix routes the parameter to onRequest, so "q.modelName=box" sets modelName of
      // onRequest to box; anything else goes to src.
      m.setParameter(nv[0].startsWith("q.") ? "onRequest" : "src", nv[0].replace("q.", ""), nv[1]);
    }
    User u = add(m, "u", new User());
    m.connect("src", "getOut", "c", "addInsert");
    m.connect("onRequest", "getControl", "u", "use");
    List<Long> warned = warnings(m, "src");
    m.init();
    m.runTo(2500);
    // too near at 1000 (500 from the creation frame)
    assertEquals(List.of(1000L), warned);
    // Box 3, made at 2000, is at x 250 after 500 ms, so the belt moves 0.5 per ms. Box 1, made at
    // 0, is at 2500 × 0.5 = 1250. At 1000, box 1 was only 500 from the start, under the minimum of
    // 600, so that creation was skipped with the warning.
    assertEquals(1250, x(obj(m, String.format(id, 1))), 1e-6);
    assertEquals(0, abs(obj(m, String.format(id, 1))).m13, 1e-6);
    assertEquals(250, x(obj(m, String.format(id, 3))), 1e-6);
    // The counter is shared, so the next value goes to the on-request source rather than to src.
    assertNull(obj(m, String.format(id, 5)));
    u.skill(0, ISource.class).create(Map.of("colour", "red"));
    m.runTo(2600);
    return u;
  }

  @Test
  void createsUniquelyNamedMarkedBoxesEveryIntervalOrOnRequest() {
    Model m = scene();
    run(m, new ParametricSource2(), new ParametricSource2(), "P%d_box.entity", "modelName=box",
        "minCreationDistance=600", "counterName=ps", "entityNamePrefix=P", "marker=tagged",
        "q.modelName=box", "q.counterName=ps", "q.entityNamePrefix=Q");
    // Each node takes a counter value: P1 box and P2 lid at 0, P3 and P4 at 2000, then Q5 and Q6
    // from the request.
    assertNotNull(obj(m, "P2_lid"));
    assertEquals(true, obj(m, "P3_box.entity").getProperty("tagged"));
    assertNotNull(obj(m, "P4_lid"));
    assertEquals("red", obj(m, "Q5_box.entity").getProperty("colour"));
    // Without a marker parameter, the default property name "marker" is set.
    assertEquals(true, obj(m, "Q5_box.entity").getProperty("marker"));
    assertNotNull(obj(m, "Q6_lid"));
  }

  @Test
  void xmlSourceClonesTheRootTemplate() {
    Model m = scene();
    // XMLSource clones the template found in the scene under modelName.
    m.getDriver().addObjects(template("crate.entity.root").getTree());
    // The counter is static and survives between tests; resetting it makes the first clone number
    // 1, as the id checks expect.
    XMLSource.counter = 0;
    run(m, new XMLSource(), new XMLSource(), "E%d_crate.entity.root", "modelName=crate",
        "minCreationDistance=600", "q.modelName=crate");
    assertNotNull(obj(m, "E4_lid"));
    assertEquals(true, obj(m, "E3_crate.entity.root").getProperty("marker"));
    assertEquals("red", obj(m, "E5_crate.entity.root").getProperty("colour"));
  }
}
