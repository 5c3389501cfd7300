/*
 * Source that creates from named arguments and reports creations to registered listeners as sensor
 * catches.
 */
package com.belmeza.modules.standard;

import com.belmeza.modulespack.conveyors.SensorCatch;

import java.util.Map;
import java.util.function.Consumer;

public interface ISourceSensor {
    
    public void create(Map<String, Object> args);
    
    public void registerOnCreation(Consumer<SensorCatch> listener);
    
}
