// Stand-in for the simulation host: a module that shows the charts of the ChartProvider named by
// className. init creates the provider, gives its controller the model, calls initialize and
// initCharts and shows its pane in a JavaFX window (on the JavaFX thread, which needs a display:
// without one it only logs), sized by the provider's getWindowBounds of a component standing for
// the window, then calls updateCharts every REFRESH ms of the timeline.
package com.belmeza.simulation.commons.ui;

import com.belmeza.heron.v5.Module;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class FXChart extends Module {
  static final long REFRESH = 100;
  protected String className;
  private FXChartController controller;

  @Override
  protected void init() {
    if (GraphicsEnvironment.isHeadless()) {
      log.warning("No display: chart " + className + " not shown");
      return;
    }
    try {
      Platform.startup(() -> Platform.setImplicitExit(false));
    } catch (IllegalStateException alreadyStarted) {
      // the JavaFX toolkit runs already
    }
    FutureTask<Void> show = new FutureTask<>(() -> {
      ChartProvider provider = (ChartProvider) Class.forName(className).getDeclaredConstructor().newInstance();
      controller = provider.getChartController();
      controller.model = model;
      controller.initialize(null, null);
      controller.initCharts();
      Stage stage = new Stage();
      stage.setTitle(getId());
      stage.setScene(new Scene(controller.getChartPane()));
      stage.show();
      Component window = new Component() {
        @Override
        public Point getLocationOnScreen() {
          return new Point((int) stage.getX(), (int) stage.getY());
        }
      };
      window.setSize((int) stage.getWidth(), (int) stage.getHeight());
      Rectangle bounds = provider.getWindowBounds(window);
      stage.setWidth(bounds.width);
      stage.setHeight(bounds.height);
      return null;
    });
    Platform.runLater(show);
    try {
      show.get();
    } catch (Exception e) {
      throw new IllegalStateException("Cannot show chart " + className, e);
    }
    model.getTimeline().at(model.getClock() + REFRESH, this::update);
  }

  private void update() {
    controller.updateCharts();
    model.getTimeline().at(model.getClock() + REFRESH, this::update);
  }
}
