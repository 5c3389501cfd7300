// Stand-in for the simulation host: the geometry of a body, which gives its local bounds.
package com.belmeza.geometry.visual;

import com.belmeza.geometry.WBounds;

public interface IWGeometryData {
  WBounds getBounds();
}
