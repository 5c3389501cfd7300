// Stand-in for the simulation host: the kind of a joint variable.
package com.belmeza.core.joints;

public enum WJointVariableType {
  ROTATIONAL, TRANSLATIONAL
}
