// Stand-in for the simulation host: a conveyor sensor, by id and position s along the conveyor.
package com.belmeza.modulespack.conveyors;

public class CSensor {
  public int id;
  public double s;
}
