package com.belmeza.modules.standard;

import com.belmeza.core.AWJoint;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;
import com.belmeza.simulation.commons.InfoWindow;
import com.belmeza.utils.PropertyType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SimpleDistanceRanger extends ABaseSensor implements IWEnvironmentListener,IWRSListener  {
    
    public OutputSignal distance = new OutputSignal(PropertyType.DOUBLE);
    
    @Parameter
    public String sensorFrameId;
    @Parameter
    public W3Vector versor = new W3Vector(1.0,0,0);
    @Parameter
    public boolean onlyBB = false;
    /**
     * if true if frame is attached to an object, the object is avoided to be
     * hit by the scheme of ray
     */
    @Parameter
    public boolean tree;

    /**
     * An obosleted version could be to change marker to targetFrameId but here
     * the point is: use an absence of property as a flag to avoid to check that
     * rs
     */
    @Parameter
    public String marker;

    @Parameter
    public double maxDistance;

    private RaySensor sensor;
    
    private InfoWindow info;

    @Override
    protected void init() {
        WFrame frame = getDriver().getFrame(sensorFrameId);
        if (frame != null) {
            sensor = new RaySensor(frame, new W3Vector(versor), onlyBB, tree, false);
            attachExisting();
            getDriver().getEnvironment().addEnvironmentListener(this);
            // Base init runs only when the frame exists; otherwise the sensor stays uninitialised.
            super.init();
            if(this.getDriver().getViewer() != null) {
                info = InfoWindow.newInfoWindow(this);
                info.attach(frame, true);
                info.setText("---");
            }
        } else {
            log.severe("Distance sensor init failed, could not find frame " + sensorFrameId);
        }
    }

    @Override
    protected List<OutputSignal> getOutput() {
        return Collections.singletonList(distance);
    }

    private void attachExisting() {
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    private void attachRs(AWRS ob) {
        if (ob.getProperty(marker) != null) {
            // Only objects carrying the marker property are targets.
            sensor.addTargetBody(ob);
            // TODO: check if this is really necessary.
            // This is also true for Object sensors as PhotoCell
            ob.addRSListener(this);
        }
    }

    @Override
    protected void check() {
        // last read value
        Double dst = sensor.check();

        // TODO: think about if it's a better value.
        if (dst == null || !(dst >= 0 && dst < maxDistance)) {
            if(info != null) {
                info.setText("Value: -1");
            }
            distance.write(-1);

        } else {
            if(info != null) {
                info.setText("Value: "+dst);
            }
            
            distance.write(dst);
        }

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
        // Removal is forwarded to the sensor even for objects that were never added.
        sensor.removeTargetBody(rs);
    }

}
