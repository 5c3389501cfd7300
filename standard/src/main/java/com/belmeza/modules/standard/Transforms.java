/*
 * Static helpers that build command transforms: by frame name, as a frame with a translation and
 * rotation offset, or as a plain matrix. Each rotation is given in degrees and converted to
 * radians first.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.FrameTransform;
import com.belmeza.commands.MatrixTransform;
import com.belmeza.commands.Transform;
import com.belmeza.core.WFrame;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

public class Transforms
{
  public static FrameTransform frame(String f)
  {
    return new FrameTransform(f);
  }
  
  /**
   * The two frameOffset overloads differ only in naming the frame by id or passing the frame
   * itself.
   */
  public static Transform frameOffset(String frameId, double offsetX, double offsetY, double offsetZ, double rX, double rY, double rZ)
  {
    W3Vector t=new W3Vector(offsetX, offsetY, offsetZ);
    W3Vector r=new W3Vector(Math.toRadians(rX), Math.toRadians(rY), Math.toRadians(rZ));
    FrameOffsetTransform fot=new FrameOffsetTransform(frameId, t, r);
    return fot;
  }
  
  public static Transform frameOffset(WFrame frame, double offsetX, double offsetY, double offsetZ, double rX, double rY, double rZ)
  {
    W3Vector t=new W3Vector(offsetX, offsetY, offsetZ);
    W3Vector r=new W3Vector(Math.toRadians(rX), Math.toRadians(rY), Math.toRadians(rZ));
    FrameOffsetTransform fot=new FrameOffsetTransform(frame, t, r);
    return fot;
  }
  
  public static MatrixTransform matrix(double tx, double ty, double tz, double rx, double ry, double rz)
  {
    WHMatrix h=new WHMatrix();
    // The angles go to setYPRAngles in the order given; for example, matrix(0,0,0,90,0,0) passes
    // pi/2 as the first angle and zero for the others.
    h.setYPRAngles(Math.toRadians(rx), Math.toRadians(ry), Math.toRadians(rz));
    h.setTranslation(tx, ty, tz);
    return new MatrixTransform(h);
  }
}
