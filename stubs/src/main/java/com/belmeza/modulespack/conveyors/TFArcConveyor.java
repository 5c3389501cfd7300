// Stand-in for the simulation host: a conveyor along a circular arc, counter-clockwise when ccw.
package com.belmeza.modulespack.conveyors;

public class TFArcConveyor extends ATConveyor {
  protected boolean ccw;
}
