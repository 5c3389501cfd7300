/*
 * Publishes over MQTT the "code" property of each tagged object that a box-shaped sensor geometry
 * detects. `init` finds the sensor geometry and builds a `BoxSensor` from it. It adds every object
 * already in the environment that carries the marker property, then listens for objects added
 * later. On each `check`, the sensor is evaluated, and `sendValue` is called once per sensed
 * object that has a code. Removed reference systems are taken out of the sensor.
 */
package com.belmeza.modules.standard;

import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.core.AWJoint;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.heron.v5.Parameter;

import java.util.Arrays;

public class MqttRFIDSensor extends MQTTSensor implements IWEnvironmentListener, IWRSListener {

    @Parameter
    public String sensorGeometryId;
    @Parameter
    public String marker;
    private BoxSensor sensor;

    @Override
    protected void init() {
        // If the geometry id is not found, no sensor is built and check does nothing.
        AWRS rs = getDriver().getObject(sensorGeometryId);
        if (rs != null) {
            sensor = new BoxSensor(rs);
            // Existing objects are attached before the listener is registered, so later additions
            // come only through `referenceSystemAdded`.
            attachExisting();
            getDriver().getEnvironment().addEnvironmentListener(this);
            sensor.activate();
        }
        super.init();
    }

    private void attachExisting() {
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);

    }

    private void attachRs(AWRS ob) {
        // Only objects that have the configured marker property are sensed; other objects are
        // ignored.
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
        for (AWGeometry g : sensor.getSensed()) {
            // The geometry's user data is expected to be the owning reference system.
            AWRS rs = (AWRS) g.getUserData();
            String code = rs.getProperty(String.class, "code");
            if (code != null) {
                // One message per coded object, so several sensed objects give several messages in
                // one check.
                sendValue(code);
            }
        }

    }

    @Override
    public void jointCreated(AWJoint joint) {

    }

    @Override
    public void referenceSystemAdded(AWRS rs) {
        // Objects added after `init` pass through the same marker filter.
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
