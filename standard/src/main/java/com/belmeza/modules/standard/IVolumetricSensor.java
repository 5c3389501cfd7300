/*
 * Notifies registered listeners, with the box, when a box enters or exits the sensor.
 */
package com.belmeza.modules.standard;

import com.belmeza.modulespack.conveyors.ConveyorBox;

import java.util.function.Consumer;

public interface IVolumetricSensor {
    
    public void registerOnEntry(Consumer<ConveyorBox> listener);
    public void registerOnExit(Consumer<ConveyorBox> listener);
    
}
