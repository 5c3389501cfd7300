// Stand-in for the simulation host: the map from simulation signal endpoints ("module.field") to
// Modbus addresses, read from the plainest XML:
//   <signals><signal endpoint="plc.start" kind="coil" address="0"/>...</signals>
// with kind one of coil, discreteInput, holdingRegister, inputRegister.
package com.belmeza.heron.v5.xml.signals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignalsMap {
  /** The Modbus tables; the master writes coils and holding registers and only reads the others. */
  public enum Kind {
    coil, discreteInput, holdingRegister, inputRegister
  }

  public record Entry(String endpoint, Kind kind, int address) {
  }

  private final List<Entry> entries = new ArrayList<>();

  private SignalsMap() {
  }

  public static SignalsMap load(InputStream in) throws Exception {
    SignalsMap map = new SignalsMap();
    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
        .getElementsByTagName("signal");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element e = (Element) nodes.item(i);
      map.entries.add(new Entry(e.getAttribute("endpoint"), Kind.valueOf(e.getAttribute("kind")),
          Integer.parseInt(e.getAttribute("address"))));
    }
    return map;
  }

  public List<Entry> getEntries() {
    return entries;
  }
}
