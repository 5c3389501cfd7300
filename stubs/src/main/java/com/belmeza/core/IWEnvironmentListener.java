// Stand-in for the simulation host: told of objects and joints added to the environment.
package com.belmeza.core;

public interface IWEnvironmentListener {
  void environmentCleared(WEnvironment env);

  void jointCreated(AWJoint joint);

  void referenceSystemAdded(AWRS rs);
}
