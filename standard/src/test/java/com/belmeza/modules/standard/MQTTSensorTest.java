/*
 * Publishes sensor readings from the model to a local MQTT broker and checks them with a
 * subscriber on the run's topic tree. Each test builds boxes and a sensor module whose id and
 * topic carry a random run suffix. It moves or deletes boxes between runTo steps and then takes
 * the queued payloads of that topic, each of the form {t:<ms>, v: <value>}. The subscriber
 * connects before each test and disconnects after it. The payloads show a box sensor publishing
 * nothing while it finds nothing to report.
 */
package com.belmeza.modules.standard;

import static com.belmeza.modules.standard.BoxSensorTest.add;
import static com.belmeza.modules.standard.BoxSensorTest.box;
import static com.belmeza.modules.standard.BoxSensorTest.logged;
import static com.belmeza.modules.standard.BoxSensorTest.moveTo;
import static com.belmeza.modules.standard.BoxSensorTest.set;
import static com.belmeza.modules.standard.RaySensorTest.eye;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.core.AWRS;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * PhotoCell, DistanceRanger, MqttRFIDSensor, MqttWeightSensor and TemperatureSensor, publishing on
 * the mosquitto broker of this machine (127.0.0.1:1883, started by .ci/run).
 */
class MQTTSensorTest {

  private static final String BROKER = "tcp://127.0.0.1:1883";
  /** Module ids (the modules' MQTT client ids) and topics are unique to this test run. */
  private final String run = UUID.randomUUID().toString().substring(0, 8);
  /**
   * One queue per topic. The subscriber callback fills them on the MQTT client's thread while the
   * test thread polls them, hence the concurrent map and blocking queues.
   */
  private final Map<String, BlockingQueue<String>> arrived = new ConcurrentHashMap<>();
  private final Model model = new Model();
  private MqttClient sub;

  @BeforeEach
  void subscribe() throws MqttException {
    sub = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
    sub.connect();
    // The "#" wildcard catches every sensor topic of this run, with qos 1.
    sub.subscribe("i7/" + run + "/#", 1, (topic, m) -> queue(topic).add(new String(m.getPayload())));
  }

  @AfterEach
  void close() throws MqttException {
    sub.disconnect();
    sub.close();
  }

  private BlockingQueue<String> queue(String topic) {
    return arrived.computeIfAbsent(topic, t -> new LinkedBlockingQueue<>());
  }

  /** Adds a sensor publishing with qos 1 every 100 ms on its own topic. */
  private <M extends AbstractModule> M sensor(String id, M module, String... params) {
    // The run suffix keeps the client id apart from other runs on the same broker.
    String mid = id + "-" + run;
    // Common parameters first; params set afterwards can override them, as the broker in
    // sensorsThatCannotStartLogWhy does.
    add(model, mid, module, "topic", "i7/" + run + "/" + id, "broker", BROKER, "qos", "1", "refreshInterval", "100");
    set(model, mid, params);
    return module;
  }

  /** The first n messages published on the sensor's topic (waiting at most 5 s for each). */
  private List<String> messages(String id, int n) throws InterruptedException {
    List<String> got = new ArrayList<>();
    // Stops after n messages or at the first 5 s wait with nothing new, so the list can be shorter
    // than n.
    for (String m; got.size() < n && (m = queue("i7/" + run + "/" + id).poll(5, TimeUnit.SECONDS)) != null; ) {
      got.add(m);
    }
    return got;
  }

  private void boxSensor(String id, AbstractModule module) {
    // Box sensors watch body "vol" for objects marked "item".
    sensor(id, module, "sensorGeometryId", "vol", "marker", "item");
  }

