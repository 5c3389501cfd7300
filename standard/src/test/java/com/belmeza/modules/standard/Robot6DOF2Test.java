/*
 * Drives Robot6DOF2 and the gripper, screwdriver, vacuum and welding tool modules through a
 * hand-built scene, then checks TCP poses and joint values at chosen clock times. Each test builds
 * a Model with scene or by hand, sets parameters and connections, calls init, issues commands
 * through a skill and advances with runTo. Moves are checked one millisecond before and exactly at
 * their computed end, where the TCP is still on the start pose and then on the target. The static
 * helpers mat, at, assertAt and frame are also imported by RobotTargetTransformsTest.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.commands.CommandsDriver;
import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.joints.WRotationalJoint;
import com.belmeza.core.joints.WTranslationalJoint;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.kinematics.MotionData;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WAxis;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.units.WAngleUnit;
import com.belmeza.units.WTimeUnit;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class Robot6DOF2Test {

  /** Rows 0..2 of a matrix (rotation and translation), as worked out by hand. */
  static WHMatrix mat(double... v) {
    // Fills the top three rows in row-major order, so v[3], v[7] and v[11] are the translation;
    // row 3 is left as the new WHMatrix has it.
    WHMatrix m = new WHMatrix();
    m.m00 = v[0]; m.m01 = v[1]; m.m02 = v[2]; m.m03 = v[3];
    m.m10 = v[4]; m.m11 = v[5]; m.m12 = v[6]; m.m13 = v[7];
    m.m20 = v[8]; m.m21 = v[9]; m.m22 = v[10]; m.m23 = v[11];
    return m;
  }

  /**
   * Pure translation: identity rotation with x, y, z in the last column.
   */
  static WHMatrix at(double x, double y, double z) {
    return mat(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z);
  }

  /**
   * Compares only the twelve entries of rows 0..2 within 1e-6, so the bottom row of either matrix
   * is never checked.
   */
  static void assertAt(WHMatrix e, WHMatrix a) {
    assertArrayEquals(new double[] {e.m00, e.m01, e.m02, e.m03, e.m10, e.m11, e.m12, e.m13, e.m20, e.m21, e.m22, e.m23},
        new double[] {a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23}, 1e-6);
  }

  /**
   * Tests reach the frame as "<object>.<id>", e.g. "r.link6.tcp", and may also pass the returned
   * frame itself as a target.
   */
  static WFrame frame(AWRS on, String id, WHMatrix m) {
    WFrame f = new WFrame();
    f.setId(id);
    f.setTransform(m);
    on.addFrame(f);
    return f;
  }

  /**
   * Robot "rob" on model "r": links 1..6 turning about z, 100 mm apart, tcp 50 above link6 (at z
   * 650); object "tool" on link6 at the tcp, its "tcp" 100 further up and turned 90 degrees about y.
   */
  static Model scene(boolean viewer) {
    // Each rotational joint places its link 100 along z from the previous one, so link6 sits at z
    // 600 and its tcp frame at 650.
    Model m = new Model(viewer);
    AWRS base = new AWRS("r.base"), prev = base;
    for (int i = 1; i <= 6; i++) {
      AWRS link = new AWRS("r.link" + i);
      new WRotationalJoint(prev, link, at(0, 0, 100), new WAxis(new W3Vector(), new W3Vector(0, 0, 1)));
      prev = link;
    }
    frame(prev, "tcp", at(0, 0, 50));
    AWRS tool = new AWRS("tool");
    tool.setTransform(at(0, 0, 50));
    // The tool's tcp is Ry(90) with 100 along z relative to the tool, which itself coincides with
    // link6's tcp.
    frame(tool, "tcp", mat(0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, 100));
    prev.addChild(tool);
    // Adds the base's tree, which holds the six links and the tool, in one call.
    m.getDriver().addObjects(base.getTree());
    m.addModule("rob", new Robot6DOF2());
    // modelName "r" is the prefix shared by the robot's object names.
    m.setParameter("rob", "modelName", "r");
    return m;
  }

  static IRobotCommands robot(Model m) {
    // The robot module is passed as the skill's owner; the first test passes another module
    // instead so that commands join that module's schedule.
    return ((Robot6DOF2) m.getModule("rob")).createSkill(IRobotCommands.class, m.getModule("rob"));
  }

  static WHMatrix tcp(Model m, String id) {
    // Absolute pose of the frame at the current clock.
    return m.getDriver().getFrame(id).getCurrentAbsoluteTransform();
  }

  @Test
  void movesTakeTheirTimeThenLeaveTheTcpOnTheTarget() {
    Model m = scene(false);
    Module caller = m.addModule("caller", new RobotScrewdriver());
    m.init();
    IRobotCommands c = ((Robot6DOF2) m.getModule("rob")).createSkill(IRobotCommands.class, caller);
    // in the caller's block, one after the other: 800 ms, then 500 mm at 250 mm/s
    caller.getSchedule().startSerial();
    // Moves from z 650 down to 400 over 800 ms; the next move covers the 500 mm from (0,0,400) to
    // (300,0,0) at 250 mm/s, taking 2000 ms and ending at 2800.
    c.move(Transforms.matrix(0, 0, 400, 0, 0, 0), 800);
    c.move(Transforms.matrix(300, 0, 0, 0, 0, 0), 250.0);
    caller.getSchedule().end();
    // One millisecond before each end the TCP still reads the start pose, so the pose changes only
    // when the move completes.
    m.runTo(799);
    assertAt(at(0, 0, 650), tcp(m, "r.link6.tcp"));
    m.runTo(800);
    assertAt(at(0, 0, 400), tcp(m, "r.link6.tcp"));
    m.runTo(2799);
    assertAt(at(0, 0, 400), tcp(m, "r.link6.tcp"));
    m.runTo(2800);
    assertAt(at(300, 0, 0), tcp(m, "r.link6.tcp"));
    // the robot's own speeds: a quarter turn at pi rad/s takes 500 ms
    c.move(Transforms.matrix(300, 0, 0, 0, 0, 90));
    // The move starts at 2800, when it is issued, so the quarter turn ends at 3300 with Rz(90) at
    // (300,0,0).
    m.runTo(3299);
    assertAt(at(300, 0, 0), tcp(m, "r.link6.tcp"));
    m.runTo(3300);
    assertAt(mat(0, -1, 0, 300, 1, 0, 0, 0, 0, 0, 1, 0), tcp(m, "r.link6.tcp"));
    // linear: 100 mm at 100 mm/s outlasts the quarter turn back
    c.moveLinear(Transforms.matrix(300, 0, 100, 0, 0, 0), 100.0);
    m.runTo(4299);
    assertAt(mat(0, -1, 0, 300, 1, 0, 0, 0, 0, 0, 1, 0), tcp(m, "r.link6.tcp"));
    m.runTo(4300);
    assertAt(at(300, 0, 100), tcp(m, "r.link6.tcp"));
    // motion data: its duration, and the caller's block goes on at the end of the move
    MotionData md = new MotionData();
    // The 300 ms from the motion data sets the move's length, so the move issued at 4300 ends at
    // 4600.
    md.duration = 300;
    long[] next = {-1};
    caller.getSchedule().startSerial();
    c.move(Transforms.matrix(0, 0, 500, 0, 0, 0), false, md);
    // Queued after the move in the same serial block, this call runs at the move's end and records
    // 4600.
    caller.getSchedule().callFunction(() -> next[0] = m.getClock());
    caller.getSchedule().end();
    m.runTo(4599);
    assertAt(at(300, 0, 100), tcp(m, "r.link6.tcp"));
    m.runTo(4600);
    assertEquals(4600, next[0]);
    assertAt(at(0, 0, 500), tcp(m, "r.link6.tcp"));
  }

  @Test
  void aToolOrAnotherFrameIsTheTcpThatReachesTheTarget() {
    // flange = target * inv(toolTcp) * flange = T(500,0,300) * T(100,0,0) * Ry(-90)
    WHMatrix flange = mat(0, 0, -1, 600, 0, 1, 0, 0, 1, 0, 0, 300);
    // Each tool module, given tool.tcp and connected from getControl to the robot's addTool, makes
    // the robot put the tool's tcp on the target, which leaves the flange at the pose computed
    // above.
    for (Module tool : List.of(new RobotGripper(), new RobotScrewdriver(), new RobotVacuumGripper(), new RobotWeldingGun())) {
      Model m = scene(false);
      m.addModule("t", tool);
      m.setParameter("t", "tcpFrameId", "tool.tcp");
      m.connect("t", "getControl", "rob", "addTool");
      m.init();
      robot(m).move(Transforms.matrix(500, 0, 300, 0, 0, 0));
      m.runTo(1000);
      assertAt(at(500, 0, 300), tcp(m, "tool.tcp"));
      assertAt(flange, tcp(m, "r.link6.tcp"));
    }
    Model m = scene(false);
    m.init();
    // Passing the tool's frame as an extra argument gives the same flange pose without any tool
    // module.
    robot(m).move(Transforms.matrix(500, 0, 300, 0, 0, 0), m.getDriver().getFrame("tool.tcp"));
    m.runTo(1000);
    assertAt(flange, tcp(m, "r.link6.tcp"));
    // a tool TCP that is not in the scene gives the identity as target
    m = scene(false);
    m.addModule("t", new RobotWeldingGun());
    m.setParameter("t", "tcpFrameId", "tool.nope");
    m.connect("t", "getControl", "rob", "addTool");
    m.init();
    // A 10 ms move so the result is read at clock 10; the flange ends at the origin.
    robot(m).move(Transforms.matrix(500, 0, 300, 0, 0, 0), 10);
    m.runTo(10);
    assertAt(at(0, 0, 0), tcp(m, "r.link6.tcp"));
  }

  @Test
  void homeMovesAllAxesTogetherAndMoveDirectOneAxis() {
    Model m = scene(false);
    m.init();
    CommandsDriver d = m.getDriver();
    for (int i = 1; i <= 6; i++) {
      // Home values 0.1 to 0.6 rad for axes 1 to 6.
      d.getJoint("r.link" + i + ".R").home = 0.1 * i;
    }
    IRobotCommands c = robot(m);
    c.home();
    // At 300 ms link3 is already at its 0.3 home while link6 is halfway to 0.6; by 600 ms link6 is
    // home too.
    m.runTo(300);
    assertEquals(0.3, d.getJoint("r.link3.R").getValue(), 1e-9);
    assertEquals(0.3, d.getJoint("r.link6.R").getValue(), 1e-9);
    m.runTo(600);
    assertEquals(0.6, d.getJoint("r.link6.R").getValue(), 1e-9);
    assertEquals(0.1, d.getJoint("r.link1.R").getValue(), 1e-9);
    // axis 2 (1-based) from 0.2 to 1.0 at 0.5 rad/s: 1.6 s
    c.moveDirect(2, 1.0, 0.5, 1, WAngleUnit.rad, WTimeUnit.s);
    // The move starts at 600 and ends at 2200; at 1400, 800 ms in, axis 2 has gone from 0.2 to
    // 0.6, while the other axes keep their home values.
    m.runTo(1400);
    assertEquals(0.6, d.getJoint("r.link2.R").getValue(), 1e-9);
    m.runTo(2200);
    assertEquals(1.0, d.getJoint("r.link2.R").getValue(), 1e-9);
    assertEquals(0.3, d.getJoint("r.link3.R").getValue(), 1e-9);
    // Axis numbers 0 and 7 fall outside 1..6 and throw ArrayIndexOutOfBoundsException.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> c.moveDirect(0, 1, 1, 1, WAngleUnit.rad, WTimeUnit.s));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> c.moveDirect(7, 1, 1, 1, WAngleUnit.rad, WTimeUnit.s));
  }

  @Test
  void pickCarriesAnObjectUntilReleaseAndTheTcpShowsOnlyWithAViewer() {
    // Built with a viewer, so that showTcp can show the frame; the headless model at the end
    // checks the opposite.
    Model m = scene(true);
    m.init();
    AWRS box = new AWRS("box");
    // 50 above the tcp at z 650, an offset the held box keeps while carried.
    box.setTransform(at(0, 0, 700));
    m.getDriver().addObjects(List.of(box));
    IRobotCommands c = robot(m);
    // release is called before anything is picked; pick then attaches the box.
    c.release();
    c.pick(box);
    // Moving the tcp to (100,0,650) carries the box to (100,0,700).
    c.move(Transforms.matrix(100, 0, 650, 0, 0, 0), 100);
    m.runTo(100);
    WHMatrix abs = new WHMatrix();
    box.getAbsoluteTransform(abs);
    assertAt(at(100, 0, 700), abs);
    // The box hangs from link6 through one object in between, not directly.
    assertSame(m.getDriver().getObject("r.link6"), box.getParent().getParent());
    // After release the box stays at (100,0,700) while the robot moves back, and it has no parent.
    c.release();
    c.move(Transforms.matrix(0, 0, 650, 0, 0, 0), 100);
    c.showTcp();
    m.runTo(200);
    box.getAbsoluteTransform(abs);
    assertAt(at(100, 0, 700), abs);
    assertNull(box.getParent());
    assertTrue(m.getDriver().isFrameShown("r.link6.tcp"));
    c.hideTcp();
    m.runTo(300);
    assertFalse(m.getDriver().isFrameShown("r.link6.tcp"));
    Model headless = scene(false);
    headless.init();
    robot(headless).showTcp();
    headless.runTo(100);
    assertFalse(headless.getDriver().isFrameShown("r.link6.tcp"));
  }

  @Test
  void gripperMovesBothFingersByHalfTheDifferenceTogether() {
    Model m = new Model();
    AWRS g = new AWRS("g"), left = new AWRS("g.left"), right = new AWRS("g.right");
    // The fingers slide along +x and -x, so equal joint values move them symmetrically.
    new WTranslationalJoint(g, left, new WHMatrix(), new WAxis(new W3Vector(), new W3Vector(1, 0, 0)));
    new WTranslationalJoint(g, right, new WHMatrix(), new WAxis(new W3Vector(), new W3Vector(-1, 0, 0)));
    frame(g, "tcp", at(0, 0, 80));
    m.getDriver().addObjects(g.getTree());
    RobotGripper gripper = m.addModule("grip", new RobotGripper());
    // With zero at 100, moveGripTo(60, 500) moves each finger by half the difference, (100 - 60) /
    // 2 = 20, over 500 ms.
    for (String[] p : new String[][] {{"tcpFrameId", "g.tcp"}, {"leftJoint", "g.left.T"}, {"rightJoint", "g.right.T"}, {"zero", "100"}}) {
      m.setParameter("grip", p[0], p[1]);
    }
    m.init();
    // getTcp returns the tcpFrameId parameter as given.
    assertEquals("g.tcp", gripper.createSkill(IRobotTool.class, gripper).getTcp());
    gripper.createSkill(IGripper.class, gripper).moveGripTo(60, 500);
    m.runTo(200);
    // At 200 of 500 ms each joint is at 20 * 200 / 500 = 8, a linear profile.
    assertEquals(8, m.getDriver().getJoint("g.left.T").getValue(), 1e-9);
    assertEquals(8, m.getDriver().getJoint("g.right.T").getValue(), 1e-9);
    m.runTo(500);
    assertEquals(20, m.getDriver().getJoint("g.left.T").getValue(), 1e-9);
    assertEquals(20, m.getDriver().getJoint("g.right.T").getValue(), 1e-9);
  }

  /**
   * Created by the robot module from logicClassName; the constructor stores the instance in last
   * so the test can reach it, and calls records each hook with the clock.
   */
  public static class Logic extends ProgrammableLogics {
    static Logic last;
    final List<String> calls = new ArrayList<>();
    /**
     * Filled at init: rob_control with the robot's own endpoint and t with the endpoint of module
     * "t", which is connected to addIn.
     */
    public ControlEndpoint rob_control;
    public ControlEndpoint t;

    public Logic() {
      last = this;
    }

    @Override
    public void onInit() {
      calls.add("init@" + model.getClock());
    }

    @Override
    public void onStart() {
      calls.add("start@" + model.getClock());
      // A 100 ms move started from onStart, which the test checks at clock 100.
      useEndpointSkill(IRobotCommands.class, rob_control).move(Transforms.matrix(0, 0, 300, 0, 0, 0), 100);
    }
  }

  @Test
  void logicsGetTheEndpointsAndMachineAndStartOnTheTimeline() {
    Model m = scene(false);
    m.addModule("t", new RobotScrewdriver());
    m.connect("t", "getControl", "rob", "addIn");
    // The robot instantiates this class by name during init.
    m.setParameter("rob", "logicClassName", Logic.class.getName());
    m.init();
    Logic l = Logic.last;
    // onInit runs during init at clock 0; onStart runs only once the model is advanced, also at
    // clock 0.
    assertEquals(List.of("init@0"), l.calls);
    assertSame(m.getModule("rob"), l.rob_control.getOwner());
    assertSame(m.getModule("t"), l.t.getOwner());
    // Machine tcp 0 is link6's tcp frame.
    assertSame(m.getDriver().getFrame("r.link6.tcp"), l.getMachine().getTcp(0).tcpFrame);
    m.runTo(100);
    assertEquals(List.of("init@0", "start@0"), l.calls);
    assertAt(at(0, 0, 300), tcp(m, "r.link6.tcp"));
  }
}
