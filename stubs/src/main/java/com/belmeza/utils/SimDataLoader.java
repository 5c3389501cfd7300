// Stand-in for the simulation host: loads a scene object tree from an XML file.
// Reading the file is filled in later.
package com.belmeza.utils;

import com.belmeza.core.AWRS;
import com.belmeza.units.MMKS;

import java.io.File;

public class SimDataLoader {
  private SimDataLoader() {
  }

  public static AWRS loadXML(File file, MMKS units, Object options) {
    return null;
  }
}
