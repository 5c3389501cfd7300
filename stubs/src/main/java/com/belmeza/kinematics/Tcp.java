// Stand-in for the simulation host: a tool centre point of a serial machine.
package com.belmeza.kinematics;

import com.belmeza.core.WFrame;

public class Tcp {
  public WFrame tcpFrame;
}
