/*
 * Wraps another Transform so that the target it returns applies to a different tool frame. On each
 * call it takes the delegate's target matrix and the current absolute poses of the machine's first
 * TCP frame and of the named new TCP frame. It combines the inverted new-TCP pose with the machine
 * TCP pose and then with a copy of the target.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.CommandsDriver;
import com.belmeza.commands.Transform;
import com.belmeza.core.WFrame;
import com.belmeza.kinematics.SerialMachine;
import com.belmeza.matrix.WHMatrix;

public class ExternalTcpTransform implements Transform {

    private SerialMachine machine;
    private String newTcp;
    private WFrame newTcpFrame;
    private WHMatrix target;
    private Transform delegate;

    public ExternalTcpTransform(SerialMachine sm, String newTcp, Transform tt) {
        this.machine = sm;
        this.newTcp = newTcp;
        delegate = tt;
    }

    @Override
    public WHMatrix getUpdatedMatrix(CommandsDriver driver) {
        WFrame tcpFrame = machine.getTcp(0).tcpFrame;

        // The new TCP frame is looked up by name on first use and again on later calls until it is
        // found.
        if (newTcpFrame == null) {
            newTcpFrame = driver.getFrame(newTcp);
        }
        // With a null delegate the target stays null, so every call returns a freshly constructed
        // WHMatrix.
        if (delegate != null) {
            target = delegate.getUpdatedMatrix(driver);
        }

        if (tcpFrame != null && newTcpFrame != null && target != null) {
            WHMatrix rel = new WHMatrix();
            WHMatrix Htcp = new WHMatrix();
            WHMatrix HnewTcp = new WHMatrix();

            tcpFrame.getCurrentAbsoluteTransform(Htcp);
            newTcpFrame.getCurrentAbsoluteTransform(HnewTcp);
            HnewTcp.invert();

            rel.multiply(HnewTcp, Htcp);

            // The target is copied before being combined, so the delegate's matrix is not changed.
            WHMatrix Htarget = new WHMatrix(target);
            rel.preMultiply(Htarget);

            return rel;
        } else {
            return new WHMatrix();
        }
    }
}
