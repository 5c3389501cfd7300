/*
 * Frame transform that adds a fixed offset to a frame: the base class's updated matrix is
 * post-multiplied by a homogeneous matrix built from translation t and rotation angles r, and the
 * result is returned.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.CommandsDriver;
import com.belmeza.commands.FrameTransform;
import com.belmeza.core.WFrame;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

public class FrameOffsetTransform extends FrameTransform {

    private W3Vector t;
    private W3Vector r;

    public FrameOffsetTransform(String frameId, W3Vector t, W3Vector r) {
        super(frameId);
        this.t = t;
        this.r = r;
    }
    
    public FrameOffsetTransform(WFrame frame, W3Vector t, W3Vector r) {
        super(frame);
        this.t = t;
        this.r = r;
    }

    @Override
    public WHMatrix getUpdatedMatrix(CommandsDriver driver) {
        WHMatrix h = super.getUpdatedMatrix(driver);
        WHMatrix rel = new WHMatrix();
        rel.setTranslation(t);
        // Components x, y and z of r are passed in that order as yaw, pitch and roll.
        rel.setYPRAngles(r.x, r.y, r.z);
        h.postMultiply(rel);
        return h;
    }
    
}
