// Stand-in for the simulation host: a text window shown next to scene objects; it keeps its text
// and the objects it is attached to; the last window a module opened can be looked up.
package com.belmeza.simulation.commons;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoWindow {
  private static final Map<Module, InfoWindow> LAST = new HashMap<>();
  private String text;
  private final List<Object> attached = new ArrayList<>();

  private InfoWindow() {
  }

  public static InfoWindow newInfoWindow(Module owner) {
    InfoWindow w = new InfoWindow();
    LAST.put(owner, w);
    return w;
  }

  public static InfoWindow of(Module owner) {
    return LAST.get(owner);
  }

  public String getText() {
    return text;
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
