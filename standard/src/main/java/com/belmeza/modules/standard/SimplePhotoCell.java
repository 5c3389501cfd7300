/*
 * Box-shaped presence sensor: init wraps the named geometry in a BoxSensor, registers every
 * environment object carrying the marker property, and listens so objects added later are
 * registered and removed ones dropped. Each check refreshes the sensor and writes whether it sees
 * an object to the boolean interrupt signal, and to an info window when a viewer exists.
 */
package com.belmeza.modules.standard;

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

public class SimplePhotoCell extends ABaseSensor implements IWEnvironmentListener,IWRSListener {
    
    @Parameter
    public String sensorGeometryId;

    @Parameter
    public String marker;
    
    /**
     * When true, interrupt is written only when the reading changes; when false, on every check.
     */
    @Parameter
    public boolean writeOnlyOnce = false;
    
    
    /**
     * Previous reading, starting false, so with writeOnlyOnce the first write comes when an object
     * is first seen.
     */
    private boolean lastValue;

    private BoxSensor sensor;
    
    public OutputSignal interrupt = new OutputSignal(PropertyType.BOOLEAN);
    
    private InfoWindow info;
    
    @Override
    protected void init(){
        // If the geometry is not found, no environment listener is registered and sensor stays
        // null.
        AWRS rs = getDriver().getObject(sensorGeometryId);
        if(rs != null) {
            sensor = new BoxSensor(rs);
            attachExisting();
            getDriver().getEnvironment().addEnvironmentListener(this);
            sensor.activate();
            if(this.getDriver().getViewer() != null) {
                info = InfoWindow.newInfoWindow(this);
                info.attach(rs, true);
                info.setText("---");
            }
        }
        // Base init runs even if the geometry is missing, in which case sensor stays null and
        // check does nothing.
        super.init();
    }

    @Override
    protected List<OutputSignal> getOutput() {
        return Collections.singletonList(interrupt );
    }
    
    private void attachExisting() {
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    private void attachRs(AWRS ob) {
        // Objects without the marker property are ignored; matching ones become sensor targets and
        // get this cell as listener.
        if (ob.getProperty(marker) != null) {
            sensor.addObject(ob);
            ob.addRSListener(this);
        }
    }

    @Override
    protected void check() {
        if(sensor == null) return;
        sensor.check();
        boolean reading = sensor.isRevealing();
        
        // E.g. with writeOnlyOnce, readings false, true, true write only the second one.
        if(!writeOnlyOnce || reading != lastValue) {
            if(info != null) {
                info.setText("Value: "+reading);
            }
            interrupt.write(reading);
        }
        
        lastValue = reading;
    }
    
    
    public void jointCreated(AWJoint joint) {
    }

    public void referenceSystemAdded(AWRS rs) {
        attachRs(rs);
    }

    public void environmentCleared(WEnvironment environment) {
    }

    public void absoluteTransformChanged(AWRS rs) {
    }

    public void referenceSystemRemoved(AWRS rs) {
        // Removals are passed straight to the sensor.
        sensor.removeObject(rs);
    }

}
