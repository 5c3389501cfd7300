// Stand-in for the simulation host: the value types of signals and parameters.
package com.belmeza.utils;

public enum PropertyType {
  BOOLEAN,
  INTEGER,
  DOUBLE,
  STRING;

  public static PropertyType find(Class<?> c) {
    if (c == boolean.class || c == Boolean.class) {
      return BOOLEAN;
    }
    if (c == int.class || c == Integer.class) {
      return INTEGER;
    }
    if (c == double.class || c == Double.class) {
      return DOUBLE;
    }
    if (c == String.class) {
      return STRING;
    }
    return null;
  }
}
