package com.belmeza.modules.standard;

import static com.belmeza.modules.standard.ConveyorLine2Test.add;
import static com.belmeza.modules.standard.ConveyorLine2Test.frame;
import static com.belmeza.modules.standard.ConveyorLine2Test.obj;
import static com.belmeza.modules.standard.ConveyorLine2Test.scene;
import static com.belmeza.modules.standard.ConveyorLine2Test.x;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.core.AWRS;
import com.belmeza.heron.v5.Model;
import com.belmeza.modules.standard.ConveyorLine2Test.User;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.TConveyorIO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.apache.commons.math3.random.MersenneTwister;
import org.junit.jupiter.api.Test;

class ConveyorSplitJoinTest {

  /** Scene with frames sp.o1 (1000, 1000) and sp.o3 (1000, -1000) besides the belt. */
  static Model splitScene() {
    Model m = scene();
    AWRS sp = new AWRS("sp");
    frame(sp, "o1", 1000, 1000);
    frame(sp, "o3", 1000, -1000);
    m.getDriver().addObjects(sp.getTree());
    return m;
  }

  /** Records each box written on port as "E<n>><name>@<ms>". */
  static void record(Model m, TConveyorIO port, String name, List<String> out) {
    // setListener leaves one listener per port. The id E<n>_box.entity is shortened to E<n>.
    port.next.setListener((p, b) -> out.add(b.entity.getId().replace("_box.entity", "")
        + ">" + name + "@" + m.getClock()));
  }

  /** Split s (main belt.start to belt.mid, outlets to sp.o1, belt.end and sp.o3, speed 400, width
   * 400) fed by a source with a box of each of props every 1000 ms; the exits at the outlets' ends
   * and the warnings of s. */
  @SafeVarargs
  static List<String> split(Model m, AConveyorSplit s, Map<String, Object>... props) {
    add(m, "s", s, "startFrame=belt.start", "endFrame=belt.mid", "out1Frame=sp.o1",
        "out2Frame=belt.end", "out3Frame=sp.o3", "mainLength=1000", "width=400", "conveyorSpeed=400");
    List<String> exits = new ArrayList<>();
    // Records below WARNING pass the filter. For a warning, ArrayList.add returns true, so it is
    // both logged and listed among the exits.
    s.log.setFilter(r -> r.getLevel().intValue() < Level.WARNING.intValue() || exits.add("warned@" + m.getClock()));
    add(m, "src", new ParametricSource2(), "modelName=box", "creationFrameName=belt.start",
        "timeInterval=0", "minCreationDistance=100", "counterName=" + m.hashCode());
    User u = add(m, "u", new User());
    m.connect("src", "getControl", "u", "use");
    m.connect("src", "getOut", "s", "addFlowIn");
    m.init();
    record(m, s.getOut1(null), "1", exits);
    record(m, s.getOut2(null), "2", exits);
    record(m, s.getOut3(null), "3", exits);
    // The run ends 9000 ms after the last box is asked for. For example, four boxes run to 13000.
    ConveyorSensorTest.feed(m, u, 0, 1000L * props.length + 9000, props);
    return exits;
  }

  @Test
  void roundRobinSplitTakesTheOutletsInTurnOneBoxAtATime() {
    // E1 takes the junction at SIN (1500) and clears outlet 1's sensor at 3250; E3, E5 and E7 are
    // held at SIN from 2500, 3500 and 4500 and let on in arrival order as each box before clears
    assertEquals(List.of("E1>1@5000", "E3>2@6760", "E5>3@8760", "E7>1@10520"),
        split(splitScene(), new RoundRobinConveyorSplit(), null, null, null, null));
  }

  @Test
  void randomSplitDrawsTheOutletFromTheModelsGeneratorByNormalisedWeights() {
    Model m = splitScene();
    RandomConveyorSplit s = add(m, "s", new RandomConveyorSplit(), "out1Prob=2", "out2Prob=0", "out3Prob=6");
    List<String> exits = split(m, s, null, null, null, null, null, null);
    // the model's generator (seed 1): 25% out1, none out2, 75% out3
    MersenneTwister rng = new MersenneTwister(1L);
    List<String> outlets = new ArrayList<>();
    for (String e : exits) {
      outlets.add(e.substring(e.indexOf('>') + 1, e.indexOf('@')));
      // This relies on one draw per box, taken in the order the boxes leave. Weights 2, 0 and 6
      // normalise to 0.25, 0 and 0.75.
      assertEquals(rng.nextDouble() < 0.25 ? "1" : "3", outlets.get(outlets.size() - 1));
    }
    // Six boxes in, six exits, and no warning.
    assertEquals(6, exits.size());
    assertTrue(outlets.contains("1") && outlets.contains("3"));
  }

  @Test
  void propertySplitSendsByTheFirstListHoldingTheValueElseToTheDefault() {
    Model m = splitScene();
    PropertyConveyorSplit s = add(m, "s", new PropertyConveyorSplit(), "propertyName=colour",
        "out1Values=red,pink", "out2Values=blue,7", "out3Values=green,red", "defaultExitIndex=2");
    List<String> exits = split(m, s, Map.of("colour", "red"), Map.of("colour", "green"),
        Map.of("colour", 7), Map.of("colour", "yellow"), Map.of());
    // red is in the lists of outlets 1 and 3, and the first list wins. The Integer 7 matches "7"
    // of outlet 2. yellow and a box without colour go to the default, outlet 2.
    assertEquals(List.of("E1>1", "E3>3", "E5>2", "E7>2", "E9>2"), exits.stream().map(e -> e.replaceAll("@.*", "")).toList());
  }

