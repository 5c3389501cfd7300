/*
 * Sums a numeric property over the objects currently inside a box-shaped sensor volume and writes
 * the total to outReading. init finds the sensor geometry, registers existing objects that carry
 * the marker property, and listens to the environment so objects added later are registered the
 * same way. Each check call re-evaluates the sensor and publishes the new sum.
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
import com.belmeza.utils.PropertyType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WeightSensor extends ABaseSensor implements IWEnvironmentListener, IWRSListener {

    @Parameter
    public String sensorGeometryId;
    @Parameter
    public String marker;
    @Parameter
    public String propertyName;

    private BoxSensor sensor;

    public OutputSignal outReading = new OutputSignal(PropertyType.DOUBLE);

    @Override
    protected void init() {
        // Falls back to the property "weight" when none is given or the name is empty.
        if (propertyName == null || propertyName.isEmpty())
            propertyName = "weight";
        AWRS rs = getDriver().getObject(sensorGeometryId);
        // When no geometry with that id exists, the sensor is never created, and check() then
        // does nothing.
        if (rs != null) {
            sensor = new BoxSensor(rs);
            // Needs the sensor to exist, since attachRs adds objects to it.
            attachExisting();
            getDriver().getEnvironment().addEnvironmentListener(this);
            sensor.activate();
        }
        // Runs whether or not the geometry was found.
        super.init();
    }

    @Override
    protected List<OutputSignal> getOutput() {
        return Collections.singletonList(outReading);
    }

    private void attachExisting() {
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    private void attachRs(AWRS ob) {
        // Tracks any object that has the marker property at all; its value is not examined. The
        // sensor also subscribes to that object's RS events.
        if (ob.getProperty(marker) != null) {
            sensor.addObject(ob);
            ob.addRSListener(this);
        }
    }

    @Override
    protected void check() {
        if (sensor == null)
            return;
        sensor.check();
        double totW = 0;
        for (AWGeometry g : sensor.getSensed()) {
            // Each sensed geometry's user data is treated as its AWRS. Objects without the
            // property add nothing, so an empty sensor writes 0.0.
            AWRS rs = (AWRS) g.getUserData();
            Number w = rs.getProperty(Number.class, propertyName);
            if (w != null)
                totW += w.doubleValue();
        }
        outReading.write(totW);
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
        // Drops a removed object from the sensed set.
        sensor.removeObject(rs);
    }

}
