// Stand-in for the simulation host: a body a sensor group tests against its sensor volume.
package com.belmeza.collision;

public class WTargetBody {
  private final WCollisionStructure structure;

  public WTargetBody(WCollisionStructure structure) {
    this.structure = structure;
  }

  WCollisionStructure getStructure() {
    return structure;
  }
}
