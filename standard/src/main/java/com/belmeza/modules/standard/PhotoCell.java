/*
 * Turns a box sensor into a binary MQTT signal. init builds the sensor on the reference system
 * named by sensorGeometryId, attaches every environment object that has the marker property, and
 * listens for later additions and removals. Each check runs the sensor and sends "1" while it
 * reports revealing, else "0".
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWJoint;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.heron.v5.Parameter;

import java.util.Arrays;

public class PhotoCell extends MQTTSensor implements IWEnvironmentListener, IWRSListener {

    @Parameter
    public String sensorGeometryId;

    @Parameter
    public String marker;

    private BoxSensor sensor;

    @Override
    protected void init() {
        final AWRS rs = this.getDriver().getObject(this.sensorGeometryId);
        // With no geometry found under sensorGeometryId nothing is attached and sensor stays null,
        // so check() does nothing.
        if (rs != null) {
            this.sensor = new BoxSensor(rs);
            // Objects already in the environment are attached first; anything added afterwards
            // arrives through referenceSystemAdded.
            this.attachExisting();
            this.getDriver().getEnvironment().addEnvironmentListener(this);
            this.sensor.activate();
        }
        // Runs whether or not the geometry was found.
        super.init();
    }

    private void attachExisting() {
        final AWRS[] obs = this.getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    private void attachRs(final AWRS ob) {
        // Only the presence of the marker property matters, not its value; each such object is
        // added to the sensor and gets this cell as a listener.
        if (ob.getProperty(this.marker) != null) {
            this.sensor.addObject(ob);
            ob.addRSListener(this);
        }
    }

    @Override
    protected void check() {
        if (this.sensor == null) {
            return;
        }
        this.sensor.check();
        if (this.sensor.isRevealing()) {
            this.sendValue("1");
        } else {
            this.sendValue("0");
        }
    }

    @Override
    public void jointCreated(final AWJoint joint) {
    }

    @Override
    public void referenceSystemAdded(final AWRS rs) {
        this.attachRs(rs);
    }

    @Override
    public void environmentCleared(final WEnvironment environment) {
    }

    @Override
    public void absoluteTransformChanged(final AWRS rs) {
    }

    @Override
    public void referenceSystemRemoved(final AWRS rs) {
        this.sensor.removeObject(rs);
    }

}
