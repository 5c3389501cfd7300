/*
 * Assigns generated codes to boxes that pass a named sensor on one or more connected conveyors.
 * addConveyor fills the parallel conveyor and control lists, and init registers boxArrived through
 * each conveyor's sensor skill under this module's id, then schedules the creation of the sensors
 * themselves. On each catch the box's code property is written from codeFormat and a running
 * counter, unless the box already has a code and overwrite is off.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ATConveyor;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.SensorRevealPoint;

import java.util.ArrayList;
import java.util.List;

public class DataWriter extends com.belmeza.heron.v5.Module {

    @Parameter
    public String reveal = "LEAD";

    @Parameter
    public String refFrame;

    @Parameter
    public String marker;

    @Parameter
    public String codeName;

    @Parameter
    public String codeFormat;
    
    @Parameter
    public boolean overwrite;

    /**
     * Counter shared by all connected conveyors, so codes stay unique across them.
     */
    private int codeId;

    private List<ATConveyor> conveyor = new ArrayList<>();
    private List<ControlEndpoint> control = new ArrayList<>();
    private List<ISensorProvider> conveyorSensors = new ArrayList<>();

    @Override
    protected void init() {
        SensorRevealPoint srp
                = SensorRevealPoint.valueOf(reveal);

        for (int i = 0; i < conveyor.size(); i++) {
            ATConveyor conv = conveyor.get(i);
            ControlEndpoint ctrl = control.get(i);
            ISensorProvider cs = ctrl.createSkill(ISensorProvider.class, conv);
            cs.registerOnSensors(this::boxArrived, id);
            conveyorSensors.add(cs);
        }
        schedule.startSerial();
        schedule.callFunction(() -> {
            for (int i = 0; i < conveyor.size(); i++) {
                ATConveyor conv = conveyor.get(i);
                conv.addSensor(refFrame, srp, id);
            }
        });
        schedule.end();
    }

    private void boxArrived(SensorCatch sc) {
        AWRS rs = sc.box.entity;
        // Boxes without the marker property are skipped and do not advance the counter.
        if (marker != null && !marker.isBlank()) {
            Object mk = rs.getProperty(marker);
            if (mk == null) {
                return;
            }
        }
        String code = rs.getProperty(String.class, codeName);
        if (code == null || overwrite) {
            // The counter is incremented before formatting, so the first code uses 1: with
            // codeFormat "BOX%04d" the first box gets "BOX0001" and the next "BOX0002".
            String newCode = String.format(codeFormat, ++codeId);
            rs.setProperty(codeName, newCode);
        }
    }

    @Behaviour(allowsMultiIn = true)
    public void addConveyor(AbstractModule m, ControlEndpoint port) {
        if (m instanceof ATConveyor) {
            conveyor.add((ATConveyor) m);
            control.add(port);
        } else {
            log.severe("Sensor not added: connected module is not a conveyor");
        }
    }
}
