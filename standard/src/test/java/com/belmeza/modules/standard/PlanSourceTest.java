/*
 * Checks plan-driven sources: PlanSource, PlanPalletSource and SourceTrigger. Plans are read from
 * assets/ under the working folder, so the resource files are copied into assets/sources before
 * all tests and removed afterwards. source() adds a source at floor.IN with its plan, its counter
 * name and its minCreationDistance. It connects getOut to a Sink that records every box and its
 * delivery time. The tests check plan timing and weights, clones of a row's model, disabled
 * sources, pallets that unload last-in first-out, and creation by clicking a trigger.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.*;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.geometry.WBounds;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.TConveyorIO;
import com.belmeza.units.MMKS;
import com.belmeza.utils.SimDataLoader;
import com.belmeza.viewer.WView;
import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PlanSource, PlanPalletSource and SourceTrigger. Plans are read from assets/ in the working folder. */
public class PlanSourceTest {
  /**
   * ASSETS is relative to the working folder, and plan names given to sources are relative to it.
   */
  static final Path RES = Path.of("src/test/resources/sources"), ASSETS = Path.of("assets"), DIR = ASSETS.resolve("sources");
  static boolean madeAssets;

  @BeforeAll
  static void copyPlans() throws IOException {
    // Remembered so that cleanup deletes assets/ only if this class created it.
    madeAssets = !Files.exists(ASSETS);
    Files.createDirectories(DIR);
    try (Stream<Path> s = Files.list(RES)) {
      for (Path p : s.toList()) {
        // REPLACE_EXISTING keeps a rerun from failing on files left behind.
        Files.copy(p, DIR.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  @AfterAll
  static void removePlans() throws IOException {
    // Every file in DIR is deleted first, because Files.delete fails on a directory that is not
    // empty.
    try (Stream<Path> s = Files.list(DIR)) {
      for (Path p : s.toList()) {
        Files.delete(p);
      }
    }
    Files.delete(DIR);
    if (madeAssets) {
      Files.delete(ASSETS);
    }
  }

  /** Stands for the conveyor a source feeds: keeps each box handed to it and when. */
  public static class Sink extends Module {
    final List<ConveyorBox> boxes = new ArrayList<>();
    final List<Long> times = new ArrayList<>();

    @Behaviour
    public void setIn(AbstractModule m, TConveyorIO io) {
      // Each box handed on through io.next is recorded together with the current clock.
      io.next.setListener((p, b) -> {
        boxes.add(b);
        times.add(model.getClock());
      });
    }

    @Override
    protected void init() {
    }
  }

  static Model model(boolean viewer) {
    // The viewer is needed only by the click test.
    Model m = new Model(viewer);
    m.getDriver().addObjects(SimDataLoader.loadXML(RES.resolve("scene.xml").toFile(), MMKS.newInstance(), null).getTree());
    return m;
  }

  /** Adds src under id placed at floor.IN and a consumer joined to its provider member. */
  static <U extends Module> U join(Model m, String id, AbstractModule src, String provider, U consumer, String member, String... params) {
    m.addModule(id, src);
    // Every joined source creates at floor.IN, hence the 1100, 2000, 500 positions throughout.
    m.setParameter(id, "creationFrameName", "floor.IN");
    // params is read in name/value pairs; an odd count runs past the end of the array.
    for (int i = 0; i < params.length; i += 2) {
      m.setParameter(id, params[i], params[i + 1]);
    }
    m.addModule(id + "Use", consumer);
    m.connect(id, provider, id + "Use", member);
    return consumer;
  }

  static Sink source(Model m, String id, AbstractSource src, String plan, String... params) {
    Sink sink = join(m, id, src, "getOut", new Sink(), "setIn", params);
    m.setParameter(id, "prodPlanFileName", "sources/" + plan);
    m.setParameter(id, "counterName", id);
    m.setParameter(id, "minCreationDistance", "-1");
    return sink;
  }

  static void assertAt(double x, double y, double z, WHMatrix h) {
    assertArrayEquals(new double[] {x, y, z}, new double[] {h.m03, h.m13, h.m23}, 1e-9);
  }

  static void assertBounds(double x, double y, double z, ConveyorBox b) {
    WBounds w = b.getLocalBounds();
    // The bounds are symmetric in x and y and start at 0 in z, so x and y are half-sizes and z is
    // the full height.
    assertArrayEquals(new double[] {-x, x, -y, y, 0, z}, new double[] {w.xmin, w.xmax, w.ymin, w.ymax, w.zmin, w.zmax});
  }

  static Product product(ConveyorBox b) {
    return (Product) b.entity.getProperty("product");
  }

  @Test
  void planSourceSendsWeightedProductsEachFollowedByItsInterval() {
    Model m = model(false);
    Sink sink = source(m, "plan", new PlanSource(), "plan.csv");
    m.init();
    m.runTo(40000);
    List<ConveyorBox> boxes = sink.boxes;
    assertTrue(boxes.size() > 100);
    assertEquals(0L, sink.times.get(0));
    for (int i = 1; i < boxes.size(); i++) {
      // The gap before box i equals the interval of box i - 1's product, so the interval follows
      // its own product.
      assertEquals(product(boxes.get(i - 1)).getInterval(), sink.times.get(i) - sink.times.get(i - 1));
    }
    // weights 1 (A) and 3 (B); C's row has no interval and is skipped
    assertTrue(boxes.stream().noneMatch(b -> product(b).getCode().equals("C")));
    // With weights 1 and 3, B's share should be 3 / (1 + 3) = 0.75, within 0.1.
    assertEquals(0.75, boxes.stream().filter(b -> product(b).getCode().equals("B")).count() / (double) boxes.size(), 0.1);
    ConveyorBox a = boxes.stream().filter(b -> product(b).getCode().equals("A")).findFirst().get();
    AWRS e = a.entity;
    assertTrue(e.getId().matches("E\\d+_entity"));
    assertSame(e, m.getDriver().getObject(e.getId()));
    assertBounds(200, 150, 200, a);
    assertEquals(Color.red, ((WParametricData) e.getGeometryData()).appearance.ambientColor.color);
    assertAt(1100, 2000, 500, a.cF.getCurrentAbsoluteTransform());
    assertEquals(true, e.getProperty("marker"));
    assertEquals(5, ((Number) e.getProperty("weight")).intValue());
    assertEquals("0042", e.getProperty("ref"));
    assertEquals("small", e.getProperty("label"));
  }

  @Test
  void planSourceSendsClonesOfTheRowsModel() {
    Model m = model(false);
    m.setProperty("project.root", RES.toAbsolutePath().toString());
    Sink sink = source(m, "planModel", new PlanSource(), "model-plan.csv");
    m.init();
    m.runTo(60);
    // Two boxes by 60 ms: one at 0 and the next 50 later.
    assertEquals(List.of(0L, 50L), sink.times);
    ConveyorBox b = sink.boxes.get(1);
    // The first box took E1 and E2, so the second clone's crate and lid are E3 and E4.
    assertEquals(List.of("E3_crate", "E4_lid"), b.entity.getTree().stream().map(AWRS::getId).toList());
    assertNotSame(sink.boxes.get(0).entity, b.entity);
    assertSame(b.entity, m.getDriver().getObject("E3_crate"));
    assertBounds(200, 150, 200, b);
    assertAt(1100, 2000, 500, b.cF.getCurrentAbsoluteTransform());
    WHMatrix lid = new WHMatrix();
    b.entity.getTree().get(1).getAbsoluteTransform(lid);
    // The lid stands 200 above the crate's creation point.
    assertAt(1100, 2000, 700, lid);
    assertEquals(2.5, b.entity.getProperty("weight"));
    assertEquals(true, b.entity.getProperty("marker"));
    assertEquals("M", product(b).getCode());
  }

  @Test
  void missingOrEmptyPlanDisablesTheSourceWithALogLine() {
    Model m = model(false);
    Sink missing = source(m, "planMissing", new PlanSource(), "none.csv");
    Sink empty = source(m, "palletEmpty", new PlanPalletSource(), "empty.csv");
    List<String> logged = new ArrayList<>();
    // add returns true, so each record is both collected and still published.
    Logger.getLogger("planMissing").setFilter(r -> logged.add(r.getLoggerName() + ": " + r.getMessage()));
    Logger.getLogger("palletEmpty").setFilter(r -> logged.add(r.getLoggerName() + ": " + r.getMessage()));
    m.init();
    m.runTo(10000);
    // A missing file and an empty one produce the same message.
    assertEquals(List.of("planMissing: Plan source empty has been disabled", "palletEmpty: Plan source empty has been disabled"), logged);
    assertEquals(0, missing.boxes.size() + empty.boxes.size());
  }

  @Test
  void palletSourceSendsFilledPalletsAndBoxesComeOffLastInFirstOut() {
    Model m = model(false);
    Sink sink = source(m, "pallet", new PlanPalletSource(), "pallets.csv");
    m.init();
    m.runTo(20000);
    PalletBox full = null;
    long last = 0;
    for (int i = 0; i < sink.boxes.size(); i++) {
      PalletBox p = (PalletBox) sink.boxes.get(i);
      // 13 is the pallet root plus 2 × 3 × 2 = 12 boxes, and 3 is the root plus 1 × 2 × 1 = 2. The
      // weights are 12 × 5 = 60 and 2 × 7 = 14.
      boolean p1 = p.entity.getTree().size() == 13;
      // P1: 2 rows, 3 columns, 2 layers of boxes weighing 5; P2: 1 row, 2 columns, 1 layer weighing 7
      assertTrue(p1 || p.entity.getTree().size() == 3);
      assertEquals(p1 ? 60.0 : 14.0, p.entity.getProperty("weight"));
      // The time since the previous pallet, or since 0 for the first, is 1000 before a P1 and 2000
      // before a P2.
      assertEquals(p1 ? 1000 : 2000, sink.times.get(i) - last);
      last = sink.times.get(i);
      full = p1 ? p : full;
    }
    assertTrue(sink.boxes.size() > 10);
    assertBounds(600, 400, 150, full);
    assertEquals(Color.gray, ((WParametricData) full.entity.getGeometryData()).appearance.ambientColor.color);
    assertEquals(true, full.entity.getProperty("marker"));
    List<AWRS> boxes = full.entity.getTree().subList(1, 13);
    WHMatrix base = full.cF.getCurrentAbsoluteTransform();
    // Boxes run along x first, then by row, then by layer. Index 3 starts the second row at y 200,
    // index 6 starts the second layer at z 400, and index 11 is the last.
    double[][] at = {{-400, -200, 150}, {0, -200, 150}, {400, -200, 150}, {-400, 200, 150}, {-400, -200, 400}, {400, 200, 400}};
    int[] index = {0, 1, 2, 3, 6, 11};
    for (int i = 0; i < index.length; i++) {
      WHMatrix h = new WHMatrix();
      boxes.get(index[i]).getAbsoluteTransform(h);
      assertAt(at[i][0], at[i][1], at[i][2], WHMatrix.calculateRelative(base, h, null));
    }
    // Each loaded entity carries its ConveyorBox under the class's canonical name.
    ConveyorBox inner = (ConveyorBox) boxes.get(0).getProperty(ConveyorBox.class.getCanonicalName());
    assertBounds(200, 200, 250, inner);
    assertEquals(Color.red, ((WParametricData) boxes.get(0).getGeometryData()).appearance.ambientColor.color);
    assertEquals(true, boxes.get(0).getProperty("marker"));
    // Extraction starts at index 11 and works down. Each box is detached, and the pallet's weight
    // drops by 5, leaving 55 after the first.
    for (int i = 11; i >= 0; i--) {
      ConveyorBox b = full.extractNext();
      assertSame(boxes.get(i), b.entity);
      assertNull(b.entity.getParent());
      assertEquals(5.0 * i, full.entity.getProperty("weight"));
    }
    // Once detached, the local transform is absolute, and the box stays where it stood on the
    // pallet.
    assertAt(400, 200, 400, WHMatrix.calculateRelative(base, boxes.get(11).getTransform(), null));
    assertNull(full.extractNext());
  }

  @Test
  void clickOnTheTriggersModelMakesEachConnectedSourceCreateOneBox() {
    Model m = model(true);
    // With automatic false, a source makes nothing until it is triggered.
    Sink a = source(m, "trigA", new PlanSource(), "plan.csv", "automatic", "false");
    Sink b = source(m, "trigB", new PlanPalletSource(), "pallets.csv", "automatic", "false");
    m.addModule("trig", new SourceTrigger());
    m.setParameter("trig", "modelName", "btn");
    m.connect("trigA", "getControl", "trig", "addTrigger");
    m.connect("trigB", "getControl", "trig", "addTrigger");
    m.init();
    m.runTo(5000);
    WView view = m.getDriver().getViewer().getView();
    view.click(new Point(8000, 5000));
    view.click(new Point(0, 0));
    m.runTo(6000);
    assertEquals(0, a.boxes.size() + b.boxes.size());
    // A click on btn only schedules creation; nothing arrives until the model runs, even though
    // the clock is already 6000.
    view.click(new Point(5030, 4980));
    assertEquals(0, a.boxes.size() + b.boxes.size());
    m.runTo(6000);
    assertEquals(List.of(6000L), a.times);
    assertEquals(List.of(6000L), b.times);
    assertTrue(b.boxes.get(0) instanceof PalletBox);
  }
}
