// Stand-in for the simulation host: a text window shown next to scene objects; it keeps its text
// and the objects it is attached to.
package com.belmeza.simulation.commons;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.Module;

import java.util.ArrayList;
import java.util.List;

public class InfoWindow {
  private String text;
  private final List<Object> attached = new ArrayList<>();

  private InfoWindow() {
  }

  public static InfoWindow newInfoWindow(Module owner) {
    return new InfoWindow();
  }

  public void setText(String text) {
    this.text = text;
  }

  public void attach(AWRS rs, boolean follow) {
    attached.add(rs);
  }

  public void attach(WFrame frame, boolean follow) {
    attached.add(frame);
  }
}
