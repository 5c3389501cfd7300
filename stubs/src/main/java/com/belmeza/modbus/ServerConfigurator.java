// Stand-in for the simulation host: maps a signals map onto a Modbus server, finding the
// simulation signals through the given lookups. The mapping is filled in later.
package com.belmeza.modbus;

import com.belmeza.heron.v5.InputSignal;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.xml.signals.SignalsMap;

import java.util.function.Function;

public class ServerConfigurator {
  private Function<String, InputSignal> masterToSim;
  private Function<String, OutputSignal> simToMaster;

  public void setMasterToSimSupplier(Function<String, InputSignal> f) {
    this.masterToSim = f;
  }

  public void setSimToMasterSupplier(Function<String, OutputSignal> f) {
    this.simToMaster = f;
  }

  public void configure(MBServer server, SignalsMap map) throws Exception {
  }
}
