// Stand-in for the simulation host: the current location of a frame, given or found by id.
package com.belmeza.commands;

import com.belmeza.core.WFrame;
import com.belmeza.matrix.WHMatrix;

public class FrameTransform implements Transform {
  private final WFrame frame;
  private final String frameId;

  public FrameTransform(WFrame frame) {
    this.frame = frame;
    this.frameId = null;
  }

  public FrameTransform(String frameId) {
    this.frame = null;
    this.frameId = frameId;
  }

  @Override
  public WHMatrix getUpdatedMatrix(CommandsDriver driver) {
    WFrame f = frame != null ? frame : driver.getFrame(frameId);
    return f.getCurrentAbsoluteTransform();
  }
}
