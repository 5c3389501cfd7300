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
 * Reads the codeName property of marked objects inside the sensor geometry and writes it to
 * outReading, optionally followed by configured additional properties.
 */
public class RFIDSensor extends ABaseSensor implements IWEnvironmentListener, IWRSListener {
    @Parameter public String sensorGeometryId;
    @Parameter public String marker;
    @Parameter public String codeName;
    @Parameter public String additionalDataDelimiter;
    @Parameter public String[] additionalDataName;
    @Parameter public boolean writeOnlyOnce;
    private BoxSensor sensor;

    public OutputSignal  outReading = new OutputSignal(PropertyType.STRING);
    private String       lastRead = "";
    private String        []lastAdditonalData;

    private InfoWindow info;
    private int counter = 0;

    {
        writeOnlyOnce = false;
    }

    @Override
    protected void init() {
        AWRS rs = getDriver().getObject(sensorGeometryId);
        if(rs != null) {
            sensor = new BoxSensor(rs);
            // Objects already in the environment are attached here; objects added later arrive
            // through referenceSystemAdded.
            attachExisting();
            getDriver().getEnvironment().addEnvironmentListener(this);
            sensor.activate();
            if(getDriver().getViewer()!=null){
                info = InfoWindow.newInfoWindow(this);
                info.attach(rs, true);
                info.setText("---");
            }
        }
        if(codeName == null || codeName.isEmpty()) codeName = "rfid";
        // Only non-empty writes are counted, so with writeOnlyOnce false the count rises on every
        // check while a tag is in range.
        outReading.addListener(obj->{if(obj!=null && !"".equals(obj)) counter++;});
        super.init();
    }

    @Override
    protected List<OutputSignal> getOutput() {
        return Collections.singletonList(outReading);
    }

    private void attachExisting(){
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    private void attachRs(AWRS ob){
        // Only objects carrying the marker property are tracked by the sensor.
        if(ob.getProperty(marker) != null){
            sensor.addObject(ob);
            ob.addRSListener(this);
        }
    }

    @Override
    protected void check() {
        sensor.check();

        String currentRead = "";
        // Stays null when no additional names are set; entries start as "" so a missing property
        // still yields an empty field.
        String []currentAdditionalData = additionalDataName!=null && additionalDataName.length > 0 ? new String[additionalDataName.length] : null;
        if(currentAdditionalData != null){
            for(int i = 0; i < currentAdditionalData.length; i++){
                currentAdditionalData[i] = "";
            }
        }
        // With several tagged objects in range, the last one in getSensed order wins; fields it
        // lacks keep values from earlier objects.
        for(AWGeometry g : sensor.getSensed()){
            AWRS rs = (AWRS) g.getUserData();
            String code = rs.getProperty(String.class, codeName);
            if(code != null) {
                currentRead = code;
                if(additionalDataName != null){
                    for(int i = 0; i < additionalDataName.length; i++){
                        String adn = additionalDataName[i];
                        Object ad = rs.getProperty(Object.class, adn);
                        if(ad != null)
                            currentAdditionalData[i] = "" + ad.toString();
                    }
                }
            }
        }
        // With writeOnlyOnce, a value is written only when it changes, including the change back
        // to "" when the tag leaves.
        if(!writeOnlyOnce || (!currentRead.equals(lastRead))){
            if(info!=null)info.setText("Value: " + currentRead + " Count: " + counter);
            // Example: code "A1", delimiter ";", values 5 and missing gives "A1;5;".
            if(currentAdditionalData != null && !currentRead.isEmpty())
                outReading.write(currentRead + additionalDataDelimiter + String.join(additionalDataDelimiter, currentAdditionalData));
            else
                outReading.write(currentRead);
        }
        // Updated even when nothing was written, so the next comparison uses this check's reading.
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
}
