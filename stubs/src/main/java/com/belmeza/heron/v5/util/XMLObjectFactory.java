// Stand-in for the simulation host: loads an object definition from an XML file (the format of
// SimDataLoader) and creates new copies of it, each node's id given as "<prefix>.<id>".
package com.belmeza.heron.v5.util;

import com.belmeza.core.AWRS;
import com.belmeza.units.MMKS;
import com.belmeza.utils.SimDataLoader;

import java.io.File;
import java.util.List;

public class XMLObjectFactory {
  private AWRS template;

  public void load(File file) {
    template = SimDataLoader.loadXML(file, MMKS.newInstance(), null);
  }

  /** The new objects: here the one top object of the file, its children below it. */
  public List<AWRS> createNew(String prefix) {
    AWRS rs = template.cloneTree();
    rs.getTree().forEach(n -> n.setId(prefix + "." + n.getId()));
    return List.of(rs);
  }
}
