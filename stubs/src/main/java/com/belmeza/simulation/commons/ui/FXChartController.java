// Stand-in for the simulation host: base of a JavaFX chart controller fed from the model.
package com.belmeza.simulation.commons.ui;

import com.belmeza.heron.v5.Model;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.scene.layout.Pane;

public abstract class FXChartController {
  protected Model model;

  public abstract Pane getChartPane();

  public abstract void initialize(URL url, ResourceBundle rb);

  public abstract void initCharts();

  public abstract void update();

  public abstract void updateCharts();

  public abstract void updateValues();
}
