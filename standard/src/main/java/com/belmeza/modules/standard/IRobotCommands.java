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
     * in, out, dwell, start and end are passed through to the linear motion unchanged.
     */
    public void moveLinear(Transform transform, double in, double out, double dwell, double start, double end);
    
    public void moveLinear(Transform transform, WFrame frame);
    public void moveLinear(Transform transform, WFrame frame, double vLimit);
    
    public void moveLinear(Transform transform, WFrame frame, double in, double out, double dwell, double start, double end);
    
    /**
     * Moves a single axis directly with its own acceleration, deceleration and velocity limits.
     */
    public void moveDirect(int axis, double acc, double dec, double vel, IWConvertible pos, WTimeUnit timeUnit);

    public void home();
    public void showTcp();
    public void hideTcp();
    public void pick(AWRS ws);
    public void release();
    
}
