/*
 * Configures serial inverse kinematics for a six-axis robot: the six joint ids link1.R to link6.R,
 * the base id and the tcp frame id are all built from modelName, with a 0.1 degree rotation
 * tolerance and a 0.05 translation tolerance.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.LogicsModule;

@LogicsModule
public class Robot6DOF2 extends ARobotWithTool
{

    @Override
    protected void initSerialIK()
    {
        axisIds = new String[] { modelName + ".link1.R", modelName + ".link2.R",
                modelName + ".link3.R", modelName + ".link4.R", modelName + ".link5.R",
                modelName + ".link6.R" };
        baseId = modelName + ".base";
        tcpFrameId = modelName + ".link6.tcp";
        rotationTolerance = Math.toRadians(0.1);
        translationTolerance = 0.05;
    }

}
