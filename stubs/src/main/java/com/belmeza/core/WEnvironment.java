// Stand-in for the simulation host: the objects of the scene (every node of every tree).
package com.belmeza.core;

import java.util.ArrayList;
import java.util.List;

public class WEnvironment {
  private final List<AWRS> objects = new ArrayList<>();
  private final List<IWEnvironmentListener> listeners = new ArrayList<>();

  public AWRS[] getObjects() {
    return objects.toArray(new AWRS[0]);
  }

  public void addEnvironmentListener(IWEnvironmentListener l) {
    listeners.add(l);
  }

  public void add(AWRS rs) {
    if (!objects.contains(rs)) {
      objects.add(rs);
      rs.environment = this;
      for (IWEnvironmentListener l : new ArrayList<>(listeners)) {
        l.referenceSystemAdded(rs);
      }
    }
  }

  /** Removes the object and tells its own listeners. */
  public void remove(AWRS rs) {
    if (objects.remove(rs)) {
      rs.environment = null;
      rs.fireRemoved();
    }
  }

  void fireJointCreated(AWJoint j) {
    for (IWEnvironmentListener l : new ArrayList<>(listeners)) {
      l.jointCreated(j);
    }
  }
}
