// Stand-in for the simulation host: a Modbus TCP server on a port, handed on to j2mod's TCP slave.
// The signals are put on it by ServerConfigurator; master writes run through the executor.
package com.belmeza.modbus;

import com.ghgande.j2mod.modbus.procimg.ProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.util.concurrent.Executor;

public class MBServer {
  private final ModbusSlave slave;
  Executor executor = Runnable::run;

  /** timeout (ms): a master's connection idle that long is closed (at least one second). */
  public MBServer(int port, int timeout) throws Exception {
    slave = ModbusSlaveFactory.createTCPSlave(null, port, 5, false, Math.max(1, timeout / 1000));
  }

  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  /** The image answers for every unit id a master may send. */
  void setProcessImage(ProcessImage image) {
    for (int unit = 0; unit < 256; unit++) {
      slave.addProcessImage(unit, image);
    }
  }

  public void start() throws Exception {
    slave.open();
  }

  public void stop() {
    ModbusSlaveFactory.close(slave);
  }
}
