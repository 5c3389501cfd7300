// Stand-in for the simulation host: a Modbus TCP server on a port. Serving is filled in later.
package com.belmeza.modbus;

import java.util.concurrent.Executor;

public class MBServer {
  private final int port;
  private final int timeout;
  private Executor executor;

  public MBServer(int port, int timeout) {
    this.port = port;
    this.timeout = timeout;
  }

  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  public void start() throws Exception {
  }

  public void stop() {
  }
}
