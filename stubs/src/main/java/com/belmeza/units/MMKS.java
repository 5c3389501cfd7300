// Stand-in for the simulation host: the millimetre-based unit system used when loading files.
package com.belmeza.units;

public class MMKS {
  private MMKS() {
  }

  public static MMKS newInstance() {
    return new MMKS();
  }
}
