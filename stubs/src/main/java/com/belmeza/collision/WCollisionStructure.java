// Stand-in for the simulation host: wraps the collision geometry of one target object.
package com.belmeza.collision;

import com.belmeza.collision.geometries.AWGeometry;

public class WCollisionStructure {
  private final AWGeometry geometry;

  public WCollisionStructure(AWGeometry geometry) {
    this.geometry = geometry;
  }

  AWGeometry getGeometry() {
    return geometry;
  }
}
