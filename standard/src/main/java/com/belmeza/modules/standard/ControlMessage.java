package com.belmeza.modules.standard;

import java.util.HashMap;
import java.util.Map;

/**
 * A message sent on a control channel: a type and named parameters.
 */
public class ControlMessage {

  private final String type;
  private final Map<String, Object> parameters;

  public ControlMessage(String type, Map<String, Object> parameters) {
    this.type = type;
    // Copied, so later changes to the caller's map do not reach the message; a null map throws
    // NullPointerException.
    this.parameters = new HashMap<>(parameters);
  }

  public String getType() {
    return type;
  }

  /**
   * The named parameter, or defaultValue when the message does not carry it.
   */
  public Object getParameter(String name, Object defaultValue) {
    return parameters.getOrDefault(name, defaultValue);
  }
}
