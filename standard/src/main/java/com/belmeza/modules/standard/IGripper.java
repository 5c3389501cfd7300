/*
 * Drives a gripper to a grip position over a given time.
 */
package com.belmeza.modules.standard;

public interface IGripper {
    
    public void moveGripTo(double position, long time);
    
}
