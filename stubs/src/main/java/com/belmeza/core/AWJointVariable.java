// Stand-in for the simulation host: the value of a joint (mm or radians), with its listeners.
package com.belmeza.core;

import com.belmeza.core.joints.WJointVariableType;

import java.util.ArrayList;
import java.util.List;

public abstract class AWJointVariable {
  public double home;
  public double speedLimit = 1;
  public double accelerationLimit = 1;
  private final AWJoint joint;
  private final WJointVariableType type;
  private double value;
  private final List<IWJointVariableListener> listeners = new ArrayList<>();

  protected AWJointVariable(AWJoint joint, WJointVariableType type) {
    this.joint = joint;
    this.type = type;
  }

  /** The id the driver finds it by: the child's id, then ".R" (rotational) or ".T". */
  public String getId() {
    return joint.child.getId() + (type == WJointVariableType.ROTATIONAL ? ".R" : ".T");
  }

  public AWJoint getJoint() {
    return joint;
  }

  public WJointVariableType getType() {
    return type;
  }

  public double getValue() {
    return value;
  }

  public void setValue(double v) {
    boolean changed = v != value;
    value = v;
    if (changed) {
      joint.child.fireTransformChanged();
      for (IWJointVariableListener l : new ArrayList<>(listeners)) {
        l.valueChanged(this);
      }
    }
  }

  public void addJointVariableListener(IWJointVariableListener l) {
    listeners.add(l);
  }
}
