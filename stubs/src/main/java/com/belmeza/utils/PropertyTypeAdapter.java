// Stand-in for the simulation host: converts parameter text to the Java value of a PropertyType.
// Arrays are written as comma-separated items, optionally inside [] or {}, and become
// boolean[], int[], double[] or String[].
package com.belmeza.utils;

public class PropertyTypeAdapter {
  private PropertyTypeAdapter() {
  }

  public static Object adapt(PropertyType type, boolean array, String text, Object context) {
    if (type == null) {
      throw new IllegalArgumentException("No property type for value: " + text);
    }
    if (text == null) {
      return null;
    }
    if (!array) {
      return single(type, text);
    }
    String s = text.trim();
    if (s.length() >= 2 && (s.startsWith("[") && s.endsWith("]") || s.startsWith("{") && s.endsWith("}"))) {
      s = s.substring(1, s.length() - 1);
    }
    String[] items = s.trim().isEmpty() ? new String[0] : s.split(",");
    switch (type) {
      case BOOLEAN: {
        boolean[] a = new boolean[items.length];
        for (int i = 0; i < a.length; i++) {
          a[i] = (Boolean) single(type, items[i]);
        }
        return a;
      }
      case INTEGER: {
        int[] a = new int[items.length];
        for (int i = 0; i < a.length; i++) {
          a[i] = (Integer) single(type, items[i]);
        }
        return a;
      }
      case DOUBLE: {
        double[] a = new double[items.length];
        for (int i = 0; i < a.length; i++) {
          a[i] = (Double) single(type, items[i]);
        }
        return a;
      }
      default: {
        String[] a = new String[items.length];
        for (int i = 0; i < a.length; i++) {
          a[i] = items[i].trim();
        }
        return a;
      }
    }
  }

  private static Object single(PropertyType type, String text) {
    switch (type) {
      case BOOLEAN:
        return Boolean.parseBoolean(text.trim());
      case INTEGER:
        return Integer.parseInt(text.trim());
      case DOUBLE:
        return Double.parseDouble(text.trim());
      default:
        return text;
    }
  }
}
