// Stand-in for the simulation host: a conveyor sensor, by id and position s along the conveyor,
// with its name and the edge of the box that trips it.
package com.belmeza.modulespack.conveyors;

public class CSensor {
  public int id;
  public double s;
  String name;
  SensorRevealPoint reveal;
}
