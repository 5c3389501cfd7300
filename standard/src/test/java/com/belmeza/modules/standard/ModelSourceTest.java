/*
 * Checks that ModelSource clones a hidden template already in the scene and that ModelSourceXML
 * builds each entity from an XML file. Both place the entity on the creation frame and report it
 * to every registered creation listener. model() loads scene.xml into a new Model, and source()
 * adds the source at floor.IN through PlanSourceTest.join, joining a User to its control endpoint.
 * m.init() must run before any create call, because User.init is where the ISourceSensor skill is
 * made. Each test creates two entities, one with a property map and one with null, and checks
 * their ids, placement and properties.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.*;

import com.belmeza.core.AWRS;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.SensorRevealPoint;
import com.belmeza.units.MMKS;
import com.belmeza.utils.SimDataLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** ModelSource and ModelSourceXML. */
public class ModelSourceTest {
  /**
   * Relative to the working folder; scene.xml and crate.xml are loaded from here.
   */
  static final Path RES = Path.of("src/test/resources/sources");

  /** A module joined to a source's control that uses its ISourceSensor skill. */
  public static class User extends Module {
    /**
     * Filled by setSource when the model connects the source's getControl to this module; it must
     * be set before init runs.
     */
    ControlEndpoint control;
    ISourceSensor sensor;
    /**
     * Every catch delivered to this module's own creation listener, in delivery order.
     */
    final List<SensorCatch> caught = new ArrayList<>();

    @Behaviour
    public void setSource(AbstractModule m, ControlEndpoint control) {
      this.control = control;
    }

    @Override
    protected void init() {
      // Runs inside m.init(), after connect has filled control; a User left unconnected would
      // throw a NullPointerException here.
      sensor = control.createSkill(ISourceSensor.class, this);
      sensor.registerOnCreation(caught::add);
    }
  }

  static AWRS load(String name) {
    return SimDataLoader.loadXML(RES.resolve(name).toFile(), MMKS.newInstance(), null);
  }

  static Model model() {
    Model m = new Model();
    // getTree adds the root together with all its descendants, so every part of the scene can be
    // looked up by id.
    m.getDriver().addObjects(load("scene.xml").getTree());
    return m;
  }

  static User source(Model m, String id, AbstractModule src, String... params) {
    // join adds src under id at floor.IN, applies params as name/value pairs, adds the User as id
    // + "Use" and connects getControl to setSource.
    return PlanSourceTest.join(m, id, src, "getControl", new User(), "setSource", params);
  }

  static WHMatrix abs(AWRS rs) {
    WHMatrix h = new WHMatrix();
    rs.getAbsoluteTransform(h);
    return h;
  }

  /** The catch names the source, sensor "S", CENTER; the entity is in the scene with the marker. */
  static void assertCaught(Model m, AbstractModule src, SensorCatch c) {
    assertSame(src, c.origin);
    assertEquals("S", c.sensorName);
    assertEquals(0, c.sensorId);
    assertEquals(SensorRevealPoint.CENTER, c.revealPoint);
    // The entity must be registered in the driver under its own id, not merely built.
    assertSame(c.box.entity, m.getDriver().getObject(c.box.entity.getId()));
    assertTrue(c.box.entity.isVisible());
    assertEquals(true, c.box.entity.getProperty("marker"));
    assertEquals(2.5, c.box.entity.getProperty("weight"));
    // The creation frame stands at floor.IN in scene.xml, which is why every source in these tests
    // reports 1100, 2000, 500.
    PlanSourceTest.assertAt(1100, 2000, 500, c.box.cF.getCurrentAbsoluteTransform());
  }