  @Test
  void photoCellPublishesOneWhileAMarkedObjectOverlaps() throws Exception {
    box(model, "vol", 0, 0, 50);
    AWRS a = box(model, "a", 500, 0, 50, "item", true);
    // Overlaps vol but carries no marker, so it never counts.
    box(model, "plain", 0, 0, 50);
    boxSensor("pc", new PhotoCell());
    model.init();
    model.runTo(50);
    moveTo(a, 90, 0);
    model.runTo(150);
    moveTo(a, 500, 0);
    // A new marked box inside vol keeps the reading at 1 at 200 after a has left; deleting it
    // gives 0 at 300.
    AWRS late = box(model, "late", -60, 30, 50, "item", true);
    model.runTo(250);
    model.getDriver().deleteObject(late, true);
    model.runTo(350);
    assertEquals(List.of("{t:0, v: 0}", "{t:100, v: 1}", "{t:200, v: 1}", "{t:300, v: 0}"), messages("pc", 4));
    // destroy disconnects: a client that takes over the module's client id ends no connection of it
    List<String> lost = logged("pc-" + run);
    model.destroy();
    MqttClient next = new MqttClient(BROKER, "pc-" + run, new MemoryPersistence());
    next.connect();
    Thread.sleep(500);
    next.disconnect();
    next.close();
    // No message was logged, so the module's connection had already ended at destroy.
    assertEquals(List.of(), lost);
  }

  @Test
  void distanceRangerPublishesTheDistanceToTheNearestMarkedObject() throws Exception {
    eye(model, 0);
    AWRS a = box(model, "a", 300, 0, 50, "item", true);
    AWRS b = box(model, "b", 600, 0, 50, "item", true);
    // Nearer than a but unmarked, so the ranger ignores it.
    box(model, "plain", 150, 0, 50);
    sensor("dr", new DistanceRanger(), "sensorFrameId", "src.eye", "marker", "item", "maxDistance", "600");
    model.init();
    model.runTo(50);
    moveTo(a, 300, 500);
    model.runTo(150);
    moveTo(b, 700, 0); // 650 away, beyond maxDistance
    model.runTo(250);
    // 250 is a's position 300 less its half size 50. Once a moves off the ray, b gives 600 − 50 =
    // 550.
    assertEquals(List.of("{t:0, v: 250.0}", "{t:100, v: 550.0}", "{t:200, v: -1}"), messages("dr", 3));
  }

  @Test
  void rfidSensorPublishesTheCodeOfEachMarkedObjectInside() throws Exception {
    box(model, "vol", 0, 0, 50);
    AWRS t1 = box(model, "t1", 0, 0, 10, "item", true, "code", "A1");
    AWRS t2 = box(model, "t2", 20, 20, 10, "item", true, "code", "B2");
    // Marked but without a code, so nothing is published for it.
    box(model, "blank", -20, 0, 10, "item", true);
    // Has a code but no marker, so it is ignored.
    box(model, "other", 0, -20, 10, "code", "Z9");
    boxSensor("rfid", new MqttRFIDSensor());
    model.init();
    model.runTo(50);
    moveTo(t2, 400, 0);
    model.runTo(150);
    moveTo(t1, 400, 0);
    model.runTo(250);
    box(model, "t3", 0, 0, 10, "item", true, "code", "C3");
    model.runTo(350);
    // Each code inside gets its own message. At 200 nothing marked is inside and nothing is
    // published.
    assertEquals(List.of("{t:0, v: A1}", "{t:0, v: B2}", "{t:100, v: A1}", "{t:300, v: C3}"), messages("rfid", 4));
  }

  @Test
  void weightSensorPublishesTheSumOfTheWeightsInside() throws Exception {
    box(model, "vol", 0, 0, 50);
    AWRS a = box(model, "a", 0, 0, 10, "item", true, "weight", 2.5);
    AWRS b = box(model, "b", 30, 30, 10, "item", true, "weight", 4);
    // Marked but without a weight, so it adds nothing.
    box(model, "light", -30, 0, 10, "item", true);
    box(model, "other", 0, -30, 10, "weight", 100.0);
    boxSensor("ws", new MqttWeightSensor());
    model.init();
    model.runTo(50);
    moveTo(b, 300, 0);
    model.runTo(150);
    moveTo(a, 300, 0);
    model.runTo(250);
    // 2.5 + 4 = 6.5. The unmarked 100 is never counted. An empty volume still publishes 0.0.
    assertEquals(List.of("{t:0, v: 6.5}", "{t:100, v: 2.5}", "{t:200, v: 0.0}"), messages("ws", 3));
  }

