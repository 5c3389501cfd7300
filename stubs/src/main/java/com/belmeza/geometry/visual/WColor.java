// Stand-in for the simulation host: one colour slot of an appearance.
package com.belmeza.geometry.visual;

import java.awt.Color;

public class WColor {
  public Color color;

  public void setColor(Color color) {
    this.color = color;
  }
}
