/*
 * Measures the distance along a ray from a named frame to tracked objects and publishes it, or
 * "-1" when out of range, through sendValue. init builds the ray sensor, attaches every existing
 * object that has the marker property, and then listens to the environment so added objects are
 * attached and removed ones are dropped. check runs the ray test.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWJoint;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;

import java.util.Arrays;

public class DistanceRanger extends MQTTSensor implements IWEnvironmentListener, IWRSListener {

    @Parameter
    public String sensorFrameId;

    @Parameter
    public W3Vector versor = new W3Vector(1, 0, 0);

    @Parameter
    public boolean onlyBB = false;

    @Parameter
    public boolean tree;

    @Parameter
    public String marker;

    @Parameter
    public double maxDistance;

    private RaySensor sensor;

    @Override
    protected void init() {
        WFrame frame = getDriver().getFrame(sensorFrameId);
        // If the frame is missing, nothing is attached and super.init is not called.
        if (frame != null) {
            sensor = new RaySensor(frame, new W3Vector(versor), onlyBB, tree, false);
            // The sensor is created before attachExisting because attachRs adds targets to it.
            attachExisting();
            getDriver().getEnvironment().addEnvironmentListener(this);
            super.init();
        } else {
            log.severe("Distance sensor init failed, could not find frame " + sensorFrameId);
        }
    }

    private void attachExisting() {
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    /**
     * Only objects with a non-null marker property become targets, and each one also gets this
     * module as its reference-system listener.
     */
    private void attachRs(AWRS ob) {
        if (ob.getProperty(marker) != null) {
            sensor.addTargetBody(ob);
            ob.addRSListener(this);
        }
    }

    @Override
    protected void check() {
        Double dst = sensor.check();
        // Only readings in [0, maxDistance) are sent: with maxDistance 2.0, a reading of 1.5 sends
        // "1.5", while 2.0, a negative value or null send "-1"; a maxDistance of 0 makes every
        // reading "-1".
        if (dst != null && dst >= 0 && dst < maxDistance) {
            sendValue("" + dst);
        } else {
            sendValue("-1");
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
        sensor.removeTargetBody(rs);
    }
}
