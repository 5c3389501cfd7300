// Stand-in for the simulation host: decides which bodies picking may hit.
package com.belmeza.viewer.picking;

import com.belmeza.core.elements.WGeometricalBody;

@FunctionalInterface
public interface IWPickingFilter {
  boolean accept(WGeometricalBody body);
}
