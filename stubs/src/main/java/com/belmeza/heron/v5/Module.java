// Stand-in for the simulation host: the base of the modules. The host fills the public
// @Parameter fields from text, then calls init(driver) and init().
package com.belmeza.heron.v5;

import com.belmeza.commands.CommandsDriver;
import com.belmeza.matrix.W3Vector;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;

public abstract class Module extends AbstractModule {

  protected abstract void init();

  /** The host's part of the start: the driver and a schedule on the model's timeline. */
  protected void init(CommandsDriver driver) {
    this.driver = driver;
    schedule = new HeronCommands(model.getTimeline(), driver);
  }

  protected void destroy() {
  }

  /**
   * Sets the public @Parameter field name from text, by the field's type; text "${var}" naming a
   * known variable gives that variable's object.
   */
  public void setParameter(String name, String text, Map<String, Object> vars)
      throws IllegalArgumentException, IllegalAccessException {
    Field f;
    try {
      f = getClass().getField(name);
    } catch (NoSuchFieldException e) {
      throw new IllegalArgumentException("No parameter " + name);
    }
    if (f.getAnnotation(Parameter.class) == null) {
      throw new IllegalArgumentException("Field " + name + " is not a parameter");
    }
    String var = getVarName(text);
    f.set(this, var != null && vars != null && vars.containsKey(var) ? vars.get(var) : convert(f.getType(), text));
  }

  private static Object convert(Class<?> type, String text) {
    String t = text.trim();
    if (type == String.class) {
      return text;
    } else if (type == boolean.class || type == Boolean.class) {
      return Boolean.parseBoolean(t);
    } else if (type == int.class || type == Integer.class) {
      return Integer.parseInt(t);
    } else if (type == long.class || type == Long.class) {
      return Long.parseLong(t);
    } else if (type == double.class || type == Double.class) {
      return Double.parseDouble(t);
    } else if (type == W3Vector.class) {
      String[] p = t.split("\\s*,\\s*");
      return new W3Vector(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
    } else if (type.isArray()) {
      String[] p = t.isEmpty() ? new String[0] : t.split("\\s*,\\s*");
      Object a = Array.newInstance(type.getComponentType(), p.length);
      for (int i = 0; i < p.length; i++) {
        Array.set(a, i, convert(type.getComponentType(), p[i]));
      }
      return a;
    }
    throw new IllegalArgumentException("Unsupported parameter type " + type);
  }
}
