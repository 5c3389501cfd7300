// Stand-in for the simulation host: the viewer's view, which keeps its input listeners and hands
// them clicks.
package com.belmeza.viewer;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public class WView {
  private final List<AWInputListener> listeners = new ArrayList<>();

  public void addInputListener(int index, AWInputListener listener) {
    listeners.add(Math.max(0, Math.min(index, listeners.size())), listener);
  }

  /** A click at p: each enabled listener in turn, until one takes it. */
  public void click(Point p) {
    MouseEvent me = new MouseEvent(new Component() {}, MouseEvent.MOUSE_CLICKED, 0, 0, p.x, p.y, 1, false);
    for (AWInputListener l : new ArrayList<>(listeners)) {
      if (l.isEnabled() && l.mouseClicked(me)) {
        return;
      }
    }
  }
}
