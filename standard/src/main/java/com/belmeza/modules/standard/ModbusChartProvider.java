/*
 * JavaFX panel showing the current value of each configured signal as a name and value label row
 * in a two-column grid. initialize creates the grid and must run before initCharts, which reads
 * the signal addresses stored in the model property modbus.chart.signals, resolves each with
 * ModbusProxyModule.findField and adds a row for each one found. updateCharts rewrites the value
 * labels, while update and updateValues do nothing.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractSignal;
import com.belmeza.simulation.commons.ui.ChartProvider;
import com.belmeza.simulation.commons.ui.FXChartController;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ModbusChartProvider extends FXChartController implements ChartProvider {

    private GridPane pane;

    private Map<AbstractSignal, Label> labels = new HashMap<>();

    @Override
    public FXChartController getChartController() {
        return this;
    }

    @Override
    public Pane getChartPane() {
        return pane;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        pane = new GridPane();
        pane.setHgap(10);
    }

    @Override
    public void update() {

    }

    @Override
    public void initCharts() {
        String[] signals = (String[]) model.getProperty("modbus.chart.signals");
        // A missing or empty property leaves the grid empty.
        if (signals != null && signals.length > 0) {

            for (int i = 0; i < signals.length; i++) {
                String signal = signals[i];
                AbstractSignal s = ModbusProxyModule.findField(AbstractSignal.class, signal, model);
                if (s != null) {
                    Label nameLbl = new Label(signal);
                    double rem = Font.getDefault().getSize();
                    nameLbl.setFont(Font.font("Arial Narrow", FontWeight.BOLD, rem));
                    // The row is the signal's index in the array, so an unresolved signal leaves
                    // an empty row instead of shifting later ones up.
                    pane.add(nameLbl, 0, i);

                    Label valueLbl = new Label(value(s));
                    labels.put(s, valueLbl);
                    pane.add(valueLbl, 1, i);
                }
            }
        }
    }

    private String value(AbstractSignal s) {
        // Shows - while the signal reads null.
        return ((s.read() != null) ? s.read().toString() : "-");
    }

    @Override
    public void updateValues() {

    }

    @Override
    public void updateCharts() {
        // Labels are JavaFX nodes, so their text is changed on the FX application thread.
        Platform.runLater(() -> {
            for (Map.Entry<AbstractSignal, Label> e : labels.entrySet()) {
                e.getValue().setText(value(e.getKey()));
            }
        });
    }

    @Override
    public Rectangle getWindowBounds(Component cmp) {

        Point p = cmp.getLocationOnScreen();

        // Fixed width of 500; position and height follow the given component.
        int w = 500;

        int h = cmp.getHeight();

        return new Rectangle(p.x, p.y, w, h);

    }

}
