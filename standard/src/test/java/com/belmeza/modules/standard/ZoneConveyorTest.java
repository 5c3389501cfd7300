package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.belmeza.modulespack.conveyors.CustomCommand;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ZoneConveyorTest {

  /** Adds to rs a frame id at x (y 0) per pair of arguments. */
  static AWRS frames(AWRS rs, Object... idAndX) {
    // Arguments come as id, x pairs, so an odd count throws on the last id, which has no x.
    for (int i = 0; i < idAndX.length; i += 2) {
      WFrame f = new WFrame();
      f.setId((String) idAndX[i]);
      WHMatrix h = new WHMatrix();
      h.setTranslation(((Number) idAndX[i + 1]).doubleValue(), 0, 0);
      f.setTransform(h);
      rs.addFrame(f);
    }
    return rs;
  }

  static <M extends Module> M add(Model m, String id, M module, String... params) {
    m.addModule(id, module);
    for (String p : params) {
      // Splits at the first '=', so a value may itself hold '='.
      m.setParameter(id, p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
    }
    return module;
  }

  static double x(Model m, String id) {
    WHMatrix h = new WHMatrix();
    m.getDriver().getObject(id).getAbsoluteTransform(h);
    // m03 is the x of the absolute translation.
    return h.m03;
  }

  /** Uses the source's skill (first endpoint) and the downstream conveyor's (second). */
  public static class User extends Module {
    final List<ControlEndpoint> eps = new ArrayList<>();

    @Behaviour(allowsMultiIn = true)
    public void use(AbstractModule m, ControlEndpoint ep) {
      // Endpoints keep the order of the connect calls: src first, then down.
      eps.add(ep);
    }

    /** Sends the module before the downstream conveyor a custom command id with data free. */
    void free(int id, boolean free) {
      CustomCommand cc = new CustomCommand();
      cc.commandId = id;
      cc.data = free;
      // Index 1 holds down's endpoint only because src was connected to use first.
      eps.get(1).createSkill(IConveyorCommands.class, this).sendCommandToInput(cc);
    }

    @Override
    protected void init() {
    }
  }

  @Test
  void zonesHoldOneBoxEachWhileTheNextIsTakenAndTellTheLineBefore() {
    Model m = new Model();
    // Three zones of 1000 each, end to end from 0 to 3000.
    m.getDriver().addObjects(frames(new AWRS("Z"), "zoneStart_0", 0, "zoneEnd_0", 1000, "zoneStart_1", 1000,
        "zoneEnd_1", 2000, "zoneStart_2", 2000, "zoneEnd_2", 3000).getTree());
    // Boxes are made 1000 before the first zone and leave at 4000, 1000 past the last one.
    m.getDriver().addObjects(frames(new AWRS("L"), "up", -1000, "down", 4000).getTree());
    AWRS box = frames(new AWRS("box.entity"), "ROOT", 0);
    box.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(200, 100, 100), null)));
    m.getDriver().addObjects(box.getTree());
    add(m, "src", new ParametricSource2(), "modelName=box", "creationFrameName=L.up", "timeInterval=0",
        "minCreationDistance=100", "counterName=zc");
    ConveyorLine2 up = add(m, "up", new ConveyorLine2(), "startFrame=L.up", "endFrame=Z.zoneStart_0",
        "conveyorSpeed=1000");
    add(m, "zc", new ZoneConveyor(), "instanceName=Z", "startFrame=Z.zoneStart_0", "endFrame=Z.zoneEnd_2",
        "mainLength=3000", "zoneCount=3", "conveyorSpeed=1000");
    ConveyorLine2 down = add(m, "down", new ConveyorLine2(), "startFrame=Z.zoneEnd_2", "endFrame=L.down",
        "conveyorSpeed=1000");
    User u = add(m, "u", new User());
    m.connect("src", "getOut", "up", "addInsert");
    m.connect("up", "getFlowOut", "zc", "addFlowIn");
    m.connect("zc", "getFlowOut", "down", "addFlowIn");
    m.connect("src", "getControl", "u", "use");
    m.connect("down", "getControl", "u", "use");
    m.init();
    List<String> told = new ArrayList<>();
    up.flowOut.customIOCommands.setListener((p, cc) -> told.add(cc.commandId + "=" + cc.data + "@"
        + m.getClock()));
    List<String> out = new ArrayList<>();
    // Only the E-number is kept, with the time the box leaves down.
    down.flowOut.next.setListener((p, b) -> out.add(b.entity.getId().replace("_box.entity", "")
        + "@" + m.getClock()));
    // Down starts out taken, so the zones fill and hold their boxes.
    u.free(ZoneConveyor.CUSTOM_CMD_ZONE_FREE, false);
    for (int i = 0; i < 4; i++) {
      // Boxes are made at 0, 1000, 2000 and 3000.
      m.runTo(1000 * i);
      u.eps.get(0).createSkill(ISource.class, u).create(null);
    }
    m.runTo(5000);
    // another command is not heard
    u.free(ZoneConveyor.CUSTOM_CMD_ZONE_FREE + 1, true);
    m.runTo(6000);
    // each zone stopped with its box centred (500 into it), E4 waits where it entered the first
    double[] xs = {2500, 1500, 500, 0};
    for (int i = 0; i < 4; i++) {
      assertEquals(xs[i], x(m, "E" + (i + 1) + "_box.entity"), 1e-6);
    }
    // the first zone told the line before it that it is free, then taken as E1, E2 and E3 came
    assertEquals("50=true@0", told.get(0));
    assertEquals("50=false@3020", told.get(told.size() - 1));
    // Once down is free the boxes move again. E1 covers 1500, from 2500 to L.down at 4000, at
    // speed 1000, and leaves at 6000 + 1500 = 7500.
    u.free(ZoneConveyor.CUSTOM_CMD_ZONE_FREE, true);
    m.runTo(12000);
    // the zones start again one after the other; E4 (put on the taken first zone by the line
    // before, which does not heed the zone) follows E3 at 500
    assertEquals(List.of("E1@7500", "E2@8500", "E3@9500", "E4@10000"), out);
    assertEquals("50=true@6500", told.get(told.size() - 1));
  }
}
