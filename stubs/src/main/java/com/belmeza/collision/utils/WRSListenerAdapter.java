// Stand-in for the simulation host: links a reference system to the collision geometry that
// follows it. Keeping the geometry in step is filled in later.
package com.belmeza.collision.utils;

import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.core.AWRS;

public class WRSListenerAdapter {
  private final AWRS rs;
  private final AWGeometry geometry;

  public WRSListenerAdapter(AWRS rs, AWGeometry geometry) {
    this.rs = rs;
    this.geometry = geometry;
  }
}
