// Stand-in for the simulation host: keeps a collision geometry on the absolute transform of its
// reference system, from now on (placed at once, then whenever that transform changes).
package com.belmeza.collision.utils;

import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWRSListener;
import com.belmeza.matrix.WHMatrix;

public class WRSListenerAdapter implements IWRSListener {
  private final AWGeometry geometry;

  public WRSListenerAdapter(AWRS rs, AWGeometry geometry) {
    this.geometry = geometry;
    absoluteTransformChanged(rs);
    rs.addRSListener(this);
  }

  @Override
  public void absoluteTransformChanged(AWRS rs) {
    WHMatrix h = new WHMatrix();
    rs.getAbsoluteTransform(h);
    geometry.transform(h);
    geometry.setMoved(true);
  }

  @Override
  public void referenceSystemRemoved(AWRS rs) {
  }
}
