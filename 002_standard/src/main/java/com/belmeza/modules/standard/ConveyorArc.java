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

@LogicsModule
public class ConveyorArc extends TFArcConveyor {


    @Parameter
    public boolean idleOnStart;
    @Parameter
    public String infoContent;
    @Parameter
    public String direction;
    public InputSignal onoffIn = new InputSignal(PropertyType.BOOLEAN);
    public InputSignal speedIn = new InputSignal(PropertyType.DOUBLE);
    public OutputSignal speedout = new OutputSignal(PropertyType.DOUBLE);
    public OutputSignal onoffOut = new OutputSignal(PropertyType.BOOLEAN);

    private List<SensorConsumerProxy> consumers = new ArrayList<>();
    private List<Consumer<TravelData>> travelConsumers = new ArrayList<>();

    private final ControlEndpointImpl control;

    public ConveyorArc() {
        idleOnStart = false;
        infoContent = "";
        this.control = new ControlEndpointImpl("control", this);
        this.control.putSkill(ISensorProvider.class, this::createSensors);
        this.control.putSkill(IConveyorCommands.class, this::createCommands);
        this.onoffIn.addListener(this::onoffChanged);
        this.speedIn.addListener(this::writeSpeed);
    }

    @Override
    protected void init() {
        // A null or "left" direction means counter-clockwise. Any other value means clockwise.
        // This is set before super.init.
        ccw = direction == null || direction.equals("left");
        super.init();
        controller.sensorInterested
                .setListener((port, msg) -> routeSensor(port, (SensorCatch) msg));
        controller.travelInterested
                .setListener((port, msg) -> routeTravel(port, (TravelData) msg));

        // Both signals start at the opposite of idleOnStart. Writing onoffIn goes through
        // onoffChanged, which sends the matching initial speed.
        onoffOut.write(!idleOnStart);
        onoffIn.write(!idleOnStart);

        if (infoContent != null && !infoContent.trim().isEmpty()) {
            InfoWindow iw = InfoWindow.newInfoWindow(this);
            iw.setText(infoContent);
            WFrame wf = endFrameRef.getContainer().getFrame("sensorsOutFrame");
            List<AWRS> cEnts = endFrameRef.getContainer().getTree();
            cEnts.forEach(e -> iw.attach(e, true));
            iw.attach(wf, true);
        }

        if (flowIn != null) {
            flowOut.customIOCommands.setListener((port, command) -> routeCustomCommands(port, (CustomCommand) command));
        }
    }

    private void onoffChanged(Object v) {
        boolean on = (boolean) v;
        if (on) {
            // Turning on restores the configured conveyorSpeed, not the last speed set through
            // speedIn.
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

    private void echoOnOff(boolean signal) {
        // Writing only on a change avoids re-firing onoffOut listeners with the same value.
        boolean oldValue = (boolean) onoffOut.read();
        if (oldValue != signal) {
            onoffOut.write(signal);
        }
    }

    private void writeSpeed(Object v) {
        speedout.write(((Number) v).doubleValue());
        schedule.startSerial();
        schedule.sendSignal(controller.speedSet, ((Number) v).doubleValue());
        schedule.end();
    }

    private void routeSensor(InPort<SensorCatch> port, SensorCatch msg) {
        for (int i = 0; i < consumers.size(); i++) {
            SensorConsumerProxy scp = consumers.get(i);
            boolean shouldConsume = true;
            // A null or empty name list means the consumer receives messages from every sensor.
            if (scp.sensorNames != null && scp.sensorNames.length > 0) {
                shouldConsume = Arrays.asList(scp.sensorNames).contains(msg.sensorName);
            }
            if (shouldConsume) {
                scp.consumer.accept(msg);
            }
        }
    }

    private void routeTravel(InPort<TravelData> port, TravelData msg) {
        travelConsumers.forEach(c -> c.accept(msg));
    }

    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule m) {
        return control;
    }

    @Behaviour(allowsMultiIn = true)
    public void addInsert(AbstractModule m, TConveyorIO port) {
        port.next.setListener((given0, given1) -> accept(given0, (ConveyorBox) given1));
    }

    public IConveyorCommands createCommands(AbstractModule requiringModule) {
        return new ConveyorCommandsImpl(new HeronCommands(requiringModule.getSchedule()));
    }

    public ISensorProvider createSensors(AbstractModule requiringModule) {
        return new SensorProviderImpl();
    }

    private void routeCustomCommands(InPort<CustomCommand> inport, CustomCommand k) {
        schedule.startSerial();
        schedule.sendSignal(flowIn.customIOCommands, k);
        schedule.end();
    }

    public class ConveyorCommandsImpl implements IConveyorCommands {

        private HeronCommands cmd;

        public ConveyorCommandsImpl(HeronCommands cmd) {
            this.cmd = cmd;
            // Each commands instance adds another travel sensor, so several requiring modules add
            // several sensors.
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

        @Override
        public double speedGet() {
            return getCurrentSpeed();
        }

        @Override
        public void registerOnRemoval(Consumer<ConveyorBox> consumer) {
            // These register methods use setListener, so a later registration replaces the earlier
            // consumer on that port.
            controller.removeBoxInstance.setListener((port, box) -> consumer.accept((ConveyorBox) box));
        }

        @Override
        public void registerOnInsertion(Consumer<ConveyorBox> consumer) {
            controller.insertBoxInstance.setListener((port, box) -> consumer.accept((ConveyorBox) box));
        }

        @Override
        public void registerOnFlowOut(Consumer<ConveyorBox> consumer) {
            flowOut.next.setListener((port, box) -> consumer.accept((ConveyorBox) box));
        }

        @Override
        public void sendCommandToInput(CustomCommand cc) {
            if (flowIn != null) {
                cmd.sendSignal(flowIn.customIOCommands, cc);
            }
        }

        @Override
        public void sendCommandToOutput(CustomCommand cc) {
            // This checks flowIn, not flowOut, so the command goes out only when an input flow is
            // present.
            if (flowIn != null) {
                cmd.sendSignal(flowOut.customIOCommands, cc);
            }
        }
    }

    private class SensorProviderImpl implements ISensorProvider {

        @Override
        public void registerOnSensors(Consumer<SensorCatch> consumer, String... sensorNames) {
            SensorConsumerProxy scp = new SensorConsumerProxy();
            scp.consumer = consumer;
            // The varargs array is kept by reference.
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