  @Test
  void modelSourceClonesTheHiddenTemplateOntoTheCreationFrameAndTellsEveryListener() {
    Model m = model();
    AWRS crate = load("crate.xml");
    m.getDriver().addObjects(crate.getTree());
    ModelSource src = new ModelSource();
    User u = source(m, "model", src, "entityName", "crate", "entityFrameName", "C");
    List<SensorCatch> other = new ArrayList<>();
    m.init();
    // After init the source has hidden the template's whole tree, while each clone is visible (see
    // assertCaught).
    assertTrue(crate.getTree().stream().noneMatch(AWRS::isVisible));
    // A listener registered after init still receives every creation. It gets its own SensorCatch
    // but shares the same box.
    u.sensor.registerOnCreation(other::add);
    u.sensor.create(Map.of("order", 7));
    // A null property map is accepted and simply adds no properties.
    u.sensor.create(null);
    assertEquals(2, u.caught.size());
    assertEquals(2, other.size());
    SensorCatch c = u.caught.get(0);
    assertNotSame(c, other.get(0));
    assertSame(c.box, other.get(0).box);
    assertCaught(m, src, c);
    assertEquals(7, c.box.entity.getProperty("order"));
    assertSame(c.box.entity.getFrame("C"), c.box.cF);
    List<String> ids = c.box.entity.getTree().stream().map(AWRS::getId).toList();
    // Clone ids take one counter value per tree node. If the root is E3_crate, the lid is E4_lid
    // and the next creation starts at E5_crate.
    Matcher n = Pattern.compile("E(\\d+)_crate").matcher(ids.get(0));
    assertTrue(n.matches());
    assertEquals("E" + (Integer.parseInt(n.group(1)) + 1) + "_lid", ids.get(1));
    assertEquals("E" + (Integer.parseInt(n.group(1)) + 2) + "_crate", u.caught.get(1).box.entity.getId());
    // The root lands 100 lower, at z 400, so that its frame C coincides with the creation frame at
    // z 500.
    PlanSourceTest.assertAt(1100, 2000, 400, abs(c.box.entity));
    // Cloning leaves the template where it was.
    PlanSourceTest.assertAt(0, 0, 0, abs(crate));
  }

  @Test
  void modelSourceXmlMakesEachEntityFromTheFileAndPlacesItByTheNamedObjectsFrame() {
    Model m = model();
    // entityXML takes a file path; entityFrameName names both the object and its frame, as
    // object.frame.
    String xml = RES.resolve("crate.xml").toAbsolutePath().toString();
    ModelSourceXML src = new ModelSourceXML(), lidSrc = new ModelSourceXML();
    User u = source(m, "xml", src, "entityXML", xml, "entityFrameName", "crate.C");
    User lid = source(m, "xmlLid", lidSrc, "entityXML", xml, "entityFrameName", "lid.T", "marker", "tagged");
    m.init();
    u.sensor.create(Map.of("order", 7));
    u.sensor.create(null);
    lid.sensor.create(null);
    SensorCatch c = u.caught.get(0);
    assertCaught(m, src, c);
    assertEquals(7, c.box.entity.getProperty("order"));
    List<String> ids = c.box.entity.getTree().stream().map(AWRS::getId).toList();
    // XML ids share one number per entity, as E<n>.crate and E<n>.lid, and the next entity takes n
    // + 1. ModelSource instead uses one number per node.
    Matcher n = Pattern.compile("E(\\d+)\\.crate").matcher(ids.get(0));
    assertTrue(n.matches());
    assertEquals("E" + n.group(1) + ".lid", ids.get(1));
    assertEquals("E" + (Integer.parseInt(n.group(1)) + 1) + ".crate", u.caught.get(1).box.entity.getId());
    assertSame(c.box.entity.getFrame("C"), c.box.cF);
    PlanSourceTest.assertAt(1100, 2000, 400, abs(c.box.entity));
    // placed by the lid's frame T, 220 above the crate's origin; the marker named by the parameter
    SensorCatch l = lid.caught.get(0);
    assertTrue(l.box.entity.getTree().get(1).getId().endsWith(".lid"));
    assertSame(l.box.entity.getTree().get(1).getFrame("T"), l.box.cF);
    // Frame T sits at the creation height of 500, so the root stands at 500 - 220 = 280.
    PlanSourceTest.assertAt(1100, 2000, 280, abs(l.box.entity));
    assertEquals(true, l.box.entity.getProperty("tagged"));
    // The marker parameter replaces the default property name rather than adding a second
    // property.
    assertNull(l.box.entity.getProperty("marker"));
  }
}
