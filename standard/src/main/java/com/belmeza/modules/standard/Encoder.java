/*
 * Follows a named joint and writes its scaled value as a 32-bit integer split over two 16-bit
 * signals. init registers valueChanged as the joint listener, and each change computes round(k *
 * value + offset) and writes the high and low words.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWJointVariable;
import com.belmeza.core.IWJointVariableListener;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.utils.PropertyType;

import java.util.logging.Level;

public class Encoder extends com.belmeza.heron.v5.Module {

    @Parameter
    public double k;

    @Parameter
    public double offset;

    @Parameter
    public String axisName;

    public OutputSignal valueHW = new OutputSignal(PropertyType.INTEGER);
    public OutputSignal valueLW = new OutputSignal(PropertyType.INTEGER);

    private AWJointVariable joint;
    private IWJointVariableListener listener = this::valueChanged;


    @Override
    protected void init() {
        joint = getDriver().getJoint(axisName);
        if (joint != null) {
            joint.addJointVariableListener(listener);
        } else {
            log.log(Level.SEVERE, "Could not find joint {0}", axisName);
        }
    }

    public void valueChanged(AWJointVariable variable) {
        double v = joint.getValue();
        // For example k = 10, offset = 3 and a joint value of 0.5 give round(8.0) = 8.
        int discretized = (int) Math.round(k * v + offset);
        System.out.println("Value: " + v + " > " + discretized);
        setDWord(discretized, valueHW, valueLW);
    }

    /**
     * The high word is value >> 16 and the low word is the bottom 16 bits, both as signed shorts:
     * 70000 gives 1 and 4464, 40000 gives 0 and -25536, and -1 gives -1 and -1.
     */
    private void setDWord(int value, OutputSignal hiW, OutputSignal loW) {
        hiW.write((short)(value >> 16));
        loW.write((short)(value & 0xFFFF));
    }

}
