// Stand-in for the simulation host: extra motion settings for a robot move (none used yet).
package com.belmeza.kinematics;

public class MotionData {
}
