// Stand-in for the simulation host: what every module has (id, model, log, schedule, driver).
package com.belmeza.heron.v5;

import com.belmeza.commands.CommandsDriver;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractModule {
  private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)}");

  protected String id;
  public Logger log = Logger.getLogger(getClass().getName());
  protected Model model;
  protected HeronCommands schedule;
  CommandsDriver driver;

  public String getId() {
    return id;
  }

  public Model getModel() {
    return model;
  }

  public CommandsDriver getDriver() {
    return driver;
  }

  public HeronCommands getSchedule() {
    return schedule;
  }

  /** The variable name in a parameter text written "${name}", or null for any other text. */
  public static String getVarName(String text) {
    Matcher m = text == null ? null : VAR.matcher(text.trim());
    return m != null && m.matches() ? m.group(1) : null;
  }
}
