// Stand-in for the simulation host: a joint that turns its child about an axis (radians).
package com.belmeza.core.joints;

import com.belmeza.core.AWJoint;
import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WAxis;
import com.belmeza.matrix.WHMatrix;

public class WRotationalJoint extends AWJoint {
  private final WAxis axis;

  public WRotationalJoint(AWRS parent, AWRS child, WHMatrix base, WAxis axis) {
    super(parent, child, base);
    this.axis = axis;
    variables = new AWJointVariable[] {new AWJointVariable(this, WJointVariableType.ROTATIONAL) {}};
  }

  @Override
  protected WHMatrix motion() {
    W3Vector d = axis.direction, o = axis.origin;
    double n = d.getNorm(), x = d.x / n, y = d.y / n, z = d.z / n;
    double a = variables[0].getValue(), c = Math.cos(a), s = Math.sin(a), t = 1 - c;
    WHMatrix r = new WHMatrix();
    r.m00 = t * x * x + c; r.m01 = t * x * y - s * z; r.m02 = t * x * z + s * y;
    r.m10 = t * x * y + s * z; r.m11 = t * y * y + c; r.m12 = t * y * z - s * x;
    r.m20 = t * x * z - s * y; r.m21 = t * y * z + s * x; r.m22 = t * z * z + c;
    WHMatrix to = new WHMatrix(), back = new WHMatrix();
    to.setTranslation(o);
    back.setTranslation(-o.x, -o.y, -o.z);
    r.preMultiply(to);
    r.postMultiply(back);
    return r;
  }

  @Override
  protected AWJoint copy(AWRS parent, AWRS child) {
    WRotationalJoint j = new WRotationalJoint(parent, child, getTransform(), axis);
    j.variables[0].setValue(variables[0].getValue());
    return j;
  }
}
