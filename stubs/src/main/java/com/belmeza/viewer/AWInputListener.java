// Stand-in for the simulation host: base of the viewer's mouse listeners (ignore clicks by default).
package com.belmeza.viewer;

import java.awt.event.MouseEvent;

public abstract class AWInputListener {
  private boolean enabled;

  public boolean mouseClicked(MouseEvent me) {
    return false;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
