// Stand-in for the simulation host: the base of a robot module, with its kinematic settings. init
// finds the machine from the axis, base and TCP frame ids (set by the subclass before init).
package com.belmeza.heron.v5;

import com.belmeza.commands.CommandsDriver;
import com.belmeza.core.WFrame;
import com.belmeza.kinematics.SerialMachine;

public abstract class AbstractSerialIKModule extends Module {
  protected String[] axisIds;
  protected String baseId;
  protected String tcpFrameId;
  protected SerialMachine machine;
  protected double jerkTime = 50;
  protected double rotationSpeed = Math.PI;
  protected double rotationAcceleration = 4 * Math.PI;
  protected double rotationTolerance;
  protected double translationSpeed = 1000;
  protected double translationAcceleration = 4000;
  protected double translationTolerance;

  @Override
  protected void init() {
    CommandsDriver d = getDriver();
    for (String axis : axisIds) {
      if (d.getJoint(axis) == null) {
        throw new IllegalStateException("No axis " + axis);
      }
    }
    WFrame tcp = d.getFrame(tcpFrameId);
    if (d.getObject(baseId) == null || tcp == null) {
      throw new IllegalStateException("No base " + baseId + " or TCP frame " + tcpFrameId);
    }
    machine = new SerialMachine(tcp, translationSpeed, rotationSpeed);
  }
}
