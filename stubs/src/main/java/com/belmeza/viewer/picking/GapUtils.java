// Stand-in for the simulation host: the tolerance gap used by ray tests.
package com.belmeza.viewer.picking;

public class GapUtils {
  private double gap;

  public void init(float gap) {
    this.gap = gap;
  }
}
