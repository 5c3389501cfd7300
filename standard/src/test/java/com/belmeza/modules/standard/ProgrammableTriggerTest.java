/*
 * Checks ProgrammableTrigger: a click on the model named by modelName calls the logics method
 * named by triggerMethodName. A name with no matching method is logged during init, and clicks on
 * that trigger call nothing.
 */
package com.belmeza.modules.standard;

import static org.junit.jupiter.api.Assertions.*;

import com.belmeza.core.AWRS;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.heron.v5.Model;

import java.awt.Point;

import org.junit.jupiter.api.Test;

class ProgrammableTriggerTest {

  public static class Buttons extends ProgrammableLogics {
    int presses;

    public void press() {
      presses++;
    }
  }

  @Test
  void clickOnTheBodyCallsTheMethod() {
    Model m = new Model(true);
    AWRS button = new AWRS("button");
    // The body gives the view something to hit; the first click below lands on it and the second
    // misses.
    button.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(50, 50, 20), null)));
    m.getDriver().addObjects(button.getTree());
    for (String[] t : new String[][] {{"good", "press"}, {"bad", "nosuch"}}) {
      m.addModule(t[0], new ProgrammableTrigger());
      m.setParameter(t[0], "logicClassName", Buttons.class.getName());
      m.setParameter(t[0], "modelName", "button");
      m.setParameter(t[0], "triggerMethodName", t[1]);
    }
    // The missing method is reported during init, so the handler must be open before it.
    try (PLModuleTest.Logs logs = new PLModuleTest.Logs()) {
      m.init();
      assertTrue(logs.has("Unable to find method: nosuch"));
    }
    m.runTo(0);
    m.getDriver().getViewer().getView().click(new Point(10, -20));
    m.getDriver().getViewer().getView().click(new Point(200, 0));
    // Both triggers watch the same button, so the single hit reaches both, but only "good" has a
    // method to call.
    assertEquals(1, ((Buttons) PLModuleTest.logics(m, "good")).presses);
    assertEquals(0, ((Buttons) PLModuleTest.logics(m, "bad")).presses);
  }
}
