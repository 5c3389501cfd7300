/*
 * Runs InfluxModule against a stub write server or a bare HttpServer, next to a distance ranger
 * and a photocell that see nothing, and checks the line-protocol points it sends. Each refresh of
 * a sensor yields one line, named by its module id, with one field per output. The requests carry
 * the org, bucket, ms precision and token from the parameters. The tests also check the flush at
 * destroy, that a failed write is logged and later writes still go out, how booleans, text,
 * numbers and null are encoded, and the log for a bad URL. Writes go out on a writer thread, so
 * the tests poll the server.
 */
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
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.utils.PropertyType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.influx.InfluxWriteServer;

class InfluxModuleTest {

  /** A sensor with two outputs, written by the test. */
  public static class Pair extends ABaseSensor {
    /**
     * Outputs the test writes itself; their order in getOutput gives the fields value and value1.
     */
    final OutputSignal on = new OutputSignal(PropertyType.BOOLEAN), level = new OutputSignal(PropertyType.DOUBLE);

    @Override
    protected List<OutputSignal> getOutput() {
      return List.of(on, level);
    }
  }

  /** The Influx link to url and two sensors that see nothing: a ranger (-1) and a photocell (false). */
  private static Model model(String url) {
    Model m = new Model();
    AWRS head = new AWRS("head");
    WFrame f = new WFrame();
    f.setId("ray");
    head.addFrame(f);
    AWRS gate = new AWRS("gate");
    // The photocell watches this body for objects marked "box", and there are none, so it reports
    // false.
    gate.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(50, 50, 100), new WAppearance(java.awt.Color.GRAY))));
    m.getDriver().addObjects(List.of(head, gate));
    BoxSensorTest.add(m, "influx", new InfluxModule(), "url", url, "token", "tok", "org", "acme", "bucket", "plant");
    // The ray frame hits nothing, so the ranger reports -1 at each refresh (every 500 ms).
    BoxSensorTest.add(m, "ranger", new SimpleDistanceRanger(), "sensorFrameId", "head.ray", "maxDistance", "1000",
        "refreshInterval", "500");
    BoxSensorTest.add(m, "cell", new SimplePhotoCell(), "sensorGeometryId", "gate", "marker", "box",
        "refreshInterval", "500");
    return m;
  }

  /** The lines received once at least n have arrived (waits up to 5 s for the writer thread). */
  private static List<String> lines(InfluxWriteServer server, int n) throws InterruptedException {
    List<String> lines = new ArrayList<>();
    // Polls every 100 ms, at most 50 times. Each round rebuilds the list from all writes so far,
    // so the result may hold more than n lines, or fewer if time runs out.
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
      Pair pair = m.addModule("pair", new Pair());
      m.init();
      // Refreshes at 0, 500 and 1000 give three points per sensor, six lines in all.
      m.runTo(1200);
      List<String> lines = lines(server, 6);
      // The double -1 may be written with or without a fraction.
      assertEquals(3, lines.stream().filter(l -> l.matches("ranger value=-1(\\.0)? \\d+")).count(), lines::toString);
      // false is written as the integer 0.
      assertEquals(3, lines.stream().filter(l -> l.matches("cell value=0i \\d+")).count(), lines::toString);
      InfluxWriteServer.Write w = server.getWrites().get(0);
      assertTrue(w.query().contains("org=acme") && w.query().contains("bucket=plant") && w.query().contains("precision=ms"), w.query());
      assertEquals("Token tok", w.authorization());
      // each output of a sensor has its own field; at destroy the points since the last batch are
      // written and the writer stops
      pair.on.write(true);
      pair.level.write(2.5);
      // destroy sends the points written since the last batch and stops the writer.
      m.destroy();
      List<String> all = new ArrayList<>();
      server.getWrites().forEach(x -> all.addAll(x.lines()));
      // Drops the trailing timestamp of each line.
      assertEquals(List.of("pair value=1i", "pair value1=2.5"),
          all.stream().filter(l -> l.startsWith("pair")).map(l -> l.substring(0, l.lastIndexOf(' '))).toList());
      int writes = server.getWrites().size();
      // After destroy, a new output value must produce no further request.
      pair.on.write(false);
      Thread.sleep(300);
      assertEquals(writes, server.getWrites().size());
    }
  }

  @Test
  void keepsWritingAfterAFailedWrite() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    List<String> written = new CopyOnWriteArrayList<>();
    // Port 0 lets the system choose a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/v2/write", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Only the first request fails, with 500. The later ones get 204 and their lines are kept.
      boolean fail = requests.getAndIncrement() == 0;
      if (!fail) {
        written.addAll(body.lines().toList());
      }
      ex.sendResponseHeaders(fail ? 500 : 204, -1);
      ex.close();
    });
    server.start();
    try {
      Model m = model("http://127.0.0.1:" + server.getAddress().getPort());
      List<String> logged = BoxSensorTest.messages(m.getModule("influx").log);
      m.init();
      // The refresh at 0 makes the first batch; the loop waits until the server has seen it.
      m.runTo(0);
      for (int i = 0; i < 50 && requests.get() == 0; i++) {
        Thread.sleep(100);
      }
      // The refreshes at 500 make a second batch, which must arrive despite the earlier failure.
      m.runTo(600);
      for (int i = 0; i < 50 && written.isEmpty(); i++) {
        Thread.sleep(100);
      }
      assertEquals(List.of("Failed to write to Influx"), logged);
      assertTrue(written.stream().anyMatch(l -> l.matches("cell value=0i \\d+")), written::toString);
    } finally {
      server.stop(0);
    }
  }

  @Test
  void writesBooleansAsOneOrZeroOtherValuesAsTextAndSkipsNull() throws Exception {
    try (InfluxWriteServer server = new InfluxWriteServer()) {
      Model m = model(server.getUrl());
      m.init();
      m.runTo(0);
      SimplePhotoCell cell = (SimplePhotoCell) m.getModule("cell");
      // Written straight to the photocell's output: true becomes 1i, null is skipped, text is
      // quoted, and 7 is written as 7.0.
      cell.interrupt.write(true);
      cell.interrupt.write(null);
      cell.interrupt.write("jammed");
      cell.interrupt.write(7);
      // Two lines from the refresh at 0 plus three from the writes above; subList drops the first
      // two.
      List<String> lines = lines(server, 5);
      assertEquals(List.of("cell value=1i", "cell value=\"jammed\"", "cell value=7.0"),
          lines.subList(2, lines.size()).stream().map(l -> l.substring(0, l.lastIndexOf(' '))).toList());
    }
  }

  @Test
  void logsAFailedConnection() {
    // Not a URL at all, so the connection fails at init and is logged.
    Model m = model("not a url");
    List<String> logged = BoxSensorTest.messages(m.getModule("influx").log);
    m.init();
    m.runTo(0);
    assertEquals("Failed to connect to Influx", logged.get(0));
  }
}
