// Stand-in for the simulation host: angle units.
package com.belmeza.units;

public enum WAngleUnit implements IWConvertible {
  rad
}
