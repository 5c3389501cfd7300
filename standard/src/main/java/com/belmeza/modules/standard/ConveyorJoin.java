/*
 * Merges three feeder lines into one main line, using four inner ConveyorLine2 instances run as
 * slaves of this module. Each feeder has one sensor half a width before its end, and the main line
 * has SOUT half a width past its start. The occupied flag lets one box at a time cross the merge:
 * a box reaching its feeder sensor while the flag is set is locked and queued, and SOUT either
 * releases the oldest queued box or clears the flag. init must set each line's fields and links
 * before initAsSlave, and create skills and register sensors after it.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Module;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.TConveyorIO;

import java.util.LinkedList;
import java.util.Queue;

@LogicsModule
public class ConveyorJoin extends Module implements ISkillFactory {

    /**
     * Copied to all four inner lines.
     */
    @Parameter
    public double conveyorSpeed;
    /**
     * The start of the main line and the end of every feeder, so all feeders meet where the main
     * line begins.
     */
    @Parameter
    public String startFrame;
    @Parameter
    public String endFrame;
    @Parameter
    public String in1Frame;
    @Parameter
    public String in2Frame;
    @Parameter
    public String in3Frame;

    @Parameter
    public double mainLength;
    /**
     * Feeder sensor position; with in1Length 2.0 and width 0.6, S1 sits at 1.7.
     */
    @Parameter
    public double in1Length;
    @Parameter
    public double in2Length;
    @Parameter
    public double in3Length;
    /**
     * Sets the sensor offsets: half a width past the main line's start and half a width before
     * each feeder's end.
     */
    @Parameter
    public double width;

    private ConveyorLine2 mainConv = new ConveyorLine2();
    private ConveyorLine2 in1Conv = new ConveyorLine2();
    private ConveyorLine2 in2Conv = new ConveyorLine2();
    private ConveyorLine2 in3Conv = new ConveyorLine2();

    private ISensorProvider mainSen;
    private ISensorProvider in1Sen;
    private ISensorProvider in2Sen;
    private ISensorProvider in3Sen;

    private IConveyorCommands in1Cmd;
    private IConveyorCommands in2Cmd;
    private IConveyorCommands in3Cmd;

    /**
     * Set from a feeder sensor hit until SOUT sees a box while nothing is queued.
     */
    private boolean occupied;

    /**
     * Pairs a held box with its feeder so the release goes to the right line.
     */
    private static class Waiting {

        ConveyorLine2 conv;
        ConveyorBox box;

        public Waiting(ConveyorLine2 c, ConveyorBox box) {
            this.conv = c;
            this.box = box;
        }
    }
    /**
     * First in, first out: held boxes are released in the order they reached their feeder sensors.
     */
    private Queue<Waiting> queue = new LinkedList<>();

    @Override
    protected void init() {
        mainConv.startFrame = startFrame;
        mainConv.endFrame = endFrame;
        mainConv.conveyorSpeed = conveyorSpeed;
        mainConv.sensorNames = new String[]{"SOUT"};
        // With width 0.6, SOUT is at 0.3.
        mainConv.sensorPositions = new double[]{width * 0.5};
        mainConv.sensorsReveal = new String[]{"TAIL"};

        in1Conv.startFrame = in1Frame;
        in1Conv.endFrame = startFrame;
        in1Conv.conveyorSpeed = conveyorSpeed;
        in1Conv.sensorNames = new String[]{"S1"};
        in1Conv.sensorPositions = new double[]{in1Length - width * 0.5};
        in1Conv.sensorsReveal = new String[]{"LEAD"};

        in2Conv.startFrame = in2Frame;
        in2Conv.endFrame = startFrame;
        in2Conv.conveyorSpeed = conveyorSpeed;
        in2Conv.sensorNames = new String[]{"S2"};
        in2Conv.sensorPositions = new double[]{in2Length - width * 0.5};
        in2Conv.sensorsReveal = new String[]{"LEAD"};

        in3Conv.startFrame = in3Frame;
        in3Conv.endFrame = startFrame;
        in3Conv.conveyorSpeed = conveyorSpeed;
        in3Conv.sensorNames = new String[]{"S3"};
        in3Conv.sensorPositions = new double[]{in3Length - width * 0.5};
        in3Conv.sensorsReveal = new String[]{"LEAD"};

        // Boxes leaving each feeder's flowOut are inserted into the main line.
        mainConv.addInsert(in1Conv, in1Conv.flowOut);
        mainConv.addInsert(in2Conv, in2Conv.flowOut);
        mainConv.addInsert(in3Conv, in3Conv.flowOut);

        mainConv.initAsSlave(this);
        in1Conv.initAsSlave(this);
        in2Conv.initAsSlave(this);
        in3Conv.initAsSlave(this);
        mainSen = mainConv.createSkill(ISensorProvider.class, this);
        in1Sen = in1Conv.createSkill(ISensorProvider.class, this);
        in2Sen = in2Conv.createSkill(ISensorProvider.class, this);
        in3Sen = in3Conv.createSkill(ISensorProvider.class, this);

        in1Cmd = in1Conv.createSkill(IConveyorCommands.class, this);
        in2Cmd = in2Conv.createSkill(IConveyorCommands.class, this);
        in3Cmd = in3Conv.createSkill(IConveyorCommands.class, this);

        mainSen.registerOnSensors(this::objectOutgoing, "SOUT");
        in1Sen.registerOnSensors(this::object1Arrived, "S1");
        in2Sen.registerOnSensors(this::object2Arrived, "S2");
        in3Sen.registerOnSensors(this::object3Arrived, "S3");

    }

    private void object1Arrived(SensorCatch sc) {
        // If the merge is free the box takes it and keeps moving; otherwise it is queued and
        // stopped.
        if (occupied) {
            Waiting w = new Waiting(in1Conv, sc.box);
            queue.offer(w);
            // Written straight to the port, not through a schedule.
            in1Conv.controller.lockBoxInstance.write(sc.box);
        } else {
            occupied = true;
        }
    }

    private void object2Arrived(SensorCatch sc) {
        if (occupied) {
            Waiting w = new Waiting(in2Conv, sc.box);
            queue.offer(w);
            in2Conv.controller.lockBoxInstance.write(sc.box);
        } else {
            occupied = true;
        }
    }

    private void object3Arrived(SensorCatch sc) {
        if (occupied) {
            Waiting w = new Waiting(in3Conv, sc.box);
            queue.offer(w);
            in3Conv.controller.lockBoxInstance.write(sc.box);
        } else {
            occupied = true;
        }
    }

    private void objectOutgoing(SensorCatch sc) {
        // Handing over to a queued box keeps occupied true. Example: A crosses, B is held at S2;
        // when A reaches SOUT, B is released.
        if (!queue.isEmpty()) {
            occupied = true;
            Waiting next = queue.poll();
            next.conv.controller.releaseBoxInstance.write(next.box);
        } else {
            occupied = false;
        }
    }

    @Override
    public <T> T createSkill(Class<T> skillClass, AbstractModule m) {
        return null;
    }

    @BehaviourProvider(allowsMultiOut = true)
    public TConveyorIO getFlowOut(Module module) {
        // Every downstream module gets the main line's output port.
        return mainConv.flowOut;
    }

    @Behaviour(allowsMultiIn = true)
    public void addIn1(Module module, TConveyorIO port) {
        // Every feeder's boxes are taken; flowIn keeps the last one.
        in1Conv.addInsert(module, port);
        in1Conv.flowIn = port;
    }

    @Behaviour(allowsMultiIn = true)
    public void addIn2(Module module, TConveyorIO port) {
        // As with feeder 1, every feeder's boxes are taken and flowIn keeps the last one.
        in2Conv.addInsert(module, port);
        in2Conv.flowIn = port;
    }

    @Behaviour(allowsMultiIn = true)
    public void addIn3(Module module, TConveyorIO port) {
        in3Conv.addInsert(module, port);
        in3Conv.flowIn = port;
    }

}
