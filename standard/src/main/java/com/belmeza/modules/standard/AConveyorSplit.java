/*
 * Models a conveyor junction that carries boxes along one main line and moves each, at the line's
 * end, onto one of three outlet lines picked by a SplitRule. init builds four ConveyorLine2
 * sub-lines as slaves of this module and hooks callbacks to their sensors. The SIN sensor and the
 * outlet sensors share an occupied flag and a FIFO queue, so only one box at a time crosses the
 * junction, and the CHOICE sensor triggers the transfer. Feeder ports must be added through
 * addFlowIn before init runs, since init wires only the ports collected by then.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Module;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.TConveyorIO;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@LogicsModule
public class AConveyorSplit extends Module implements ISkillFactory {

    @Parameter
    public double conveyorSpeed;
    @Parameter
    public String startFrame, endFrame, out1Frame, out2Frame, out3Frame;
    @Parameter
    public double mainLength, out1Length, out2Length, out3Length;
    @Parameter
    public double width;

    private ConveyorLine2 mainConv = new ConveyorLine2(),
            out1Conv = new ConveyorLine2(),
            out2Conv = new ConveyorLine2(),
            out3Conv = new ConveyorLine2();

    private ISensorProvider mainSen, out1Sen, out2Sen, out3Sen;
    private IConveyorCommands mainCmd, out1Cmd, out2Cmd, out3Cmd;
    /**
     * True from the moment a box passes SIN until a box passes an outlet sensor with nothing
     * queued; while it is true, each box arriving at SIN is held.
     */
    private boolean occupied;

    protected SplitRule rule;
    /**
     * Boxes stopped at SIN while the junction was occupied, released one per outlet exit in
     * arrival order.
     */
    private Queue<ConveyorBox> queue = new LinkedList<>();
    private List<TConveyorIO> flowIns = new ArrayList<>();

    @Override
    protected void init() {
        // configure sub-modules
        mainConv.startFrame = startFrame;
        mainConv.endFrame = endFrame;
        mainConv.conveyorSpeed = conveyorSpeed;
        mainConv.sensorNames = new String[]{"SIN", "CHOICE"};
        // SIN sits half a box width before the line end and CHOICE at the end, e.g. mainLength
        // 2000 and width 400 give 1800 and 2000, so room is checked before a box reaches the
        // switch point.
        mainConv.sensorPositions = new double[]{mainLength - width * 0.5, mainLength};
        mainConv.sensorsReveal = new String[]{"LEAD", "CENTER"};

        // Each outlet starts at the main line's end frame, with its sensor half a width in, so a
        // box counts as gone from the junction once it triggers that sensor.
        out1Conv.startFrame = endFrame;
        out1Conv.endFrame = out1Frame;
        out1Conv.conveyorSpeed = conveyorSpeed;
        out1Conv.sensorNames = new String[]{"S1"};
        out1Conv.sensorPositions = new double[]{width * 0.5};
        out1Conv.sensorsReveal = new String[]{"TAIL"};

        out2Conv.startFrame = endFrame;
        out2Conv.endFrame = out2Frame;
        out2Conv.conveyorSpeed = conveyorSpeed;
        out2Conv.sensorNames = new String[]{"S2"};
        out2Conv.sensorPositions = new double[]{width * 0.5};
        out2Conv.sensorsReveal = new String[]{"TAIL"};

        out3Conv.startFrame = endFrame;
        out3Conv.endFrame = out3Frame;
        out3Conv.conveyorSpeed = conveyorSpeed;
        out3Conv.sensorNames = new String[]{"S3"};
        out3Conv.sensorPositions = new double[]{width * 0.5};
        out3Conv.sensorsReveal = new String[]{"TAIL"};

        // create master-slave relation
        mainConv.initAsSlave(this);
        // the main line takes the boxes of every feeder, not only of the last one (its flowIn)
        flowIns.forEach(port -> mainConv.addInsert(this, port));
        out1Conv.initAsSlave(this);
        out2Conv.initAsSlave(this);
        out3Conv.initAsSlave(this);

        mainSen = mainConv.createSkill(ISensorProvider.class, this);
        out1Sen = out1Conv.createSkill(ISensorProvider.class, this);
        out2Sen = out2Conv.createSkill(ISensorProvider.class, this);
        out3Sen = out3Conv.createSkill(ISensorProvider.class, this);

        mainCmd = mainConv.createSkill(IConveyorCommands.class, this);
        out1Cmd = out1Conv.createSkill(IConveyorCommands.class, this);
        out2Cmd = out2Conv.createSkill(IConveyorCommands.class, this);
        out3Cmd = out3Conv.createSkill(IConveyorCommands.class, this);


        mainSen.registerOnSensors(this::objectIncoming, "SIN");

        mainSen.registerOnSensors(this::objectSelection, "CHOICE");

        out1Sen.registerOnSensors(this::objectExited, "S1");
        out2Sen.registerOnSensors(this::objectExited, "S2");
        out3Sen.registerOnSensors(this::objectExited, "S3");

    }

    /**
     * When a box exits through any outlet, the next queued box, if there is one, is released and
     * the junction stays occupied for it; otherwise the junction becomes free.
     */
    private void objectExited(SensorCatch sc) {
        if (!queue.isEmpty()) {
            occupied = true;
            ConveyorBox next = queue.poll();
            mainConv.controller.releaseBoxInstance.write(next);
        } else {
            occupied = false;
        }
    }

    /**
     * A box reaching SIN while another is in the junction is queued and locked on the main line;
     * if the junction is free, the box goes on and marks it occupied.
     */
    private void objectIncoming(SensorCatch sc) {
        if (occupied) {
            queue.offer(sc.box);
            mainConv.controller.lockBoxInstance.write(sc.box);
        } else {
            occupied = true;
        }
    }

    private void objectSelection(SensorCatch sc) {

        // The rule's result maps 0, 1 and 2 to outlets 1, 2 and 3; any other value matches no
        // case, so the box is removed from the main line and inserted nowhere.
        int selection = rule.select(sc.box);
        // Removal and insertion run in one serial block, so the box leaves the main line before it
        // appears on the outlet.
        schedule.startSerial();
        mainCmd.remove(sc.box);
        switch (selection) {
            case 0:
                out1Cmd.insert(sc.box);
                break;
            case 1:
                out2Cmd.insert(sc.box);
                break;
            case 2:
                out3Cmd.insert(sc.box);
                break;
        }
        schedule.end();

    }

    @Override
    public <T> T createSkill(Class<T> skillClass, AbstractModule m) {
        // Returns null for every skill class, so this module offers no skills through this
        // factory.
        return null;
    }

    /**
     * Each outlet's flowOut is exposed by its own provider, so a downstream module connects to one
     * chosen outlet.
     */
    @BehaviourProvider(allowsMultiOut = true)
    public TConveyorIO getOut1(Module module) {
        return out1Conv.flowOut;
    }

    @BehaviourProvider(allowsMultiOut = true)
    public TConveyorIO getOut2(Module module) {
        return out2Conv.flowOut;
    }

    @BehaviourProvider(allowsMultiOut = true)
    public TConveyorIO getOut3(Module module) {
        return out3Conv.flowOut;
    }

    @Behaviour(allowsMultiIn = true)
    public void addFlowIn(Module module, TConveyorIO port) {
        // Every feeder is recorded for init to register as an insert on the main line, whereas
        // flowIn keeps only the latest port.
        flowIns.add(port);
        mainConv.flowIn = port;
    }


    /**
     * Chooses the outlet (1, 2 or 3) of each box that reaches the junction.
     */
    public static abstract class SplitRule {

        /**
         * Set through setModel and null until that call.
         */
        protected Model model;

        public void setModel(Model model) {
            this.model = model;
        }

        public void onInit() {
            // nothing here: may be overridden
        }

        /**
         * Returns the outlet index for the box, which objectSelection reads as 0, 1 or 2.
         */
        public abstract int select(ConveyorBox box);
    }
}
