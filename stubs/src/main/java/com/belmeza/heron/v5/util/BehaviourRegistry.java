// Stand-in for the simulation host: remembers the behaviours connected to a module and finds the
// one that owns a given port (one of its public InPort fields).
package com.belmeza.heron.v5.util;

import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.InPort;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class BehaviourRegistry<T> {
  private final Map<T, AbstractModule> behaviours = new LinkedHashMap<>();

  public void register(T behaviour, AbstractModule module) {
    behaviours.put(behaviour, module);
  }

  public T getBehaviour(InPort<?> port) {
    for (T b : behaviours.keySet()) {
      for (Field f : b.getClass().getFields()) {
        if (InPort.class.isAssignableFrom(f.getType()) && readField(f, b) == port) {
          return b;
        }
      }
    }
    return null;
  }

  private static Object readField(Field f, Object owner) {
    try {
      return f.get(owner);
    } catch (IllegalAccessException ex) {
      return null;
    }
  }
}
