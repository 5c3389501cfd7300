/*
 * Switches a scene object, found by geomId, between an on and an off colour by overlaying or
 * resetting its appearance. init looks the object up and builds both overlays from the colour
 * strings. When onAtStart is true, the model's own look counts as on, so turnOn resets it and
 * turnOff overlays the off colour; otherwise it works the other way round. Other modules get ILamp
 * skills from the endpoint, and these queue each call on the requesting module's commands.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.elements.WOverlayAppearance;
import com.belmeza.geometry.visual.WAppearance;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;

import java.awt.Color;

@LogicsModule
public class ColouredLamp extends com.belmeza.heron.v5.Module {

  @Parameter
  public String geomId;

  @Parameter
  public String onColor;

  @Parameter
  public String offColor;

  @Parameter
  public boolean onAtStart;

    /**
     * The endpoint takes this module's id as its name and holds the ILamp skill factory that the
     * constructor registers.
     */
    protected ControlEndpointImpl endpoint = new ControlEndpointImpl(this.id, this);
  
  protected AWRS lamp;

  protected WOverlayAppearance onApp;

  protected WOverlayAppearance offApp;

  /**
   * With onAtStart true, onApp is never shown, so a colour set through setColor only shows when
   * onAtStart is false.
   */
  public void turnOn() {
    if (onAtStart) {
      schedule.getDriver().resetAppearance(lamp, true);
    } else {
      schedule.getDriver().setOverlayAppearance(lamp, onApp, true);
    }
  }

  public void turnOff() {
    if (onAtStart) {
      schedule.getDriver().setOverlayAppearance(lamp, offApp, true);
    } else {
      schedule.getDriver().resetAppearance(lamp, true);
    }
  }

  public void setOnColor(Color color) {
    // The colour is used as both diffuse and emissive at full overlay strength, so the lamp looks
    // lit whatever the scene lighting.
    WAppearance a = new WAppearance(color);
    a.emissiveColor.setColor(color);
    this.onApp = new WOverlayAppearance(a);
    this.onApp.diffuseOverlay = 1.0F;
    this.onApp.emissiveOverlay = 1.0F;
  }

  public void setOffColor(Color color) {
    WAppearance a = new WAppearance(color);
    a.emissiveColor.setColor(color);
    this.offApp = new WOverlayAppearance(a);
    this.offApp.diffuseOverlay = 1.0F;
    this.offApp.emissiveOverlay = 1.0F;
  }

  public ColouredLamp() {
      endpoint.putSkill(ILamp.class, this::createSkill);
  }

  @Override
  protected void init() {
    lamp = this.getDriver().getObject(geomId);
    setOnColor(decodeColor(onColor));
    setOffColor(decodeColor(offColor));
  }

  private Color decodeColor(String color) {
    if (color != null) {
      // A missing prefix is added before decoding, so "FF0000" becomes "0xFF0000", which is red;
      // Color.decode throws NumberFormatException on strings that are not numbers.
      if (color.startsWith("0x")) {
        return Color.decode(color);
      } else {
        Color c = Color.decode("0x" + color);
        if (c != null) {
          return c;
        }
      }
    }
    // A null string gives orange.
    return Color.ORANGE;
  }

    @BehaviourProvider
    public ControlEndpoint getOut(AbstractModule m) {
        return endpoint;
    }

    public ILamp createSkill(AbstractModule requiringModule) {
        return new LampImpl(new HeronCommands(requiringModule.getSchedule()));
    }

  
  private class LampImpl implements ILamp {
    private HeronCommands cmd;

    public LampImpl(HeronCommands cmd) {
        this.cmd = cmd;
    }
    
    @Override
    public void turnOn() {
      cmd.callFunction(ColouredLamp.this::turnOn);
    }

    @Override
    public void turnOff() {
      cmd.callFunction(ColouredLamp.this::turnOff);
    }

    @Override
    public void setColor(Color color) {
        // Only the on overlay is replaced; the off colour stays as it was after init.
        cmd.callFunction(() -> setOnColor(color));
    }
  }
}