  /** The values published in the first n messages on the sensor's topic. */
  private double[] values(String id, int n) throws InterruptedException {
    // Strips everything up to "v: " and the closing brace, then parses the rest.
    return messages(id, n).stream().mapToDouble(m -> Double.parseDouble(m.replaceAll(".*v: |}", ""))).toArray();
  }

  private TemperatureSensor thermometer(String id, String timeConstant) {
    // Starts at 20 degrees and reads every 500 ms.
    return sensor(id, new TemperatureSensor(), "sensorFrameId", "src.eye", "startTemperature", "20", "timeConstant",
        timeConstant, "refreshInterval", "500");
  }

  @Test
  void temperatureSensorFollowsTheVolumeAroundItAndReturnsToItsStart() throws Exception {
    eye(model, 0);
    thermometer("ts", "1000");
    AWRS oven = box(model, "oven", 0, 0, 60);
    // the field starts after the sensor: its volume is found through the temperature property
    add(model, "tf", new TemperatureField(), "volumeBodyId", "oven", "temperature", "180");
    model.init();
    model.runTo(1200);
    model.getDriver().deleteObject(oven, true);
    model.runTo(2200);
    // 90 % of the step after half the time constant, 99 % after it; x100
    assertArrayEquals(new double[] {2000, 16400, 17840, 17840, 3584}, values("ts", 5), 1e-6);
  }

  @Test
  void temperatureSensorRules() throws Exception {
    eye(model, 0);
    // A large volume that holds the eye at the origin.
    AWRS big = box(model, "big", 400, 0, 450);
    box(model, "near", 100, 0, 20);
    add(model, "tbig", new TemperatureField(), "volumeBodyId", "big", "temperature", "100");
    TemperatureField near = add(model, "tnear", new TemperatureField(), "volumeBodyId", "near", "temperature", "50");
    thermometer("ts", "0"); // taken as 1000
    model.init();
    model.runTo(550);
    // the volume containing the frame wins over a nearer origin; without one the nearest origin wins
    moveTo(big, 2000, 0);
    model.runTo(1200);
    // a new temperature restarts the law from the last reading
    near.control.messages.write(new ControlMessage("T", Map.of("value", 60.0)));
    model.runTo(2200);
    // At 500: 20 + 0.9 × (100 − 20) = 92. After big moves away, near's 50 takes over, yet 92 is
    // read at 1000 and 1500. The new 60 set at 1200 gives 92 + 0.9 × (60 − 92) = 63.2 at 2000.
    assertArrayEquals(new double[] {2000, 9200, 9200, 9200, 6320}, values("ts", 5), 1e-6);
  }

  @Test
  void sensorsThatCannotStartLogWhy() throws Exception {
    box(model, "vol", 0, 0, 50);
    // Port 1 refuses the connection, so the connect fails.
    sensor("off", new PhotoCell(), "broker", "tcp://127.0.0.1:1", "sensorGeometryId", "vol", "marker", "item");
    List<String> off = logged("off-" + run);
    // without its frame a sensor never connects
    sensor("dr", new DistanceRanger(), "sensorFrameId", "src.nowhere");
    // eye is never called in this test, so src.eye is missing for the thermometer as well. It logs
    // the same text as the ranger.
    thermometer("ts", "1000");
    List<String> dr = logged("dr-" + run), ts = logged("ts-" + run);
    model.init();
    model.runTo(500);
    // a failed connect is logged and the sensor never checks
    assertEquals(List.of("Connecting to broker: {0}", "reason {0}", "msg {0}", "loc {0}", "cause {0}", "excep {0}"), off);
    assertEquals(List.of("Distance sensor init failed, could not find frame src.nowhere"), dr);
    assertEquals(List.of("Distance sensor init failed, could not find frame src.eye"), ts);
  }
}
