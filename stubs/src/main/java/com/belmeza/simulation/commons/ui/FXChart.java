// Stand-in for the simulation host: a module that shows the charts of the ChartProvider named by
// className. Creating and showing them is filled in later.
package com.belmeza.simulation.commons.ui;

import com.belmeza.heron.v5.Module;

public class FXChart extends Module {
  protected String className;

  @Override
  protected void init() {
  }
}
