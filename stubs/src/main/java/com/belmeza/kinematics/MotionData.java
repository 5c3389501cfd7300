// Stand-in for the simulation host: extra settings for a robot move; here only its duration (ms).
package com.belmeza.kinematics;

public class MotionData {
  public long duration;
}
