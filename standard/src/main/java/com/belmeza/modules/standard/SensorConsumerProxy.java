/*
 * Pairs a SensorCatch consumer with an array of sensor names.
 */
package com.belmeza.modules.standard;

import com.belmeza.modulespack.conveyors.SensorCatch;

import java.util.function.Consumer;

public class SensorConsumerProxy {
  Consumer<SensorCatch> consumer;
  String[] sensorNames;
}
