/*
 * Reports over MQTT the total weight of the tagged objects inside a box-shaped sensor geometry.
 * `init` builds a `BoxSensor` from the named geometry. It attaches every existing object carrying
 * the marker property and listens for objects added later. Each `check` evaluates the sensor, sums
 * the numeric "weight" property of the sensed objects, and sends the total as a string. Removed
 * objects are taken out of the sensor.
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

public class MqttWeightSensor extends MQTTSensor implements IWEnvironmentListener, IWRSListener {

    @Parameter
    public String sensorGeometryId;
    @Parameter
    public String marker;
    private BoxSensor sensor;

    @Override
    protected void init() {
        // If the geometry id is not found, sensor stays null and check does nothing.
        AWRS rs = getDriver().getObject(sensorGeometryId);
        if (rs != null) {
            sensor = new BoxSensor(rs);
            // Objects already present are attached first; later ones arrive through
            // `referenceSystemAdded`.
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
        // Objects without the marker property are never added to the sensor.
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
            // Sensed objects without a weight add nothing: weights 2 and 3.5 plus an unweighted
            // object give 5.5.
            double totW = 0;
            for (AWGeometry g : sensor.getSensed()) {
                AWRS rs = (AWRS) g.getUserData();
                Number w = rs.getProperty(Number.class, "weight");
                if (w != null) {
                    totW += w.doubleValue();
                }
            }
            // The total is sent on every check, even when nothing is sensed, in which case "0.0"
            // is sent.
            sendValue("" + totW);
    }

    @Override
    public void jointCreated(AWJoint joint) {

    }

    @Override
    public void referenceSystemAdded(AWRS rs) {
        // New objects are filtered by the marker just as existing ones are.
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
