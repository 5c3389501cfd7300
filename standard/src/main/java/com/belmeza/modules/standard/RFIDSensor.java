/*
 * Reads RFID codes from marked objects that overlap the sensor geometry and publishes them on
 * outReading. init builds a BoxSensor on the sensorGeometryId object, registers every marked
 * object already in the environment, and keeps registering new ones as they are added. Each check
 * queries the sensor, takes the code of the sensed objects, optionally appends extra properties
 * joined by the delimiter, and writes the result. A listener on outReading counts non-empty
 * writes, and that count is shown in the info window.
 */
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
import com.belmeza.utils.PropertyType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An RFID sensor to read at predetermined points an RFID code. The geometry that
 * the sensor seeks for has to carry the {@link #marker} property, with a custom property
 * called {@link #codeName} that holds the code itself.
 *
 */
@SuppressWarnings("unused")
public class RFIDSensor extends ABaseSensor implements IWEnvironmentListener, IWRSListener {

    @Parameter
    public String sensorGeometryId;
    @Parameter
    public String marker;
    @Parameter
    public String codeName;
    @Parameter
    public String additionalDataDelimiter;
    @Parameter
    public String []additionalDataName;
    @Parameter
    public boolean writeOnlyOnce = false;
    private BoxSensor sensor;
    public OutputSignal outReading = new OutputSignal(PropertyType.STRING);
    /**
     * Starting empty means that, with writeOnlyOnce set, an empty first reading is not written,
     * since it equals lastRead.
     */
    private String lastRead = "";
    private String [] lastAdditonalData;
    /**
     * Counts only non-empty values written to outReading; it is updated by the listener added in
     * init.
     */
    private int counter = 0;
    private InfoWindow info;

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
        // The default name is applied after objects are registered, which depends only on marker,
        // not on codeName.
        if(codeName == null || codeName.isEmpty()){
            codeName = "rfid";
        }
        outReading.addListener(obj->{if(obj!=null && !"".equals(obj)) counter++;});
        super.init();
    }

    @Override
    protected List<OutputSignal> getOutput() {
        return (Collections.singletonList(outReading));
    }

    private void attachExisting() {
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    private void attachRs(AWRS ob) {
        // Only objects carrying the marker property are fed to the sensor and observed for
        // removal.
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
        //get all values and write
        String currentRead = "";
        String []currentAdditionalData = null;
        // Slots start as empty strings so a sensed object lacking a property still yields an empty
        // field in the joined output.
        if(additionalDataName != null && additionalDataName.length > 0){
            currentAdditionalData = new String[additionalDataName.length];
        }
        if(currentAdditionalData != null){
            for(int i=0; i<currentAdditionalData.length; i++){
                currentAdditionalData[i] = "";
            }
        }
        // When several sensed objects carry a code, the last one iterated wins; extra fields are
        // overwritten only where that object has a non-null value.
        for(AWGeometry g: sensor.getSensed()){
            AWRS rs = (AWRS) g.getUserData();
            String code = rs.getProperty(String.class, codeName);
            if(code != null){
                currentRead = code;
                if(additionalDataName != null){
                    for(int i=0;i<additionalDataName.length; i++){
                        String adn = additionalDataName[i];
                        Object ad = rs.getProperty(Object.class, adn);
                        if(ad != null){
                            currentAdditionalData[i] = ad.toString();
                        }
                    }
                }
            }
        }
        // With writeOnlyOnce, the reads "A", "A", "" write "A" then "", skipping the repeat;
        // otherwise every check writes.
        if(!writeOnlyOnce || !currentRead.equals(lastRead)){
            if (info != null) {
                // The count is shown before this write, so it excludes the reading being written
                // now.
                info.setText("Value: " + currentRead + " Count: " + counter);
            }
            if(currentAdditionalData != null && !currentRead.isEmpty()){
                // For code "X", delimiter ";" and extra data {"1","2"}, the output is "X;1;2"; an
                // empty reading is written bare.
                outReading.write(currentRead+additionalDataDelimiter+String.join(additionalDataDelimiter, currentAdditionalData));
            } else {
                outReading.write(currentRead);
            }
        }
        lastRead = currentRead;
        lastAdditonalData = currentAdditionalData;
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

}//end RFIDSensor
