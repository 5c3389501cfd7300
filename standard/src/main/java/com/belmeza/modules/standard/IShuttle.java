/*
 * Shuttle with indexed positions that hold boxes: shifting it, putting, taking and reading a box
 * per position, reading the current shift, and listening on a position.
 */
package com.belmeza.modules.standard;

import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;

import java.util.function.Consumer;

public interface IShuttle {

    public void shuttle();

    public void insert(int pos, ConveyorBox box);
  
    public void remove(int pos);

    public ConveyorBox get(int pos);

    public int getCurrentShift();

    public void registerOnPosition(int index, Consumer<SensorCatch> listener);
    
}
