package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.geometry.visual.WAppearance;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.heron.v5.Model;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.influx.InfluxWriteServer;

class InfluxModuleTest {

  /** The Influx link to url and two sensors that see nothing: a ranger (-1) and a photocell (false). */
  private static Model model(String url) {
    Model m = new Model();
    AWRS head = new AWRS("head");
    WFrame f = new WFrame();
    f.setId("ray");
    head.addFrame(f);
    AWRS gate = new AWRS("gate");
    gate.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(50, 50, 100), new WAppearance(java.awt.Color.GRAY))));
    m.getDriver().addObjects(List.of(head, gate));
    BoxSensorTest.add(m, "influx", new InfluxModule(), "url", url, "token", "tok", "org", "acme", "bucket", "plant");
    BoxSensorTest.add(m, "ranger", new SimpleDistanceRanger(), "sensorFrameId", "head.ray", "maxDistance", "1000",
        "refreshInterval", "500");
    BoxSensorTest.add(m, "cell", new SimplePhotoCell(), "sensorGeometryId", "gate", "marker", "box",
        "refreshInterval", "500");
    return m;
  }

  /** The lines received once at least n have arrived (waits up to 5 s for the writer thread). */
  private static List<String> lines(InfluxWriteServer server, int n) throws InterruptedException {
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < 50 && lines.size() < n; i++) {
      Thread.sleep(100);
      lines.clear();
      server.getWrites().forEach(w -> lines.addAll(w.lines()));
    }
    return lines;
  }

  @Test
  void writesEverySensorOutputAsPointsOfItsId() throws Exception {
    try (InfluxWriteServer server = new InfluxWriteServer()) {
      Model m = model(server.getUrl());
      m.init();
      m.runTo(1200);
      List<String> lines = lines(server, 6);
      assertEquals(3, lines.stream().filter(l -> l.matches("ranger value=-1(\\.0)? \\d+")).count(), lines::toString);
      assertEquals(3, lines.stream().filter(l -> l.matches("cell value=0i \\d+")).count(), lines::toString);
      InfluxWriteServer.Write w = server.getWrites().get(0);
      assertTrue(w.query().contains("org=acme") && w.query().contains("bucket=plant") && w.query().contains("precision=ms"), w.query());
      assertEquals("Token tok", w.authorization());
    }
  }

  @Test
  void writesBooleansAsOneOrZeroOtherValuesAsTextAndSkipsNull() throws Exception {
    try (InfluxWriteServer server = new InfluxWriteServer()) {
      Model m = model(server.getUrl());
      m.init();
      m.runTo(0);
      SimplePhotoCell cell = (SimplePhotoCell) m.getModule("cell");
      cell.interrupt.write(true);
      cell.interrupt.write(null);
      cell.interrupt.write("jammed");
      cell.interrupt.write(7);
      List<String> lines = lines(server, 5);
      assertEquals(List.of("cell value=1i", "cell value=\"jammed\"", "cell value=7.0"),
          lines.subList(2, lines.size()).stream().map(l -> l.substring(0, l.lastIndexOf(' '))).toList());
    }
  }

  @Test
  void logsAFailedConnection() {
    Model m = model("not a url");
    List<String> logged = BoxSensorTest.messages(m.getModule("influx").log);
    m.init();
    m.runTo(0);
    assertEquals("Failed to connect to Influx", logged.get(0));
  }
}
