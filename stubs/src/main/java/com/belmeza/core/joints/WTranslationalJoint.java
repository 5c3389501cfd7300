// Stand-in for the simulation host: a joint that slides its child along an axis.
package com.belmeza.core.joints;

import com.belmeza.core.AWJoint;
import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WAxis;
import com.belmeza.matrix.WHMatrix;

public class WTranslationalJoint extends AWJoint {
  private final WAxis axis;

  public WTranslationalJoint(AWRS parent, AWRS child, WHMatrix base, WAxis axis) {
    super(parent, child, base);
    this.axis = axis;
    variables = new AWJointVariable[] {new AWJointVariable(this, WJointVariableType.TRANSLATIONAL) {}};
  }

  @Override
  protected WHMatrix motion() {
    W3Vector d = axis.direction;
    double k = variables[0].getValue() / d.getNorm();
    WHMatrix m = new WHMatrix();
    m.setTranslation(d.x * k, d.y * k, d.z * k);
    return m;
  }

  @Override
  protected AWJoint copy(AWRS parent, AWRS child) {
    WTranslationalJoint j = new WTranslationalJoint(parent, child, getTransform(), axis);
    j.variables[0].setValue(variables[0].getValue());
    return j;
  }
}
