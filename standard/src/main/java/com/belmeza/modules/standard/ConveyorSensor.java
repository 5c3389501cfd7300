/*
 * Reads a code property from boxes that pass a named sensor on one or more conveyors and writes
 * it, optionally joined with extra properties, to outReading. addConveyor fills the parallel
 * conveyor and control lists, and init asks each conveyor's endpoint for a sensor skill filtered
 * on this module's id, then schedules the sensor creation. boxArrived keeps the last reading and
 * either sends it right away or holds it until the same box is removed or flows out. sendSignal
 * clears the held reading after each write.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ATConveyor;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.SensorRevealPoint;
import com.belmeza.simulation.commons.InfoWindow;
import com.belmeza.utils.PropertyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConveyorSensor extends ABaseSensor {

    @Parameter
    public String reveal = "LEAD";

    @Parameter
    public String refFrame;

    @Parameter
    public String marker;

    @Parameter
    public String codeName;

    @Parameter
    public String additionalDataDelimiter;

    @Parameter
    public String[] additionalDataName;

    @Parameter
    public boolean notifyOnRemoval = false;

    @Parameter
    public boolean notifyOnFlowOut = false;

    public OutputSignal outReading = new OutputSignal(PropertyType.STRING);

    private String lastRead = "";
    private String[] lastAdditonalData;
    private InfoWindow info;
    private List<ATConveyor> conveyor = new ArrayList<>();
    private List<ControlEndpoint> control = new ArrayList<>();
    private List<ISensorProvider> conveyorSensors = new ArrayList<>();

    private ConveyorBox lastBox;

    @Override
    protected void init() {
        SensorRevealPoint srp
                = SensorRevealPoint.valueOf(reveal);

        // The sensor consumer is registered at once under this module's id, the same name later
        // passed to addSensor, so only catches from this sensor reach boxArrived.
        for (int i = 0; i < conveyor.size(); i++) {
            ATConveyor conv = conveyor.get(i);
            ControlEndpoint ctrl = control.get(i);
            ISensorProvider cs = ctrl.createSkill(ISensorProvider.class, conv);
            cs.registerOnSensors(this::boxArrived, id);
            conveyorSensors.add(cs);
        }
        schedule.startSerial();
        // Sensor creation and the removal and flow-out registrations run inside a scheduled
        // function instead of directly in init.
        schedule.callFunction(() -> {
            for (int i = 0; i < conveyor.size(); i++) {
                ATConveyor conv = conveyor.get(i);
                ControlEndpoint ctrl = control.get(i);
                conv.addSensor(refFrame, srp, id);
                if (notifyOnRemoval || notifyOnFlowOut) {
                    IConveyorCommands ccmd = ctrl.createSkill(IConveyorCommands.class, conv);
                    if (notifyOnRemoval) {
                        ccmd.registerOnRemoval(this::boxRemoved);
                    }
                    if (notifyOnFlowOut) {
                        ccmd.registerOnFlowOut(this::boxExited);
                    }
                }
            }
        });
        schedule.end();
    }

    @Override
    protected List<OutputSignal> getOutput() {
        return Collections.singletonList(outReading);
    }

    /**
     * Builds the reading from the box's properties. Missing extra properties stay as empty
     * strings, and a missing code leaves the reading empty.
     */
    private void boxArrived(SensorCatch sc) {
        String currentRead = "";
        String[] currentAdditionalData = (additionalDataName != null && additionalDataName.length > 0)
                ? new String[additionalDataName.length] : null;
        if (currentAdditionalData != null) {
            for (int i = 0; i < currentAdditionalData.length; i++) {
                currentAdditionalData[i] = "";
            }
        }
        AWRS rs = sc.box.entity;
        // A box without the marker property is ignored and leaves the held reading and box
        // unchanged.
        if (marker != null && !marker.isBlank()) {
            Object mk = rs.getProperty(marker);
            if (mk == null) {
                return;
            }
        }
        String code = rs.getProperty(String.class, codeName);
        if (code != null) {
            currentRead = code;
            if (additionalDataName != null) {
                for (int i = 0; i < additionalDataName.length; i++) {
                    String adn = additionalDataName[i];
                    Object ad = rs.getProperty(Object.class, adn);
                    if (ad != null) {
                        currentAdditionalData[i] = ad.toString();
                    }
                }
            }
        }

        lastRead = currentRead;
        lastAdditonalData = currentAdditionalData;
        lastBox = sc.box;
        // When removal or flow-out notification is on, the reading is held until that event
        // arrives for this same box.
        if (!(notifyOnRemoval || notifyOnFlowOut)) {
            sendSignal();
        }
    }

    /**
     * Boxes are compared by identity, so once a later box arrives and replaces lastBox, the
     * removal of the earlier box sends nothing.
     */
    private void boxRemoved(ConveyorBox box) {
        if (box == lastBox) {
            sendSignal();
        }
    }

    private void boxExited(ConveyorBox box) {
        if (box == lastBox) {
            sendSignal();
        }
    }

    private void sendSignal() {
        if (info != null) {
            info.setText("Value: " + lastRead);
        }
        // Extra data is appended only to a non-empty reading: code "A12", delimiter ";" and data
        // {"red","5"} give "A12;red;5", while an empty code writes just "".
        if (lastAdditonalData != null && !lastRead.isEmpty()) {
            outReading.write(lastRead + additionalDataDelimiter
                    + String.join(additionalDataDelimiter, lastAdditonalData));
        } else {
            outReading.write(lastRead);
        }
        // The held state is cleared after writing, so a second event for the same box finds
        // lastBox null and sends nothing.
        lastRead = "";
        lastAdditonalData = null;
        lastBox = null;
    }

    /**
     * Only conveyor modules are accepted, which keeps the conveyor and control lists the same
     * length for index-wise use in init.
     */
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
