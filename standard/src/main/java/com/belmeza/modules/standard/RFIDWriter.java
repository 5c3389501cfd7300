package com.belmeza.modules.standard;

import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.core.AWJoint;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.simulation.commons.InfoWindow;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An RFID writer to write at predetermined points an RFID code. The geometry that
 * the writer seeks for has to carry the {@link #marker} property. When a geometry
 * without the {@link #codeName} property is detected, a new code is generated according
 * to the {@link #codeFormat} with an integer incremental.
 *
 */
@SuppressWarnings("unused")
public class RFIDWriter extends ABaseSensor implements IWEnvironmentListener, IWRSListener {

    @Parameter
    public String sensorGeometryId;
    @Parameter
    public String marker;
    @Parameter
    public String codeName;
    @Parameter
    public String codeFormat;
    private BoxSensor sensor;
    private InfoWindow info;
    private int codeId;

    @Override
    protected void init() {
        AWRS rs = getDriver().getObject(sensorGeometryId);
        if (rs != null) {
            sensor = new BoxSensor(rs);
            attachExisting();
            getDriver().getEnvironment().addEnvironmentListener(this);
            sensor.activate();
            if (getDriver().getViewer() != null) {
                info = InfoWindow.newInfoWindow(this);
                info.attach(rs, true);
                info.setText("---");
            }
        }
        // Defaults the code property name to "rfid", the name RFIDSensor reads by default.
        if(codeName == null || codeName.isEmpty()){
            codeName = "rfid";
        }
        super.init();
    }

    @Override
    protected List<OutputSignal> getOutput() {
        // The writer has no output signals; its effect is only the property it sets on bodies.
        return (Collections.emptyList());
    }

    private void attachExisting() {
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    private void attachRs(AWRS ob) {
        if (ob.getProperty(marker) != null) {
            sensor.addObject(ob);
            ob.addRSListener(this);
        }
    }

    @Override
    protected void check() {
        if (sensor == null) {
            return;
        }
        sensor.check();
        //assign a new code to each sensed object that has none
        for(AWGeometry g: sensor.getSensed()){
            AWRS rs = (AWRS) g.getUserData();
            String code = rs.getProperty(String.class, codeName);
            // An existing code is never overwritten, so every body gets at most one code from this
            // writer.
            if(code == null){
                // The counter is pre-incremented, so the first code uses 1. For example "BOX%03d"
                // gives "BOX001". The counter is per instance, so two writers can hand out the
                // same code.
                String newCode = String.format(codeFormat, ++codeId);
                rs.setProperty(codeName, newCode);
            }
        }
    }

    @Override
    public void jointCreated(AWJoint joint) {
    }

    @Override
    public void referenceSystemAdded(AWRS rs) {
        attachRs(rs);
    }

    @Override
    public void environmentCleared(WEnvironment environment) {
    }

    @Override
    public void absoluteTransformChanged(AWRS rs) {
    }

    @Override
    public void referenceSystemRemoved(AWRS rs) {
        sensor.removeObject(rs);
    }

}//end RFIDWriter
