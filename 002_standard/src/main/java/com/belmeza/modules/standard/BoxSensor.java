package com.belmeza.modules.standard;

import com.belmeza.collision.IWSensorListener;
import com.belmeza.collision.WCollisionStructure;
import com.belmeza.collision.WSensorGroup;
import com.belmeza.collision.WTargetBody;
import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.collision.geometries.AWVolumetric;
import com.belmeza.collision.geometries.WBox;
import com.belmeza.collision.utils.WRSListenerAdapter;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.WBounds;
import com.belmeza.geometry.bounding.WOBB;
import com.belmeza.matrix.WHMatrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BoxSensor implements IWSensorListener {

    public static final Logger LOGGER = Logger.getLogger(BoxSensor.class.getName());

    /**
     * This static counter gives every sensor a distinct id. The target bodies and boxes stored on
     * an object are keyed by that id.
     */
    private static int lastId = 0;
    private WSensorGroup sensorGroup;
    private boolean onlyContained = false;
    private List<AWGeometry> sensed = new ArrayList<>(5);
    private final String id;
    private Set<AWRS> objects = new HashSet<>();

    public BoxSensor(AWRS sensorBody) {
        // This turns off logging for the shared class logger, so every instance, not just this
        // one.
        LOGGER.setLevel(Level.OFF);

        id = "BOX_SENSOR_" + lastId++;
        WGeometricalBody gb = sensorBody.getGeometricalBody();
        if (gb != null) {
            // The collision box is the axis-aligned bound of the sensor geometry in local
            // coordinates. The listener below then keeps it in step with the body's absolute
            // transform.
            WOBB obb = WOBB.createAxisAligned(gb.getBounds());

            final WBox cBox = new WBox(obb.center, obb.x, obb.y, obb.z);
            cBox.setId("CS_SENSBOX_" + sensorBody.getId());
            cBox.setUserData(sensorBody);
            WHMatrix h = new WHMatrix();
            sensorBody.getAbsoluteTransform(h);
            cBox.transform(h);
            cBox.setMoved(true);

            sensorGroup = new WSensorGroup(cBox);

            sensorBody.addRSListener(new IWRSListener() {

                @Override
                public void absoluteTransformChanged(AWRS rs) {
                    WHMatrix h = new WHMatrix();
                    sensorBody.getAbsoluteTransform(h);
                    cBox.transform(h);
                    cBox.setMoved(true);
                }

                @Override
                public void referenceSystemRemoved(AWRS rs) {
                }
            });
        } else {
            // A body without geometry cannot be sensed, so construction fails.
            throw new IllegalArgumentException("Invalid sensor body - no geomtery found.");
        }
    }

    public List<AWGeometry> getSensed() {
        return sensed;
    }

    public boolean isOnlyContained() {
        return onlyContained;
    }

    public void setOnlyContained(boolean onlyContained) {
        this.onlyContained = onlyContained;
    }

    public void activate() {
        sensorGroup.addCollisionListener(this);
    }

    public void deactivate() {
        // Entries are cleared because exit events stop arriving once the listener is removed.
        // Without this, stale entries would keep isRevealing true.
        sensed.clear();
        sensorGroup.removeCollisionListener(this);
    }

    public boolean isRevealing() {
        return sensed.size() > 0;
    }

    public WTargetBody addObject(AWRS rs) {
        objects.add(rs);
        WBounds bounds = new WBounds();
        // The bounds cover the geometry of the whole subtree, so the target box encloses every
        // child part.
        List<AWRS> tree = rs.getTree();
        for (AWRS rst : tree) {
            WGeometricalBody gbt = rst.getGeometricalBody();
            if (gbt != null) {
                WBounds bt = gbt.getBounds();
                if (bt != null) {
                    bounds.update(bt);
                }
            }
        }

        WTargetBody tb = (WTargetBody) rs.getProperty(WTargetBody.class, id);
        WBox cBox = (WBox) rs.getProperty(WBox.class, id + "_Cbox");

        // Existing target and box properties are reused, so adding the same object twice does not
        // create a second target.
        if (tb == null) {

            WOBB obb = WOBB.createAxisAligned(bounds);
            cBox = new WBox(obb.center, obb.x, obb.y, obb.z);
            cBox.setUserData(rs);
            cBox.setId("CS_SENSBOX_" + rs.getId());
            WCollisionStructure cs = new WCollisionStructure(cBox);
            tb = new WTargetBody(cs);
            sensorGroup.getTargetList().add(tb);
            rs.setProperty(id, tb);
            rs.setProperty(id + "_Cbox", cBox);

            // This adapter keeps cBox following the object's transform.
            new WRSListenerAdapter(rs, cBox);
        }
        return tb;
    }

    public void removeObject(AWRS rs) {
        WTargetBody tb = (WTargetBody) rs.getProperty(WTargetBody.class, id);
        if (tb != null) {
            objects.remove(rs);
            remove(tb);

            WBox cBox = (WBox) rs.getProperty(WBox.class, id + "_Cbox");
            // This calls the private geometry overload, so it only drops cBox from sensed. The
            // properties stay on the object, and a later addObject reuses them.
            remove(cBox);
        }
    }

    public void remove(WTargetBody tb) {
        sensorGroup.getTargetList().remove(tb);
    }

    public void clear() {
        sensorGroup.getTargetList().clear();
    }

    public void check() {
        for (AWRS object : objects) {
            // Transforms are refreshed before checking, so collisions are computed against current
            // positions.
            object.updateTreeTransform();
        }
        sensorGroup.check();
    }

    @Override
    public void sensorEntered(AWVolumetric sensor, AWGeometry target) {
        add(target);
    }

    /**
     * In contained mode, entry and exit follow sensor events only. Otherwise, collision events add
     * and remove entries, and sensor exit is ignored.
     */
    @Override
    public void sensorExited(AWVolumetric sensor, AWGeometry target) {
        if (onlyContained) {
            remove(target);
        }
    }

    @Override
    public void collisionEntered(AWGeometry body1, AWGeometry body2) {
        if (!onlyContained) {
            add(body2);
        }
    }

    @Override
    public void collisionExited(AWGeometry body1, AWGeometry body2) {
        if (!onlyContained) {
            remove(body2);
        }
    }

    private void add(AWGeometry g) {
        // A geometry is listed once, even if it is reported more than once.
        if (sensed.contains(g)) {
            return;
        }
        sensed.add(g);
    }

    private void remove(AWGeometry g) {
        sensed.remove(g);
    }
}
