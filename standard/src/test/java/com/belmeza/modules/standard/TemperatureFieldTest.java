/*
 * Tests that TemperatureField puts a TemperatureVolume, stored as the body's temperature property,
 * on the body named by volumeBodyId. The volume is sized like that body. Control messages of type
 * T then set its temperature. A second field names a body that does not exist, and only that field
 * logs.
 */
package com.belmeza.modules.standard;

import static com.belmeza.modules.standard.BoxSensorTest.add;
import static com.belmeza.modules.standard.BoxSensorTest.box;
import static com.belmeza.modules.standard.BoxSensorTest.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belmeza.core.AWRS;
import com.belmeza.heron.v5.Model;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TemperatureFieldTest {

  @Test
  void fieldPutsAVolumeOnItsBodyAndTakesTemperatureMessages() {
    Model model = new Model();
    AWRS oven = box(model, "oven", 1000, 0, 50);
    TemperatureField tf = add(model, "tf", new TemperatureField(), "volumeBodyId", "oven", "temperature", "180");
    add(model, "lost", new TemperatureField(), "volumeBodyId", "nowhere");
    List<String> logged = logged("lost");
    model.init();
    TemperatureVolume tv = oven.getProperty(TemperatureVolume.class, "temperature");
    assertEquals(180.0, tv.getTemperature());
    WHMatrix h = new WHMatrix();
    oven.getAbsoluteTransform(h);
    // The volume is placed with the body's absolute transform before contains is asked about world
    // points.
    tv.updatePosition(h);
    // a box as large as the body (100 x 100 x 100), which stands on its origin (z 0 to 100)
    assertTrue(tv.contains(new W3Vector(1049, -49, 99)));
    // Here x 1051 is 51 from the body's x of 1000, which is past the half width of 50.
    assertFalse(tv.contains(new W3Vector(1051, 0, 50)));
    // A z of -1 lies below the base at z 0.
    assertFalse(tv.contains(new W3Vector(1000, 0, -1)));
    tf.control.messages.write(new ControlMessage("T", Map.of("value", 220.0)));
    assertEquals(220.0, tv.getTemperature());
    // A message of another type leaves the temperature unchanged.
    tf.control.messages.write(new ControlMessage("X", Map.of("value", 20.0)));
    assertEquals(220.0, tv.getTemperature());
    // A T message with no value puts back the configured 180.
    tf.control.messages.write(new ControlMessage("T", Map.of()));
    assertEquals(180.0, tv.getTemperature());
    // Only the field on the missing body nowhere logged, and it logged once.
    assertEquals(List.of("Temeprature field not inited"), logged);
  }
}
