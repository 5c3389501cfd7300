// Stand-in for the simulation host: the map from simulation signal endpoints to Modbus addresses,
// read from XML. Reading the file is filled in later.
package com.belmeza.heron.v5.xml.signals;

import java.io.InputStream;

public class SignalsMap {
  private SignalsMap() {
  }

  public static SignalsMap load(InputStream in) throws Exception {
    return new SignalsMap();
  }
}
