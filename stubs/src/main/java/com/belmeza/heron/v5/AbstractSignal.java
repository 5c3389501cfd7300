// Stand-in for the simulation host: a typed value that tells its listeners on every write.
package com.belmeza.heron.v5;

import com.belmeza.utils.PropertyType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class AbstractSignal {
  private Object value;
  private final List<Consumer<Object>> listeners = new ArrayList<>();

  protected AbstractSignal(PropertyType type) {
    if (type == PropertyType.BOOLEAN) {
      value = false;
    } else if (type == PropertyType.INTEGER) {
      value = 0;
    } else if (type == PropertyType.DOUBLE) {
      value = 0.0;
    } else if (type == PropertyType.STRING) {
      value = "";
    }
  }

  public Object read() {
    return value;
  }

  public void write(Object v) {
    value = v;
    for (Consumer<Object> l : new ArrayList<>(listeners)) {
      l.accept(v);
    }
  }

  public void addListener(Consumer<Object> l) {
    listeners.add(l);
  }
}
