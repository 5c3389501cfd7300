/*
 * Models an arc-shaped conveyor built on TFArcConveyor, driven by on/off and speed signals that
 * become speedSet signals on the controller. It offers two skills through one control endpoint: a
 * command object that sends box and speed signals on the caller's schedule, and a sensor provider
 * that records consumers. In init the direction sets ccw before super.init() runs; after that call
 * the controller's sensor and travel ports are wired to routing methods, which fan each message
 * out to those recorded consumers. The consumer lists are fields of the outer class, so every
 * skill instance shares them.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.InPort;
import com.belmeza.heron.v5.InputSignal;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ATConveyor;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.CustomCommand;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.TConveyorIO;
import com.belmeza.modulespack.conveyors.TFArcConveyor;
import com.belmeza.modulespack.conveyors.TravelData;
import com.belmeza.simulation.commons.InfoWindow;
import com.belmeza.utils.PropertyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

// A representation of a conveyor on which a ConveyorBox can act 
@LogicsModule
public class ConveyorArc extends TFArcConveyor {

    /**
     * When true, init writes false to both on/off signals, so the conveyor starts idle; the
     * default false starts it running.
     */
    @Parameter
    public boolean idleOnStart = false;
    
    
    /**
     * Text for an info window; null, empty or whitespace-only text creates no window.
     */
    @Parameter
    public String infoContent = "";

    /**
     * Null or "left" makes ccw true; any other value, such as "right", makes it false.
     */
    @Parameter
    public String direction;

    
    /**
     * Boolean input; true sends conveyorSpeed as the controller's speed, false sends 0.0.
     */
    public InputSignal onoffIn = new InputSignal(PropertyType.BOOLEAN);
    /**
     * Any numeric value is accepted, as it is read through Number.doubleValue.
     */
    public InputSignal speedIn = new InputSignal(PropertyType.DOUBLE);
    public OutputSignal speedout = new OutputSignal(PropertyType.DOUBLE);


    /**
     * Echo of the on/off state, written only when the value changes.
     */
    public OutputSignal onoffOut = new OutputSignal(PropertyType.BOOLEAN);

    /**
     * Filled by SensorProviderImpl and read by routeSensor for each sensor message.
     */
    private List<SensorConsumerProxy> consumers = new ArrayList<>();
    private List<Consumer<TravelData>> travelConsumers = new ArrayList<>();
    /**
     * Removal, flow-out and insertion consumers are shared by every ConveyorCommandsImpl created
     * for this conveyor.
     */
    private List<Consumer<ConveyorBox>> removalConsumers = new ArrayList<>();
    private List<Consumer<ConveyorBox>> flowOutConsumers = new ArrayList<>();
    private List<Consumer<ConveyorBox>> insertionConsumers = new ArrayList<>();
    /**
     * The one endpoint getControl returns to every connected module.
     */
    private final ControlEndpointImpl control = new ControlEndpointImpl("control", this);

    
    public ConveyorArc() {
        // Each skill request calls these factories, so every requesting module gets a new skill
        // object.
        control.putSkill(ISensorProvider.class, this::createSensors);
        control.putSkill(IConveyorCommands.class, this::createCommands);
        
        onoffIn.addListener(this::onoffChanged);
        speedIn.addListener(this::writeSpeed);
    }


    @Override
    protected void init() {
        ccw = direction == null || direction.equals("left");
        super.init();
        // These listeners are set only after super.init(), and route through the consumer lists.
        controller.sensorInterested.setListener((port,msg) -> routeSensor(port,msg));
        controller.travelInterested.setListener((port,msg) -> routeTravel(port,msg));

        // With idleOnStart false, both signals become true and the conveyor starts at
        // conveyorSpeed.
        onoffOut.write(!idleOnStart);
        onoffIn.write(!idleOnStart);
        // trim() makes a value like "   " count as blank.
        if(infoContent!=null && !infoContent.trim().isEmpty()){
            
            InfoWindow iw = InfoWindow.newInfoWindow(this);
            iw.setText(infoContent);
            WFrame wf = endFrameRef.getContainer().getFrame("sensorsOutFrame");
            List<AWRS> cEnts = endFrameRef.getContainer().getTree();

            // The window is attached to every entity in the end frame's container tree and to
            // sensorsOutFrame.
            cEnts.forEach(e -> iw.attach(e, true));
            
            iw.attach(wf, true);
        }

        // Commands arriving on flowOut's port are forwarded to flowIn, so the listener is set only
        // when flowIn is connected.
        if (flowIn != null) {
            flowOut.customIOCommands.setListener((port, command) -> routeCustomCommands(port, command));
        }
    }
    
    

    private void onoffChanged(Object v) {

        // A null value fails to unbox and a non-Boolean value fails the cast.
        boolean on = (boolean) v;
        if (on) {
            System.out.println("Accelero a " + conveyorSpeed);
            // The speed change goes through the schedule as a serial block, not as a direct port
            // write.
            schedule.startSerial();
            schedule.sendSignal(controller.speedSet, conveyorSpeed);
            schedule.end();
        } else {
            System.out.println("Stoppo");
            schedule.startSerial();
            schedule.sendSignal(controller.speedSet, 0.0);
            schedule.end();
        }

        echoOnOff(on);
    }

    private void echoOnOff(boolean signal) {
        // onoffOut holds a Boolean from init, so the cast succeeds once init has run.
        boolean oldValue = (Boolean) onoffOut.read();
        if (oldValue != signal) {
            onoffOut.write(signal);
        }
    }
    
    
    private void writeSpeed(Object v){
        // speedout is updated at once, while the controller's speed change waits on the schedule.
        speedout.write(((Number)v).doubleValue());
        schedule.startSerial();
        schedule.sendSignal(controller.speedSet, ((Number)v).doubleValue());
        schedule.end();
    }

    private void routeSensor(InPort<SensorCatch> port, SensorCatch msg) {

        for (int i = 0; i < consumers.size(); i++) {
            SensorConsumerProxy scp = consumers.get(i);

            // an empty or missing name filter means the consumer receives every sensor
            boolean shouldConsume = true;
            if (scp.sensorNames != null && scp.sensorNames.length > 0) {
                // With names {"S1"}, a message from "S2" is skipped; the list is searched once per
                // consumer and message.
                shouldConsume = Arrays.asList(scp.sensorNames).contains(msg.sensorName);
            }

            if (shouldConsume) {
                scp.consumer.accept(msg);
            }
        }
    }

    private void routeTravel(InPort<TravelData> port, TravelData msg) {
        // Travel messages are not filtered; each consumer gets every one.
        travelConsumers.forEach(c -> c.accept(msg));
    }

    private void routeCustomCommands(InPort<CustomCommand> inport, CustomCommand command) {
        schedule.startSerial();
        schedule.sendSignal(flowIn.customIOCommands, command);
        schedule.end();
    }

    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule m) {
        return control;
    }

    @Behaviour(allowsMultiIn = true)
    public void addInsert(AbstractModule m, TConveyorIO port) {
        // As several feeders may connect, each port gets its own listener and every box it sends
        // goes to accept.
        port.next.setListener((from, box) -> accept(from, box));
    }

    public IConveyorCommands createCommands(AbstractModule requiringModule) {
        // Commands run on the requiring module's schedule, not this conveyor's.
        return new ConveyorCommandsImpl(new HeronCommands(requiringModule.getSchedule()));
    }

    public ISensorProvider createSensors(AbstractModule requiringModule) {
        return new SensorProviderImpl();
    }

    public class ConveyorCommandsImpl implements IConveyorCommands {

        private HeronCommands cmd;

        public ConveyorCommandsImpl(HeronCommands cmd) {
            this.cmd = cmd;
            addTravelSensor(currentSpeed, debug);
        }

        @Override
        public void lock(ConveyorBox box) {
            // lock, release, insert and remove each send the box on the matching controller port.
            cmd.sendSignal(controller.lockBoxInstance, box);
        }

        @Override
        public void release(ConveyorBox box) {
            cmd.sendSignal(controller.releaseBoxInstance, box);
        }

        @Override
        public void insert(ConveyorBox box) {
            cmd.sendSignal(controller.insertBoxInstance, box);
        }

        @Override
        public void remove(ConveyorBox box) {
            cmd.sendSignal(controller.removeBoxInstance, box);
        }

        @Override
        public void speedSet(double s) {
            cmd.sendSignal(controller.speedSet, s);
        }

        @Override
        public double speedGet() {
            // Read at once, not through the schedule.
            return getCurrentSpeed();
        }

        @Override
        public void registerOnRemoval(Consumer<ConveyorBox> consumer) {
            // The port's single listener hands each box to every consumer registered on it. The
            // same goes for insertion and flow-out below.
            removalConsumers.add(consumer);
            // setListener runs again on each registration, and each time sets a listener that
            // reads the whole shared list.
            controller.removeBoxInstance.setListener((port, box) -> removalConsumers.forEach(c -> c.accept(box)));
        }

        @Override
        public void registerOnInsertion(Consumer<ConveyorBox> consumer) {
            insertionConsumers.add(consumer);
            controller.insertBoxInstance.setListener((port, box) -> insertionConsumers.forEach(c -> c.accept(box)));
        }

        @Override
        public void registerOnFlowOut(Consumer<ConveyorBox> consumer) {
            flowOutConsumers.add(consumer);
            flowOut.next.setListener((port, box) -> flowOutConsumers.forEach(c -> c.accept(box)));
        }

        @Override
        public void sendCommandToInput(CustomCommand cc) {
            // With no flowIn connected the command is dropped.
            if (flowIn != null) {
                cmd.sendSignal(flowIn.customIOCommands, cc);
            }
        }

        @Override
        public void sendCommandToOutput(CustomCommand cc) {
            // With no flowOut connected the command is dropped.
            if (flowOut != null) {
                cmd.sendSignal(flowOut.customIOCommands, cc);
            }
        }

    }

    private class SensorProviderImpl implements ISensorProvider {

        @Override
        public void registerOnSensors(Consumer<SensorCatch> consumer, String... sensorNames) {
            SensorConsumerProxy scp = new SensorConsumerProxy();
            scp.consumer = consumer;
            // Called with no names, the array is empty and the consumer gets every sensor.
            scp.sensorNames = sensorNames;
            consumers.add(scp);
        }

        @Override
        public void registerOnTravel(Consumer<TravelData> consumer) {
            travelConsumers.add(consumer);
        }

        @Override
        public void travelSensorAdd(double distance, Object userData) {
            // Both values go straight to addTravelSensor.
            addTravelSensor(distance, userData);
        }

    }

}
