/*
 * Holds a single two-way channel of control messages, created with the object.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.BiChannel;

public class ControlIO {

  public BiChannel<ControlMessage> messages;

  public ControlIO() {
    messages = new BiChannel<>();
  }
}
