// Stand-in for the simulation host: a port with one listener; write hands the message to it.
package com.belmeza.heron.v5;

import java.util.function.BiConsumer;

public interface InPort<T> {
  void write(T msg);

  void setListener(BiConsumer<InPort<T>, T> listener);
}
