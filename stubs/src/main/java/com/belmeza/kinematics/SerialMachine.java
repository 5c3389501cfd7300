// Stand-in for the simulation host: a serial robot arm, reduced to what moves without inverse
// kinematics need: its tool centre point (getTcp(0), on the last link) and the speeds of moves
// given no time (mm/s and rad/s).
package com.belmeza.kinematics;

import com.belmeza.core.WFrame;

public class SerialMachine {
  private final Tcp tcp = new Tcp();
  public final double translationSpeed;
  public final double rotationSpeed;

  public SerialMachine(WFrame tcpFrame, double translationSpeed, double rotationSpeed) {
    tcp.tcpFrame = tcpFrame;
    this.translationSpeed = translationSpeed;
    this.rotationSpeed = rotationSpeed;
  }

  public Tcp getTcp(int index) {
    return tcp;
  }
}
