/*
 * Builds a chain of zoneCount ZPZone controllers, each on its own ConveyorLine2 covering an equal
 * share of mainLength. It links them so each zone reports free or occupied to the zone before it,
 * and each belt takes the previous belt's output as its input. The first belt uses the module's
 * incoming port and the last belt the module's outgoing port. Free signals cross module boundaries
 * as custom commands with id 50: those arriving on flowOut set the last zone's nextFree, and the
 * first zone's state is sent back over flowIn.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.InPort;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.CustomCommand;
import com.belmeza.modulespack.conveyors.TConveyorIO;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is composed of many conveyors and controls the zones inside those conveyors
 */

@LogicsModule
public class ZoneConveyor extends com.belmeza.heron.v5.Module{

    /**
     * Command id used in both directions: received on flowOut from downstream, sent on flowIn to
     * upstream.
     */
    public static final int CUSTOM_CMD_ZONE_FREE = 50;

    @Parameter public  double conveyorSpeed;
    @Parameter public  String instanceName;
    @Parameter public String startFrame;
    @Parameter public String endFrame;
    @Parameter public double mainLength;
    @Parameter public int zoneCount;                            // number of equal zones the main length is split into



    /**
     * zones and zoneConveyors are parallel lists: index i of zones controls the belt at index i of
     * zoneConveyors.
     */
    private  List<ZPZone> zones = new ArrayList<>();
    private  List<ConveyorLine2> zoneConveyors = new ArrayList<>();

    /**
     * The lambda reads endFrame when it is called, not when this field is initialised.
     */
    private TConveyorIO flowOut = new TConveyorIO(()->endFrame);
    private TConveyorIO flowIn;

    @Override
    protected void init(){
        try {

        ZPZone prev = null;
        ConveyorLine2 prevConveyor = null;

        // Example: mainLength 3000 and zoneCount 4 give 750 per zone, and the centre sensor sits
        // at round(375.0) = 375; a zoneCount of 0 makes get(0) below throw, which the catch logs.
        double zoneLength = mainLength / zoneCount;

            for (int i = 0; i<zoneCount;i++) {
                ConveyorLine2 conveyor = new ConveyorLine2();
                // Frame names are unique per zone, e.g. instanceName C1 gives C1.zoneStart_0 and
                // C1.zoneEnd_0.
                conveyor.startFrame = instanceName + ".zoneStart_" + i;
                conveyor.endFrame = instanceName + ".zoneEnd_" + i;
                conveyor.conveyorSpeed = conveyorSpeed;
                conveyor.sensorPositions = new double[]{0, Math.round(zoneLength * 0.5)}; // center sensor at 50% of the zone
                conveyor.sensorNames = new String[]{"boxIn", "boxCenter"};
                conveyor.sensorsReveal = new String[]{"CENTER", "CENTER"};

                ZPZone zone = new ZPZone(conveyor);
                zone.setModel(model);
                zone.setModule(this);
                zone.setSchedule(schedule);
                zone.wire();
                zone.diagnostic();
                if (prev != null) {
                    // From the second zone on, the previous zone becomes this zone's upstream
                    // notifier and the previous belt's output becomes this belt's input.
                    zone.setPrevious(prev);
                    conveyor.flowIn = prevConveyor.flowOut;
                }
                prev = zone;
                prevConveyor = conveyor;
                zones.add(zone);
                zoneConveyors.add(conveyor);
            }

            flowOut.customIOCommands.setListener((inPort, signal)->freeSignalArrived(inPort,signal));
            // Without an upstream port, the first zone keeps a null previous and sends no free
            // signals out of the module.
            if(flowIn != null){
                this.zones.get(0).setPrevious(this::sendFreeBack);
            }

            // These port assignments come before the init loop so each belt is initialised with
            // its final ports; flowIn is null if addFlowIn was never called.
            this.zoneConveyors.get(0).flowIn = flowIn;
            this.zoneConveyors.get(this.zoneCount-1).flowOut = flowOut;

            for(int i = 0; i< this.zoneCount; i++){
                zoneConveyors.get(i).initAsSlave(this);
                zones.get(i).onInit();
            }
            schedule.startSerial();
            for(ZPZone zone : this.zones){
                // Every onStart is queued in one serial block; each zone marks itself free and
                // notifies its upstream, so the upstream module also gets a free signal.
                this.schedule.callFunction(zone::onStart);
            }
            schedule.end();
        }
        catch(Exception ex){
            // Any failure is only logged, leaving whatever zones were already built in place.
            this.log.severe("Internal logics init failed: " + ex);
            ex.printStackTrace();
        }
    }

    @BehaviourProvider(allowsMultiOut = true)
    public TConveyorIO getFlowOut(AbstractModule module) {
        return this.flowOut;
    }

    @Behaviour(allowsMultiIn = false)
    public void addFlowIn(AbstractModule module, TConveyorIO port) {
        this.flowIn = port;
    }

    // free/occupied state of the downstream module, forwarded to the last zone
    private void freeSignalArrived(InPort<CustomCommand> inport, CustomCommand cmd){
        // Commands with any other id are ignored.
        if(cmd.commandId == CUSTOM_CMD_ZONE_FREE) {
            boolean nextFree = cmd.castData();
            zones.get(zoneCount-1).accept(nextFree);
        }
    }

    /**
     * Wraps the first zone's free flag in a custom command and sends it upstream; it is only
     * registered when flowIn is set.
     */
    private void sendFreeBack(Boolean free){
        CustomCommand cc = new CustomCommand();
        cc.commandId = CUSTOM_CMD_ZONE_FREE;
        cc.data = free;
        schedule.startSerial();
        schedule.sendSignal(this.flowIn.customIOCommands, cc);
        schedule.end();
    }
}
