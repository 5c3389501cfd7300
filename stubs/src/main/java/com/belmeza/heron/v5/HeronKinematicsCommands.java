// Stand-in for the simulation host: the robot commands. There is no inverse kinematics: a move to
// a location reads its target when reached, takes its time (a duration, or the distance and the
// turn at the given speeds), then places the machine's last link so that its TCP frame sits on
// the target.
package com.belmeza.heron.v5;

import com.belmeza.commands.Commands;
import com.belmeza.commands.Transform;
import com.belmeza.core.AWJointVariable;
import com.belmeza.core.WFrame;
import com.belmeza.kinematics.MotionData;
import com.belmeza.kinematics.SerialMachine;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.units.IWConvertible;
import com.belmeza.units.WTimeUnit;

import java.util.function.ToLongBiFunction;

public class HeronKinematicsCommands extends HeronCommands {

  public HeronKinematicsCommands(Commands other) {
    super(other);
  }

  /** A move at speed (units per time unit); the acceleration is not simulated. */
  public void moveJointSmooth(AWJointVariable jv, double value, boolean synch, double speed, double acceleration,
      IWConvertible unit, WTimeUnit timeUnit) {
    moveTo(() -> jv, value, d -> toMillis(d / speed, timeUnit));
  }

  public void moveJointSmooth(String jointId, double value, boolean synch, double speed, double acceleration,
      IWConvertible unit, WTimeUnit timeUnit) {
    moveTo(() -> getDriver().getJoint(jointId), value, d -> toMillis(d / speed, timeUnit));
  }

  /** At the machine's speeds. */
  public void moveToLocation(SerialMachine machine, Transform target, boolean synch) {
    place(machine, target, atSpeeds(machine.translationSpeed, machine.rotationSpeed));
  }

  /** Over the motion data's duration. */
  public void moveToLocation(SerialMachine machine, Transform target, boolean synch, MotionData motion) {
    place(machine, target, (from, to) -> motion.duration);
  }

  public void moveToLocation(SerialMachine machine, Transform target, boolean synch, long duration) {
    place(machine, target, (from, to) -> duration);
  }

  /** At speed (mm/s) and the machine's rotation speed; the acceleration is not simulated. */
  public void moveToLocationSpeed(SerialMachine machine, Transform target, double speed, double acceleration) {
    place(machine, target, atSpeeds(speed, machine.rotationSpeed));
  }

  /** At speed (mm/s) and rotationSpeed (rad/s); accelerations and jerk time are not simulated. */
  public void moveToLocationLinearSpeed(SerialMachine machine, Transform target, double speed, double acceleration,
      double rotationSpeed, double rotationAcceleration, double jerkTime) {
    place(machine, target, atSpeeds(speed, rotationSpeed));
  }

  /**
   * Reads the target when the command is reached; after the time that time gives (ms, from the TCP's
   * location to the target) places the TCP's link on it; the block goes on at the end of the move.
   * The synch flag tunes the host's motion profile; the stand-in does not simulate it.
   */
  private void place(SerialMachine machine, Transform target, ToLongBiFunction<WHMatrix, WHMatrix> time) {
    add((tl, alive, done) -> {
      WFrame tcp = machine.getTcp(0).tcpFrame;
      WHMatrix to = target.getUpdatedMatrix(getDriver());
      tl.at(tl.getClock() + time.applyAsLong(tcp.getCurrentAbsoluteTransform(), to), () -> {
        if (alive.getAsBoolean()) {
          getDriver().setObjectLocation(tcp.getContainer(), to, tcp);
          done.run();
        }
      });
    });
  }

  /** The time of the slower of the translation at speed and the turn at rotationSpeed. */
  private static ToLongBiFunction<WHMatrix, WHMatrix> atSpeeds(double speed, double rotationSpeed) {
    return (a, b) -> {
      double dist = Math.sqrt(Math.pow(b.m03 - a.m03, 2) + Math.pow(b.m13 - a.m13, 2) + Math.pow(b.m23 - a.m23, 2));
      // trace of inv(Ra) * Rb = 1 + 2 cos(angle)
      double tr = a.m00 * b.m00 + a.m10 * b.m10 + a.m20 * b.m20 + a.m01 * b.m01 + a.m11 * b.m11 + a.m21 * b.m21
          + a.m02 * b.m02 + a.m12 * b.m12 + a.m22 * b.m22;
      double angle = Math.acos(Math.max(-1, Math.min(1, (tr - 1) / 2)));
      return Math.round(1000 * Math.max(dist / speed, angle / rotationSpeed));
    };
  }
}
