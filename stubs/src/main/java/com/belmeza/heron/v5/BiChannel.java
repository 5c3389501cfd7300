// Stand-in for the simulation host: a plain port; setListener replaces the listener.
package com.belmeza.heron.v5;

import java.util.function.BiConsumer;

public class BiChannel<T> implements InPort<T> {
  private BiConsumer<InPort<T>, T> listener;

  @Override
  public void write(T msg) {
    if (listener != null) {
      listener.accept(this, msg);
    }
  }

  @Override
  public void setListener(BiConsumer<InPort<T>, T> listener) {
    this.listener = listener;
  }
}
