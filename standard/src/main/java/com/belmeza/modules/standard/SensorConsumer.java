/*
 * Callback interface that receives SensorCatch sensor events.
 */
package com.belmeza.modules.standard;

import com.belmeza.modulespack.conveyors.SensorCatch;

public interface SensorConsumer {
    public void sensorEvent(SensorCatch catchEvent);
}
