// Stand-in for the simulation host: the look of a body; the given colour fills its colour slots.
package com.belmeza.geometry.visual;

import java.awt.Color;

public class WAppearance {
  public WColor ambientColor = new WColor();
  public WColor emissiveColor = new WColor();

  public WAppearance(Color color) {
    ambientColor.setColor(color);
    emissiveColor.setColor(color);
  }
}
