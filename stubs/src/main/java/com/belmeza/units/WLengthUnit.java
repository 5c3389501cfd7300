// Stand-in for the simulation host: length units.
package com.belmeza.units;

public enum WLengthUnit implements IWConvertible {
  mm
}
