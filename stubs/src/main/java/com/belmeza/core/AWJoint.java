// Stand-in for the simulation host: the link between a parent object and a child object. The
// child sits at parent * getTransform() * motion of the joint variables * child's own transform.
package com.belmeza.core;

import com.belmeza.matrix.WHMatrix;

public abstract class AWJoint {
  final AWRS parent;
  final AWRS child;
  private final WHMatrix base;
  protected AWJointVariable[] variables = new AWJointVariable[0];

  protected AWJoint(AWRS parent, AWRS child, WHMatrix base) {
    this.parent = parent;
    this.child = child;
    this.base = new WHMatrix(base);
    if (child.parentJoint != null) {
      child.parentJoint.destroy();
    }
    child.parentJoint = this;
    parent.childJoints.add(this);
    if (parent.environment != null) {
      parent.environment.fireJointCreated(this);
    }
  }

  /** The motion the joint variables give; none for a fixed joint. */
  protected WHMatrix motion() {
    return new WHMatrix();
  }

  /** A joint of the same kind between the copies, for AWRS.cloneTree. */
  protected AWJoint copy(AWRS parent, AWRS child) {
    return new AWJoint(parent, child, base) {};
  }

  public AWRS getParent() {
    return parent;
  }

  public AWRS getChild() {
    return child;
  }

  public WHMatrix getTransform() {
    return new WHMatrix(base);
  }

  public AWJointVariable[] getJointVariables() {
    return variables;
  }

  /** Unlinks the child from the parent; the child keeps its own transform. */
  public void destroy() {
    parent.childJoints.remove(this);
    if (child.parentJoint == this) {
      child.parentJoint = null;
    }
  }
}
