// Stand-in for the simulation host: puts the signals of a signals map on a Modbus server. Coils and
// holding registers are found through the master-to-sim lookup (input signals the master writes),
// discrete inputs and input registers through the sim-to-master lookup (output signals it reads).
// An endpoint the lookup does not find is left off.
package com.belmeza.modbus;

import com.belmeza.heron.v5.AbstractSignal;
import com.belmeza.heron.v5.InputSignal;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.xml.signals.SignalsMap;
import com.belmeza.heron.v5.xml.signals.SignalsMap.Kind;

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
    SignalImage image = new SignalImage();
    for (SignalsMap.Entry e : map.getEntries()) {
      boolean written = e.kind() == Kind.coil || e.kind() == Kind.holdingRegister;
      AbstractSignal s = written ? masterToSim.apply(e.endpoint()) : simToMaster.apply(e.endpoint());
      if (s != null) {
        image.put(e.kind(), e.address(), new SignalImage.Point(s, server.executor));
      }
    }
    server.setProcessImage(image);
  }
}
