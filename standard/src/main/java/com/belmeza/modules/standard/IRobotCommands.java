package com.belmeza.modules.standard;

import com.belmeza.commands.Transform;
import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.kinematics.MotionData;
import com.belmeza.units.IWConvertible;
import com.belmeza.units.WTimeUnit;

/**
 * Robot motion commands. Overloads taking a WFrame express the target in that frame; sync and
 * MotionData tune the motion.
 */
public interface IRobotCommands {
    
    public void move(Transform transform);
    public void move(Transform transform, boolean sync, MotionData md);
    public void move(Transform transform, double vLimit);
    public void move(Transform transform, WFrame frame);
    public void move(Transform transform, WFrame frame, boolean sync, MotionData md);
    public void move(Transform transform, WFrame frame, double vLimit);

    public void move(Transform transform, long duration);
    public void move(Transform transform, WFrame frame, long duration);

    public void moveLinear(Transform transform);
    public void moveLinear(Transform transform, double vLimit);

    /**
     * speed, acc, rotSpeed and rotAcc are passed to the linear motion unchanged; jerkTime is in
     * milliseconds.
     */
    public void moveLinear(Transform transform, double speed, double acc, double rotSpeed, double rotAcc, double jerkTime);
    
    public void moveLinear(Transform transform, WFrame frame);
    public void moveLinear(Transform transform, WFrame frame, double vLimit);
    
    public void moveLinear(Transform transform, WFrame frame, double speed, double acc, double rotSpeed, double rotAcc, double jerkTime);
    
    /**
     * Moves a single joint, numbered from 1, directly to value with the given speed and
     * acceleration, in the given units.
     */
    public void moveDirect(int jointNumber, double value, double speed, double acc, IWConvertible units, WTimeUnit timeUnit);

    public void home();
    public void showTcp();
    public void hideTcp();
    public void pick(AWRS object);
    public void release();
    
}
