// Stand-in for the simulation host: time units.
package com.belmeza.units;

public enum WTimeUnit {
  ms,
  s
}
