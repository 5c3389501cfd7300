// Stand-in for the simulation host: a sensor volume, its target bodies and its listeners. check()
// tests each target box against the sensor box and tells the listeners of each overlap that
// starts (collisionEntered) or ends (collisionExited); targets taken off the list are forgotten.
package com.belmeza.collision;

import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.collision.geometries.AWVolumetric;
import com.belmeza.collision.geometries.WBox;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WSensorGroup {
  private final AWVolumetric sensor;
  private final List<WTargetBody> targets = new ArrayList<>();
  private final List<IWSensorListener> listeners = new ArrayList<>();
  private Set<AWGeometry> touching = new LinkedHashSet<>();

  public WSensorGroup(AWVolumetric sensor) {
    this.sensor = sensor;
  }

  /** The overlaps found at the next check are all told as started, so a new listener hears of them. */
  public void addCollisionListener(IWSensorListener l) {
    listeners.add(l);
    touching = new LinkedHashSet<>();
  }

  public void removeCollisionListener(IWSensorListener l) {
    listeners.remove(l);
  }

  public List<WTargetBody> getTargetList() {
    return targets;
  }

  public void check() {
    Set<AWGeometry> listed = new LinkedHashSet<>();
    Set<AWGeometry> now = new LinkedHashSet<>();
    for (WTargetBody tb : targets) {
      AWGeometry g = tb.getStructure().getGeometry();
      listed.add(g);
      if (((WBox) sensor).overlaps((WBox) g)) {
        now.add(g);
      }
    }
    for (AWGeometry g : now) {
      if (!touching.contains(g)) {
        new ArrayList<>(listeners).forEach(l -> l.collisionEntered(sensor, g));
      }
    }
    for (AWGeometry g : touching) {
      if (listed.contains(g) && !now.contains(g)) {
        new ArrayList<>(listeners).forEach(l -> l.collisionExited(sensor, g));
      }
    }
    touching = now;
  }
}
