/*
 * Computes target poses from a conveyor box's current absolute transform and measures the box's
 * extent along each local axis. Each pose uses an offset built in a fresh matrix and combines it
 * with the box transform through preMultiply, so the offset follows the box's own orientation.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.MatrixTransform;
import com.belmeza.commands.Transform;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;

public class BoxUtils {

  public static Transform targetTop(ConveyorBox box) {
    WHMatrix h = box.cF.getCurrentAbsoluteTransform();
    WHMatrix t = new WHMatrix();
    // The offset is the top face height from the local bounds, so the target sits on top of the
    // box at its local origin in x and y.
    t.setTranslation(0, 0, box.getLocalBounds().zmax);
    t.preMultiply(h);
    return new MatrixTransform(t);
  }

  public static Transform targetOffset(ConveyorBox box, double offsetX, double offsetY, double offsetZ, double rX, double rY, double rZ) {
    WHMatrix h = box.cF.getCurrentAbsoluteTransform();
    WHMatrix t = new WHMatrix();
    t.setTranslation(offsetX, offsetY, offsetZ);
    // Angles are taken in degrees and converted, so 90 becomes about 1.5708 radians.
    t.setYPRAngles(Math.toRadians(rX), Math.toRadians(rY), Math.toRadians(rZ));
    t.preMultiply(h);
    return new MatrixTransform(t);
  }

  public static double xSize(ConveyorBox box) {
    // The absolute difference gives a positive width whatever the sign of the bounds: xmin -50 and
    // xmax 50 give 100.
    return Math.abs(box.getLocalBounds().xmax - box.getLocalBounds().xmin);
  }
  
  public static double ySize(ConveyorBox box) {
    return Math.abs(box.getLocalBounds().ymax - box.getLocalBounds().ymin);
  }
  
  public static double zSize(ConveyorBox box) {
    return Math.abs(box.getLocalBounds().zmax - box.getLocalBounds().zmin);
  }
}
