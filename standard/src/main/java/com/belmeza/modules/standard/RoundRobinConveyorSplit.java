/*
 * Splits conveyor boxes across three exits in turn. init installs a counter-based rule before
 * running the base initialization. select returns the counter modulo exitCount, and then
 * increments the counter, so successive boxes go to exits 0, 1, 2, 0, 1 and so on.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.modulespack.conveyors.ConveyorBox;

@LogicsModule
public class RoundRobinConveyorSplit extends AConveyorSplit implements ISkillFactory {

    private static class RoundRobinSplit extends AConveyorSplit.SplitRule {

        private int counter;
        private final int exitCount;
        
        public RoundRobinSplit(int exitCount) {
            
            this.exitCount = exitCount;
        }

        @Override
        public int select(ConveyorBox box) {
            return this.counter++ % this.exitCount;
        }
        
    }
    
    @Override protected void init() {
        this.rule = new RoundRobinSplit(3);
        super.init();
    }
    
}
