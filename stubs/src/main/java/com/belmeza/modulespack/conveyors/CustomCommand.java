// Stand-in for the simulation host: a free-form command passed between connected conveyors.
package com.belmeza.modulespack.conveyors;

public class CustomCommand {
  public int commandId;
  public Object data;

  @SuppressWarnings("unchecked")
  public <T> T castData() {
    return (T) data;
  }
}
