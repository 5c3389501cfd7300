// Stand-in for the simulation host: the base of a robot module, with its kinematic settings.
package com.belmeza.heron.v5;

import com.belmeza.kinematics.SerialMachine;

public abstract class AbstractSerialIKModule extends Module {
  protected String[] axisIds;
  protected String baseId;
  protected String tcpFrameId;
  protected SerialMachine machine;
  protected double jerkTime;
  protected double rotationSpeed;
  protected double rotationAcceleration;
  protected double rotationTolerance;
  protected double translationSpeed;
  protected double translationAcceleration;
  protected double translationTolerance;

  @Override
  protected void init() {
  }
}
