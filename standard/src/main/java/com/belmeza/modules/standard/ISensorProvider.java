/*
 * Sensor services of a conveyor: adding a travel sensor at a position with attached data, and
 * subscribing listeners to catches on named sensors or to travel updates.
 */
package com.belmeza.modules.standard;

import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.TravelData;

import java.util.function.Consumer;

public interface ISensorProvider {
   
    public void travelSensorAdd(double pos, Object data);
    
    /**
     * Varargs picks the sensor names the listener subscribes to.
     */
    public void registerOnSensors(Consumer<SensorCatch> listener, String ...sensorNames);
    public void registerOnTravel(Consumer<TravelData> listener);
    
}
