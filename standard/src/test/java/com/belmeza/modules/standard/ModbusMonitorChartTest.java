/*
 * Opens a ModbusMonitorChart on the encoder-and-PLC model and reads its JavaFX window. The window
 * lists a name label and a value label for each signal that resolves, and skips an unknown module
 * and a member that is not a signal. Every value shows 0 before the run and the new value after
 * it, with "-" for null.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.heron.v5.Model;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class ModbusMonitorChartTest {

  /** What of reads of the chart window titled id, on the JavaFX thread after its queued updates. */
  private static <T> T read(String id, Function<Stage, T> of) throws Exception {
    // Runs on the JavaFX thread through runLater, so updates queued earlier are applied first; get
    // blocks until the read is done.
    FutureTask<T> read = new FutureTask<>(() -> of.apply((Stage) Window.getWindows().stream()
        .filter(w -> w instanceof Stage s && id.equals(s.getTitle())).findFirst().orElseThrow()));
    Platform.runLater(read);
    return read.get();
  }

  /** The label texts of the chart window titled id. */
  private static List<String> rows(String id) throws Exception {
    // The window's root children are labels, a name followed by its value.
    return read(id, s -> s.getScene().getRoot().getChildrenUnmodifiable().stream()
        .map(n -> ((Label) n).getText()).toList());
  }

  @Test
  void showsTheValueOfEachKnownSignalAsTheSimulationRuns() throws Exception {
    Model m = ModbusProxyModuleTest.encoderAndPlc();
    m.addModule("chart", new ModbusMonitorChart());
    // nobody.x names no module and enc.k is not a signal, so neither gets a row.
    m.setParameter("chart", "signals", "enc.valueHW, nobody.x, enc.k, enc.valueLW, plc.speed");
    m.init();
    ModbusProxyModuleTest.Plc plc = (ModbusProxyModuleTest.Plc) m.getModule("plc");
    // With k = 1000 and no offset, 70.0001 gives 70000 = 1 × 65536 + 4464.
    m.getTimeline().at(250, () -> m.getDriver().getJoint("slide.T").setValue(70.0001));
    // Null is shown as "-".
    m.getTimeline().at(250, () -> plc.speed.write(null));
    assertEquals(List.of("enc.valueHW", "0", "enc.valueLW", "0", "plc.speed", "0"), rows("chart"));
    // as wide as ModbusChartProvider's window bounds say
    assertEquals(500.0, read("chart", Stage::getWidth));
    m.runTo(300);
    assertEquals(List.of("enc.valueHW", "1", "enc.valueLW", "4464", "plc.speed", "-"), rows("chart"));
  }
}
