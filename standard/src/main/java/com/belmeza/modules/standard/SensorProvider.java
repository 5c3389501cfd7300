/*
 * Interface for registering a SensorConsumer to receive sensor events.
 */
package com.belmeza.modules.standard;

public interface SensorProvider {
    public void register(SensorConsumer catchEvent);
}
