/*
 * Commands a conveyor module offers: acting on single boxes, setting and reading belt speed,
 * subscribing to box removal, insertion and flow-out, and forwarding custom commands to the input
 * or output side.
 */
package com.belmeza.modules.standard;

import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.CustomCommand;

import java.util.function.Consumer;

public interface IConveyorCommands {
    
    public void lock(ConveyorBox box);
    public void release(ConveyorBox box);
    public void insert(ConveyorBox box);
    public void remove(ConveyorBox box);
    public void speedSet(double speed);
    public double speedGet();
    
    public void registerOnRemoval(Consumer<ConveyorBox> listener);
    public void registerOnInsertion(Consumer<ConveyorBox> listener);
    public void registerOnFlowOut(Consumer<ConveyorBox> listener);

    public void sendCommandToInput(CustomCommand cc);
    public void sendCommandToOutput(CustomCommand cc);
    
}
