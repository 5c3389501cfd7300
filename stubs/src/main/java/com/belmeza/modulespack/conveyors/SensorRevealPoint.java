// Stand-in for the simulation host: which edge of a box trips a conveyor sensor.
package com.belmeza.modulespack.conveyors;

public enum SensorRevealPoint {
  LEAD,
  CENTER,
  TAIL
}
