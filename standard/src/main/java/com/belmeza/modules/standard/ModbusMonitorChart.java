/*
 * Chart module that stores its signals parameter under the model property ModbusChartProvider
 * reads and names that class as its provider, both before base init runs.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.Parameter;
import com.belmeza.simulation.commons.ui.FXChart;

public class ModbusMonitorChart extends FXChart {

    public static final String SIG_PROPERTY = "modbus.chart.signals";

    @Parameter
    public String[] signals;

    @Override
    public void init() {
        model.setProperty(SIG_PROPERTY, signals);
        this.className = ModbusChartProvider.class.getCanonicalName();
        super.init();
    }

}
