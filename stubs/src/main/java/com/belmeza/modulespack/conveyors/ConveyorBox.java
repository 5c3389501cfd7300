// Stand-in for the simulation host: a box carried by conveyors, given by its scene object and its
// centre frame.
package com.belmeza.modulespack.conveyors;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.WBounds;
import com.belmeza.heron.v5.Model;

public class ConveyorBox {
  public final AWRS entity;
  public final WFrame cF;
  private final Model model;

  public ConveyorBox(AWRS entity, Model model, WFrame cF) {
    this.entity = entity;
    this.model = model;
    this.cF = cF;
  }

  public WFrame getCF() {
    return cF;
  }

  // A copy of the entity's local bounds; empty bounds when it has no geometrical body.
  public WBounds getLocalBounds() {
    WBounds b = new WBounds();
    WGeometricalBody gb = entity.getGeometricalBody();
    if (gb != null) {
      b.update(gb.getBounds());
    }
    return b;
  }

  public WBounds getTrajAlignedBounds() {
    return getLocalBounds();
  }
}
