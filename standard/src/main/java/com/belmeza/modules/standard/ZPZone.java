/*
 * Controls one conveyor zone as a numbered state machine. Sensor callbacks registered in onInit
 * write the box and boxOnCenter variables, and the state methods poll them to run, stop or restart
 * the zone's belt. The zone reports its own free or occupied state upstream through the previous
 * consumer, and receives the downstream state through accept, which writes nextFree. onInit must
 * run before onStart because the state methods use the sensors and commands it creates.
 */
package com.belmeza.modules.standard;

import com.belmeza.modulespack.conveyors.SensorCatch;

import java.util.function.Consumer;

public class ZPZone extends StateMachine implements Consumer<Boolean>{
    public final ConveyorLine2 conveyor;
    private ISensorProvider sensors;
    private IConveyorCommands commands;

    public SimpleStateVar box = new SimpleStateVar();
    public SimpleStateVar free = new SimpleStateVar();
    public SimpleStateVar boxOnCenter = new SimpleStateVar();
    public SimpleStateVar boxOut = new SimpleStateVar();
    /**
     * Starts true, so until a downstream zone reports false, state 400 lets each centred box pass
     * without stopping the belt.
     */
    public SimpleStateVar nextFree = new SimpleStateVar(true);
    /**
     * Stays null for a first zone whose module has no upstream port, so every call is
     * null-checked.
     */
    private Consumer<Boolean> previous;
    public void setPrevious(Consumer<Boolean> previous){
        this.previous = previous;
    }

    public ZPZone(ConveyorLine2 conveyor){
        this.conveyor = conveyor;
    }

    @Override
    public void onStart() {
        free.write(true);
        if (previous != null) {
            previous.accept(true);      // at start the zone is free, so the previous zone is notified
        }
        switchState(100);
    }

    void wireZone(){
        super.wire();
    }


    @Override
    public void onInit() {
        sensors = conveyor.createSkill(ISensorProvider.class, this.module);
        commands = conveyor.createSkill(IConveyorCommands.class, this.module);

        sensors.registerOnSensors(this::onEnter,"boxIn");
        sensors.registerOnSensors(this::onCenter,"boxCenter");
    }

    public void state_100(){                                                   // wait
        if (box.read() != null) {                          // boxIn
            // Clears the stored box so the same arrival does not fire again when the machine
            // returns to state 100.
            box.readAndForget();
            if (previous != null) {
                // The upstream zone learns this zone is occupied as soon as a box enters, not when
                // it reaches the centre.
                previous.accept(false);
            }
            switchState(200);
        }
    }

    public void state_200(){                                                   // accept Box
        // The speed command and state switch are issued inside a serial schedule block; states
        // 2000 and 2100 use the same pattern.
        schedule.startSerial();
        commands.speedSet(conveyor.conveyorSpeed);
        switchState(300);
        schedule.end();
    }

    public void state_300(){                                                    // center
        if (boxOnCenter.readBoolean()){
            switchState(400);
        }
    }

    public void state_400(){
        // Downstream free: release upstream and pass the box on; otherwise go to 2000 to stop the
        // belt.
        if ((Boolean) nextFree.read()){
            if (previous != null) {
                previous.accept(true);
            }
            switchState(500);
        }else {
            switchState(2000);
        }
    }

    public void state_500(){
        // Resets the centre flag so the next box must trip the centre sensor again before state
        // 400 is reached.
        boxOnCenter.write(false);
        switchState(100);                                           // loop because of other boxes
    }

    public void state_2000(){                                       // next zone is occupied: stop the belt and wait
        schedule.startSerial();
        commands.speedSet(0);
        switchState(2100);
        schedule.end();
    }

    public void state_2100(){
        if ((Boolean) nextFree.read()) {
            if (previous != null) {
                previous.accept(true);
            }
            schedule.startSerial();
            commands.speedSet(conveyor.conveyorSpeed);
            switchState(500);
            schedule.end();
        }
    }

    private void onEnter(SensorCatch sensorCatch){
        setVar(box, sensorCatch.box);
    }

    private void onCenter(SensorCatch sensorCatch){
        setVar(boxOnCenter, true);

    }

    private void onExit(SensorCatch sensorCatch){
    }

    @Override
    public void accept(Boolean value) {
        // Written only with Boolean values, which lets states 400 and 2100 cast the read result
        // directly.
        setVar(nextFree, value);
    }
}