  /** A rule that sends the boxes to the outlets in turn from the model's property "first" on. */
  public static class FromModel extends AConveyorSplit.SplitRule {
    int next;

    @Override
    public void onInit() {
      // "first" must be set as an Integer on the model before init.
      next = (Integer) model.getProperty("first");
    }

    @Override
    public int select(ConveyorBox box) {
      // The index is zero-based. first = 2 gives 2, 0, 1, i.e. outlets 3, 1 and 2.
      return next++ % 3;
    }
  }

  @Test
  void customSplitUsesTheNamedRuleClass() {
    Model m = splitScene();
    m.setProperty("first", 2);
    CustomConveyorSplit s = add(m, "s", new CustomConveyorSplit(),
        "splitRuleClass=" + FromModel.class.getName());
    assertEquals(List.of("E1>3", "E3>1", "E5>2"),
        split(m, s, null, null, null).stream().map(e -> e.replaceAll("@.*", "")).toList());
  }

  @Test
  void customSplitWithoutItsRuleClassLogsAndStaysIdle() {
    // A blank name and an unknown class both leave the split without a rule.
    for (String name : new String[] {" ", "no.such.Rule"}) {
      Model m = splitScene();
      CustomConveyorSplit s = add(m, "s", new CustomConveyorSplit(), "splitRuleClass=" + name);
      // Only the warning at 0 is listed: no box leaves, and E1 stays at x 0.
      assertEquals(List.of("warned@0"), split(m, s, null, null));
      assertEquals(0, x(obj(m, "E1_box.entity")), 1e-6);
    }
  }

  /** Join j (main belt.mid to belt.end, infeeds from belt.start, sp.o1 and sp.o3, speed 1000, width 400). */
  static ConveyorJoin join(Model m) {
    return add(m, "j", new ConveyorJoin(), "startFrame=belt.mid", "endFrame=belt.end",
        "in1Frame=belt.start", "in2Frame=sp.o1", "in3Frame=sp.o3", "mainLength=1000", "in1Length=1000",
        "in2Length=1000", "in3Length=1000", "width=400", "conveyorSpeed=1000");
  }

  /** Sources A (a box at 0) and B (a box at 1000) at belt.start, both connected to member in of module id. */
  static void twoFeeders(Model m, String id, String in) {
    for (String src : new String[] {"A", "B"}) {
      add(m, src, new ParametricSource2(), "modelName=box", "creationFrameName=belt.start", "timeInterval=100000",
          "delayInterval=" + ("A".equals(src) ? 0 : 1000), "entityNamePrefix=" + src, "counterName=" + src + m.hashCode());
      m.connect(src, "getOut", id, in);
    }
  }

  @Test
  void splitAndJoinTakeTheBoxesOfEveryFeeder() {
    Model m = splitScene();
    RoundRobinConveyorSplit s = add(m, "s", new RoundRobinConveyorSplit(), "startFrame=belt.start",
        "endFrame=belt.mid", "out1Frame=sp.o1", "out2Frame=belt.end", "out3Frame=sp.o3", "mainLength=1000",
        "width=400", "conveyorSpeed=400");
    twoFeeders(m, "s", "addFlowIn");
    m.init();
    List<String> out = new ArrayList<>();
    record(m, s.getOut1(null), "1", out);
    record(m, s.getOut2(null), "2", out);
    m.runTo(10000);
    Model n = splitScene();
    ConveyorJoin j = join(n);
    twoFeeders(n, "j", "addIn1");
    n.init();
    record(n, j.getFlowOut(null), "out", out);
    n.runTo(10000);
    // The split hands A1 and B1 to outlets 1 and 2 in turn. The join passes both through in1.
    assertEquals(List.of("A1>1@5000", "B1>2@6760", "A1>out@2000", "B1>out@3000"), out);
  }

  @Test
  void joinMergesTheInfeedsOneBoxAtATimeInArrivalOrder() {
    Model m = splitScene();
    ConveyorJoin j = join(m);
    String[] in = {"belt.start", "sp.o1", "sp.o3"};
    for (int i = 0; i < 3; i++) {
      String src = "ABC".substring(i, i + 1);
      add(m, src, new ParametricSource2(), "modelName=box", "creationFrameName=" + in[i], "timeInterval=2000",
          "delayInterval=" + 100 * i, "minCreationDistance=100", "entityNamePrefix=" + src, "counterName=" + src);
      m.connect(src, "getOut", "j", "addIn" + (i + 1));
    }
    m.init();
    List<String> out = new ArrayList<>();
    record(m, j.getFlowOut(null), "out", out);
    m.runTo(6000);
    // A1 takes the merge at S1 (600); B1 and C1 wait at their sensors (800, 900) until the box
    // before has passed SOUT; A3, B3 and C3 (made at 2000 to 2200) queue likewise
    assertEquals(List.of("A1>out@2000", "B1>out@2680", "C1>out@3360", "A3>out@4140", "B3>out@4820",
        "C3>out@5500"), out);
  }
}
