package com.belmeza.modules.standard;

import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This module is able to split a conveyor into 3 outputs depending on a given
 * property of the moving box. The outputs are selected in accordance to the
 * value of the {@link #propertyName} property on the box and lists
 * that are associated with the out1..out3 outputs. Each list is optional.
 **/
@LogicsModule
@SuppressWarnings("unused")
public class PropertyConveyorSplit extends AConveyorSplit implements ISkillFactory {

    @Parameter
    public String propertyName;
    @Parameter
    public String[] out1Values;
    @Parameter
    public String[] out2Values;
    @Parameter
    public String[] out3Values;
    @Parameter
    public int defaultExitIndex = 1;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void init() {
        // The rule is set before super.init(), presumably because the base class uses it while it
        // initializes.
        rule = new SplitRule() {
            @Override
            public int select(ConveyorBox box) {
                return selectBox(box);
            }
        };
        super.init();
    }

    private int selectBox(ConveyorBox box) {
        // A missing property and an unmatched value both go to the default exit.
        Object pv = box.entity.getProperty(propertyName);
        if (pv == null) {
            // defaultExitIndex counts from 1 while the returned index counts from 0, so the
            // default of 1 maps to out1, index 0.
            return (defaultExitIndex - 1);
        }
        String pvs = pv.toString();
        // The lists are checked in order, so a value listed under several outputs goes to the
        // lowest one. The match is an exact comparison against toString() of the property.
        if (out1Values != null && ArrayUtils.indexOf(out1Values, pvs) != -1) {
            return (0);
        }
        if (out2Values != null && ArrayUtils.indexOf(out2Values, pvs) != -1) {
            return (1);
        }
        if (out3Values != null && ArrayUtils.indexOf(out3Values, pvs) != -1) {
            return (2);
        }
        return (defaultExitIndex - 1);
    }

}//end PropertyConveyorSplit
