// Stand-in for the simulation host: the robot commands. There is no inverse kinematics: a move to
// a location takes its time, then leaves the machine's TCP frame on the target.
package com.belmeza.heron.v5;

import com.belmeza.commands.Commands;
import com.belmeza.commands.Transform;
import com.belmeza.core.AWJointVariable;
import com.belmeza.kinematics.MotionData;
import com.belmeza.kinematics.SerialMachine;
import com.belmeza.units.IWConvertible;
import com.belmeza.units.WTimeUnit;

public class HeronKinematicsCommands extends HeronCommands {

  public HeronKinematicsCommands(Commands other) {
    super(other);
  }

  /** A move at speed (units per time unit); the acceleration is not simulated. */
  public void moveJointSmooth(AWJointVariable jv, double value, boolean synch, double speed, double acceleration,
      IWConvertible unit, WTimeUnit timeUnit) {
    moveTo(() -> jv, value, synch, d -> toMillis(d / speed, timeUnit));
  }

  public void moveJointSmooth(String jointId, double value, boolean synch, double speed, double acceleration,
      IWConvertible unit, WTimeUnit timeUnit) {
    moveTo(() -> getDriver().getJoint(jointId), value, synch, d -> toMillis(d / speed, timeUnit));
  }

  public void moveToLocation(SerialMachine machine, Transform target, boolean synch) {
  }

  public void moveToLocation(SerialMachine machine, Transform target, boolean synch, MotionData motion) {
  }

  public void moveToLocation(SerialMachine machine, Transform target, boolean synch, long duration) {
  }

  public void moveToLocationSpeed(SerialMachine machine, Transform target, double speed, double acceleration) {
  }

  public void moveToLocationLinearSpeed(SerialMachine machine, Transform target, double speed, double acceleration,
      double rotationSpeed, double rotationAcceleration, double jerkTime) {
  }
}
