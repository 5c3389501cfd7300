/*
 * Calls the logics' check every refreshInterval through a serial schedule that re-queues itself,
 * started only when super.init has left logics set.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.utils.PropertyType;

public class ProgrammableSignalSupplier extends AbstractLogicsModule<SignalSupplierLogics> {

    @Parameter
    public long refreshInterval = 1000l;

    public OutputSignal signal = new OutputSignal(PropertyType.DOUBLE);

    @Override
    protected void init() {
        super.init();
        if (this.logics != null) {
            this.run();
        }
    }

    private void run() {
        this.schedule.startSerial();
        this.schedule.callFunction(this.logics::check);
        this.schedule.waitTime(this.refreshInterval);
        // Re-entering run queues the next check, so checks repeat for as long as the schedule
        // runs.
        this.schedule.callFunction(this::run);
        this.schedule.end();
    }

}
