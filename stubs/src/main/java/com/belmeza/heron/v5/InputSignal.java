// Stand-in for the simulation host: a signal a module reads.
package com.belmeza.heron.v5;

import com.belmeza.utils.PropertyType;

public class InputSignal extends AbstractSignal {
  public InputSignal(PropertyType type) {
    super(type);
  }
}
