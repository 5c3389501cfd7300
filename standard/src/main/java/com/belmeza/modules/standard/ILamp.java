/*
 * Switches a lamp on or off and sets its color.
 */
package com.belmeza.modules.standard;

import java.awt.Color;

public interface ILamp {
    
    public void turnOn();
    public void turnOff();
    public void setColor(Color color);
    
}
