/*
 * Checks that an Encoder on a translational joint splits each change of the joint value into a
 * high and a low 16-bit word, and that an encoder naming a missing joint logs a warning. The words
 * are gathered through listeners on valueHW and valueLW, and the joint is moved only after init.
 */
package com.belmeza.modules.standard;

import static com.belmeza.modules.standard.BoxSensorTest.add;
import static com.belmeza.modules.standard.BoxSensorTest.logged;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.core.joints.WTranslationalJoint;
import com.belmeza.heron.v5.Model;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WAxis;
import com.belmeza.matrix.WHMatrix;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EncoderTest {

  @Test
  void encoderWritesEachJointChangeAsTwoWords() {
    Model model = new Model();
    AWRS base = new AWRS("base"), slider = new AWRS("slider");
    new WTranslationalJoint(base, slider, new WHMatrix(), new WAxis(new W3Vector(), new W3Vector(1, 0, 0)));
    model.getDriver().addObjects(base.getTree());
    Encoder enc = add(model, "enc", new Encoder(), "axisName", "slider.T", "k", "1000", "offset", "0.5");
    // This encoder's axis names no joint in the model, so init logs for it and it writes nothing.
    Encoder lost = add(model, "lost", new Encoder(), "axisName", "nowhere.T");
    List<String> logged = logged("lost");
    List<Object> words = new ArrayList<>();
    enc.valueHW.addListener(words::add);
    enc.valueLW.addListener(words::add);
    model.init();
    AWJointVariable j = model.getDriver().getJoint("slider.T");
    j.setValue(70.0001); // 70000.6 rounds to 70001 = 1 * 65536 + 4465
    j.setValue(-0.0025); // -2 = 0xFFFFFFFE
    // Writing the same value again adds no words, so only four are expected.
    j.setValue(-0.0025);
    // The high word of -2 is 0xFFFF, which reads as -1 as a short.
    assertEquals(List.of((short) 1, (short) 4465, (short) -1, (short) -2), words);
    // The logger keeps the unformatted pattern, not the joint name.
    assertEquals(List.of("Could not find joint {0}"), logged);
  }
}
