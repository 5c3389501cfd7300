// Stand-in for the simulation host: a sensor volume, its target bodies and its listeners.
// The overlap test in check() is filled in later.
package com.belmeza.collision;

import com.belmeza.collision.geometries.AWVolumetric;

import java.util.ArrayList;
import java.util.List;

public class WSensorGroup {
  private final AWVolumetric sensor;
  private final List<WTargetBody> targets = new ArrayList<>();
  private final List<IWSensorListener> listeners = new ArrayList<>();

  public WSensorGroup(AWVolumetric sensor) {
    this.sensor = sensor;
  }

  public void addCollisionListener(IWSensorListener l) {
    listeners.add(l);
  }

  public void removeCollisionListener(IWSensorListener l) {
    listeners.remove(l);
  }

  public List<WTargetBody> getTargetList() {
    return targets;
  }

  public void check() {
  }
}
