// Stand-in for the simulation host: keeps the frames the viewer is asked to show.
package com.belmeza.viewer;

import com.belmeza.core.WFrame;

import java.util.ArrayList;
import java.util.List;

public class FrameManager {
  private final List<WFrame> shown = new ArrayList<>();

  public void showFrame(WFrame frame) {
    shown.add(frame);
  }
}
