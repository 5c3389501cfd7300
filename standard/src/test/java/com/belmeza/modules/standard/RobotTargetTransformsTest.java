/*
 * Checks robot targets built by Transforms and BoxUtils against matrices worked out by hand, using
 * the mat, at, frame and assertAt helpers of Robot6DOF2Test. Each target is resolved with
 * getUpdatedMatrix against the model's driver, so frame and box targets follow the object's pose
 * held there.
 */
package com.belmeza.modules.standard;

import static com.belmeza.modules.standard.Robot6DOF2Test.assertAt;
import static com.belmeza.modules.standard.Robot6DOF2Test.at;
import static com.belmeza.modules.standard.Robot6DOF2Test.frame;
import static com.belmeza.modules.standard.Robot6DOF2Test.mat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.commands.CommandsDriver;
import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.heron.v5.Model;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Robot targets checked against matrices worked out by hand (Ry(90) = [0 0 1; 0 1 0; -1 0 0]). */
class RobotTargetTransformsTest {

  /**
   * An empty Model's driver is enough here, since a plain matrix target depends on no object.
   */
  @Test
  void matrixTurnsAboutXThenZInDegrees() {
    // Rz(90) * Rx(90) = [0 0 1; 1 0 0; 0 1 0]; Rx(90) * Rz(90) would be [0 -1 0; 0 0 -1; 1 0 0]
    assertAt(mat(0, 0, 1, 10, 1, 0, 0, 20, 0, 1, 0, 30),
        Transforms.matrix(10, 20, 30, 90, 0, 90).getUpdatedMatrix(new Model().getDriver()));
  }

  @Test
  void frameOffsetAndBoxTargetsAreGivenInTheFrameOrBox() {
    Model m = new Model();
    CommandsDriver d = m.getDriver();
    // object at T(200,100,0) * Ry(90), a 40 x 20 x 30 box standing on its frame "ROOT"
    AWRS o = new AWRS("o");
    o.setTransform(mat(0, 0, 1, 200, 0, 1, 0, 100, -1, 0, 0, 0));
    // The sizes checked below are 40 x 20 x 30: twice the first two WBox arguments and the third
    // as given.
    o.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(20, 10, 30), null)));
    WFrame root = frame(o, "ROOT", at(0, 0, 0));
    d.addObjects(List.of(o));
    // T(200,100,0) Ry(90) * T(10,0,5) Rz(90) = T(205,100,-10) [0 0 1; 1 0 0; 0 1 0]
    WHMatrix offset = mat(0, 0, 1, 205, 1, 0, 0, 100, 0, 1, 0, -10);
    assertAt(offset, Transforms.frameOffset("o.ROOT", 10, 0, 5, 0, 0, 90).getUpdatedMatrix(d));
    // Naming the frame by path or passing the WFrame gives the same result, and so does the box
    // target offset from the same root.
    assertAt(offset, Transforms.frameOffset(root, 10, 0, 5, 0, 0, 90).getUpdatedMatrix(d));
    // The ConveyorBox takes o as its object and ROOT as its frame, which the box targets and sizes
    // below use.
    ConveyorBox box = new ConveyorBox(o, m, root);
    assertAt(offset, BoxUtils.targetOffset(box, 10, 0, 5, 0, 0, 90).getUpdatedMatrix(d));
    // the top face, 30 along the box's own z: T(230,100,0) Ry(90)
    assertAt(mat(0, 0, 1, 230, 0, 1, 0, 100, -1, 0, 0, 0), BoxUtils.targetTop(box).getUpdatedMatrix(d));
    assertEquals(40, BoxUtils.xSize(box), 1e-9);
    assertEquals(20, BoxUtils.ySize(box), 1e-9);
    assertEquals(30, BoxUtils.zSize(box), 1e-9);
  }
}
