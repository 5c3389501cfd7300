// Stand-in for the simulation host: loads object definitions from XML and creates new copies of
// them. Reading and creating are filled in later.
package com.belmeza.heron.v5.util;

import com.belmeza.core.AWRS;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XMLObjectFactory {
  private File file;

  public void load(File file) {
    this.file = file;
  }

  public List<AWRS> createNew(String prefix) {
    return new ArrayList<>();
  }
}
