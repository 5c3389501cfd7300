/*
 * Runs a line conveyor that turns its on/off and speed inputs into speed commands for the conveyor
 * controller, and hands out command and sensor skills to other modules. Other modules get those
 * skills through the control endpoint, where the constructor registers both factories, or through
 * createSkill. The skill objects store consumers in the lists held by this conveyor. init wires
 * the controller's sensor and travel ports to routeSensor and routeTravel, which pass each message
 * on to those consumers. Commands from a skill go through the schedule of the module that asked
 * for it, while the on/off and speed handlers use this module's own schedule.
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
import com.belmeza.modulespack.conveyors.CSensor;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.CustomCommand;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.TConveyorIO;
import com.belmeza.modulespack.conveyors.TFLineConveyor;
import com.belmeza.modulespack.conveyors.TravelData;
import com.belmeza.simulation.commons.InfoWindow;
import com.belmeza.utils.PropertyType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.ArrayUtils;

@LogicsModule
public class ConveyorLine2 extends TFLineConveyor implements ISkillFactory {

    @Parameter
    public boolean idleOnStart = false;

    @Parameter
    public String infoContent = "";

    public InputSignal onoffIn = new InputSignal(PropertyType.BOOLEAN);
    public OutputSignal onoffOut = new OutputSignal(PropertyType.BOOLEAN);

    public InputSignal speedIn = new InputSignal(PropertyType.DOUBLE);
    public OutputSignal speedout = new OutputSignal(PropertyType.DOUBLE);

    /**
     * Sensor consumers, each with an optional list of sensor names used as a filter by
     * routeSensor.
     */
    private List<SensorConsumerProxy> consumers = new ArrayList<>();
    /**
     * The removal, flow-out and insertion lists are shared by every commands object this conveyor
     * creates, because the port listeners iterate these lists and not per-object copies.
     */
    private List<Consumer<TravelData>> travelConsumers = new ArrayList<>();
    private List<Consumer<ConveyorBox>> removalConsumers = new ArrayList<>();
    private List<Consumer<ConveyorBox>> flowOutConsumers = new ArrayList<>();
    private List<Consumer<ConveyorBox>> insertionConsumers = new ArrayList<>();

    private final ControlEndpointImpl control = new ControlEndpointImpl("control", this);

    public ConveyorLine2() {
        control.putSkill(ISensorProvider.class, this::createSensors);
        control.putSkill(IConveyorCommands.class, this::createCommands);

        onoffIn.addListener(this::onoffChanged);
        speedIn.addListener(this::writeSpeed);
    }

    /**
     * Takes the model, log and driver from the owning module before running init, so this conveyor
     * can work inside another module without its own setup.
     */
    public void initAsSlave(AbstractModule owner) {
        model = owner.getModel();
        log = owner.log;
        super.init(owner.getDriver());
        init();
    }

    /**
     * On true the stored conveyorSpeed is sent to the controller and on false 0.0 is sent, each in
     * its own serial schedule block, then the state is mirrored on onoffOut.
     */
    private void onoffChanged(Object v) {
        boolean on = (Boolean) v;
        if (on) {
            System.out.println("Accelero a " + conveyorSpeed);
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

    /**
     * Writes onoffOut only when the value differs, so repeating the same input does not raise a
     * new output change.
     */
    private void echoOnOff(boolean signal) {
        boolean oldValue = (Boolean) onoffOut.read();
        if (oldValue != signal) {
            onoffOut.write(signal);
        }
    }

    /**
     * The requested speed is echoed on speedout at once, while the controller receives it through
     * the schedule.
     */
    private void writeSpeed(Object v) {
        speedout.write(((Number) v).doubleValue());
        schedule.startSerial();
        schedule.sendSignal(controller.speedSet, ((Number) v).doubleValue());
        schedule.end();
    }

    @Override
    protected void init() {
        super.init();
        controller.sensorInterested.setListener((port, msg)
                -> routeSensor(port, msg));
        controller.travelInterested.setListener((port, msg)
                -> routeTravel(port, msg));

        // onoffOut is written before onoffIn, so echoOnOff already has a value to compare against
        // if the input write notifies onoffChanged; with idleOnStart false both start as true.
        onoffOut.write(!idleOnStart);
        onoffIn.write(!idleOnStart);

        // The info window appears only when infoContent has visible text, and it is attached to
        // every entity in the end frame's container tree and to its "sensorsOutFrame" frame.
        if (infoContent != null && !infoContent.trim().isEmpty()) {
            InfoWindow iw = InfoWindow.newInfoWindow(this);
            iw.setText(infoContent);
            WFrame wf = endFrameRef.getContainer().getFrame("sensorsOutFrame");
            List<AWRS> cEnts = endFrameRef.getContainer().getTree();
            cEnts.forEach(e -> iw.attach(e, true));
            iw.attach(wf, true);
        }
    }

    /**
     * A consumer registered with no names, or a null name list, receives every catch; one
     * registered with "S1","S2" receives a catch from "S1" but not one from "S3".
     */
    private void routeSensor(InPort<SensorCatch> port, SensorCatch msg) {
        for (int i = 0; i < consumers.size(); i++) {
            SensorConsumerProxy scp = consumers.get(i);
            boolean consume = true;
            if (scp.sensorNames != null && scp.sensorNames.length > 0) {
                consume = ArrayUtils.contains(scp.sensorNames, msg.sensorName);
            }
            if (consume) {
                scp.consumer.accept(msg);
            }
        }
    }

    /**
     * Returns the position s of the first sensor object whose id matches, or NaN when no sensor
     * has that id.
     */
    public double getSensorPosition(int id) {
        CSensor s = sensorObjects.stream().filter((so) -> {
            return so.id == id;
        }).findFirst().orElse(null);
        if (s != null) {
            return s.s;
        }
        return Double.NaN;
    }

    private void routeTravel(InPort<TravelData> port, TravelData msg) {
        travelConsumers.forEach((c) -> c.accept(msg));
    }

    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule m) {
        return control;
    }

    /**
     * Each connected input port's next signal feeds boxes into accept, and several inputs may be
     * connected at once.
     */
    @Behaviour(allowsMultiIn = true)
    public void addInsert(AbstractModule m, TConveyorIO port) {
        port.next.setListener((port0, box)
                -> accept(port0, box));
    }

    @Override
    public <T> T createSkill(Class<T> skillClass, AbstractModule m) {
        if (IConveyorCommands.class.isAssignableFrom(skillClass)) {
            return skillClass.cast(createCommands(m));
        }
        if (ISensorProvider.class.isAssignableFrom(skillClass)) {
            return skillClass.cast(createSensors(m));
        }
        return null;
    }

    /**
     * Each call builds a new commands object bound to the requesting module's schedule, so its
     * signals are queued there and not on this conveyor's schedule.
     */
    public IConveyorCommands createCommands(AbstractModule requiringModule) {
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

        /**
         * Reads this conveyor's current speed directly, so the value does not wait for queued
         * speed commands.
         */
        @Override
        public double speedGet() {
            return getCurrentSpeed();
        }

        /**
         * The port has a single listener, which hands each box to every consumer registered on
         * it; the same holds for flow-out and insertion.
         */
        @Override
        public void registerOnRemoval(Consumer<ConveyorBox> consumer) {
            removalConsumers.add(consumer);
            controller.removeBoxInstance.setListener((port, box)
                    -> removalConsumers.forEach(c -> c.accept(box)));

        }

        @Override
        public void registerOnFlowOut(Consumer<ConveyorBox> consumer) {
            flowOutConsumers.add(consumer);
            flowOut.next.setListener((port, box)
                    -> flowOutConsumers.forEach(c -> c.accept(box)));
        }

        @Override
        public void sendCommandToInput(CustomCommand cc) {
            // Does nothing when no input conveyor is linked; sendCommandToOutput follows the same
            // rule for flowOut.
            if (flowIn != null) {
                cmd.sendSignal(flowIn.customIOCommands, cc);
            }
        }

        @Override
        public void sendCommandToOutput(CustomCommand cc) {
            if (flowOut != null) {
                cmd.sendSignal(flowOut.customIOCommands, cc);
            }
        }

        @Override
        public void registerOnInsertion(Consumer<ConveyorBox> consumer) {
            insertionConsumers.add(consumer);
            controller.insertBoxInstance.setListener((port, box)
                    -> insertionConsumers.forEach(c -> c.accept(box)));
        }
    }

    private class SensorProviderImpl implements ISensorProvider {

        @Override
        public void registerOnSensors(Consumer<SensorCatch> consumer, String... sensorNames) {
            SensorConsumerProxy scp = new SensorConsumerProxy();
            scp.consumer = consumer;
            scp.sensorNames = sensorNames;
            consumers.add(scp);
        }

        @Override
        public void registerOnTravel(Consumer<TravelData> consumer) {
            travelConsumers.add(consumer);
        }

        @Override
        public void travelSensorAdd(double distance, Object userData) {
            addTravelSensor(distance, userData);
        }
    }
}
