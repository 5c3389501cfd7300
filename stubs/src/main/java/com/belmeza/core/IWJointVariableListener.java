// Stand-in for the simulation host: told when a joint variable changes value.
package com.belmeza.core;

@FunctionalInterface
public interface IWJointVariableListener {
  void valueChanged(AWJointVariable variable);
}
