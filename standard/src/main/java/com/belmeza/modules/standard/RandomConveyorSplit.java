package com.belmeza.modules.standard;

import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;

import org.apache.commons.math3.distribution.RealDistribution;

/**
 * This module is able to split a conveyor into 3 outputs statistically. The
 * probability of the output is calculated as a ratio of user defined percentage
 * values that mark the probability to exit, through out1..out3 output.
 **/
@LogicsModule
@SuppressWarnings("unused")
public class RandomConveyorSplit extends AConveyorSplit implements ISkillFactory {

    @Parameter
    public double out1Prob;
    @Parameter
    public double out2Prob;
    @Parameter
    public double out3Prob;
    private double thres1;
    private double thres2;
    private RealDistribution probability;

    /**
     * {@inheritDoc}
     **/
    @Override
    protected void init() {
        // Samples are uniform over [0, 100), the same scale as the thresholds.
        probability = model.getRandomGenerator().getUniformRealDistribution(0.0, 100.0);
        // The weights are normalized, so they need not add up to 100. Example: weights 1, 1 and 2
        // give k = 25, thres1 = 25 and thres2 = 50, so 25%, 25% and 50%. If all three are zero, k
        // becomes infinite.
        double k = 100 / (out1Prob + out2Prob + out3Prob);
        thres1 = k * out1Prob;
        thres2 = k * (out1Prob + out2Prob);
        rule = new SplitRule() {
            @Override
            public int select(ConveyorBox box) {
                return selectBox(box);
            }
        };
        super.init();
    }

    private int selectBox(ConveyorBox box) {
        double p = probability.sample();
        if (p < thres1) {
            return (0);
        }
        // Anything at or above thres2 falls through to out3.
        if (p < thres2) {
            return (1);
        }
        return (2);
    }

}//end RandomConveyorSplit
