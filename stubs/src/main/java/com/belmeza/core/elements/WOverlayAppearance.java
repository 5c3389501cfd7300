// Stand-in for the simulation host: an appearance laid over an object's own.
package com.belmeza.core.elements;

import com.belmeza.geometry.visual.WAppearance;

public class WOverlayAppearance {
  public final WAppearance appearance;
  public float diffuseOverlay;
  public float emissiveOverlay;

  public WOverlayAppearance(WAppearance appearance) {
    this.appearance = appearance;
  }
}
