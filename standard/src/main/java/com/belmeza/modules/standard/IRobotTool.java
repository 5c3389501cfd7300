/*
 * Lets a robot tool report its tcp as a string.
 */
package com.belmeza.modules.standard;

public interface IRobotTool {
    public String getTcp();
}
