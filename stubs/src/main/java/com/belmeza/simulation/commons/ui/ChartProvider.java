// Stand-in for the simulation host: a class that supplies a chart controller and window bounds.
package com.belmeza.simulation.commons.ui;

import java.awt.Component;
import java.awt.Rectangle;

public interface ChartProvider {
  FXChartController getChartController();

  Rectangle getWindowBounds(Component cmp);
}
