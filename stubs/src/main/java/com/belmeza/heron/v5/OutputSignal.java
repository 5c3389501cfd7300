// Stand-in for the simulation host: a signal a module writes.
package com.belmeza.heron.v5;

import com.belmeza.utils.PropertyType;

public class OutputSignal extends AbstractSignal {
  public OutputSignal(PropertyType type) {
    super(type);
  }
}
