/*
 * Tracks which registered objects touch or lie inside a box-shaped sensor volume built from a
 * sensor body's bounds. The constructor builds an axis-aligned box from the body's geometry,
 * places it at the body's absolute pose and moves it whenever that pose changes. addObject wraps
 * each object's whole tree in its own box target and caches it on the object under this sensor's
 * id, so adding the object again reuses that target. activate registers this instance for
 * collision events; after that, check refreshes object transforms and runs the sensor group, whose
 * callbacks update the sensed list. onlyContained decides whether plain collisions count or only
 * sensor entry and exit.
 */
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

/**
 * Utility class to check which items are read by a box sensor.
 */
public class BoxSensor implements IWSensorListener {

  public static final Logger LOGGER = Logger.getLogger(BoxSensor.class.getName());

  /**
   * Each sensor takes the next number, giving ids "BOX_SENSOR_0", "BOX_SENSOR_1" and so on; these
   * ids key the properties stored on objects, so two sensors can track the same object separately.
   */
  private static int lastId = 0;

  // checker
  private WSensorGroup sensorGroup;

  // state
  private boolean onlyContained = false; // should the containing sensor generate a revealing event?

  /**
   * Geometries currently reported by the sensor; add keeps each one in the list no more than once.
   */
  private List<AWGeometry> sensed = new ArrayList<>(5);

  // system
  private final String id;
  /**
   * The roots passed to addObject, which check refreshes before every detection pass.
   */
  private Set<AWRS> objects = new HashSet<>();

  /**
   *
   * @param sensorBody a listener is registered to update the sensor in case
   * that absolute transform is changed
   */
  public BoxSensor(final AWRS sensorBody) {
    // The logger is static, so this turns logging off for every BoxSensor each time one is built.
    LOGGER.setLevel(Level.OFF);
    id = "BOX_SENSOR_" + (lastId++);
    // we use the box bounds for it
    WGeometricalBody gb = sensorBody.getGeometricalBody();
    if (gb != null) {
      // compute geometry bounds
      WOBB obb = WOBB.createAxisAligned(gb.getBounds());
      WBox cBox = new WBox(obb.center, obb.x, obb.y, obb.z);
      cBox.setId("CS_SENSBOX_" + sensorBody.getId());
      cBox.setUserData(sensorBody);
      // set its transform
      WHMatrix h = new WHMatrix();
      sensorBody.getAbsoluteTransform(h);
      cBox.transform(h);
      cBox.setMoved(true);
      sensorGroup = new WSensorGroup(cBox);
      // add a listener on the sensor body to move the checker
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
      // A body without geometry has no bounds to size the box, so it is rejected.
      throw new IllegalArgumentException("Invalid sensor body - no geomtery found.");
    }
  }

  public List<AWGeometry> getSensed() {
    return sensed;
  }

  public boolean isOnlyContained() {
    return onlyContained;
  }

  public void setOnlyContained(final boolean onlyContained) {
    this.onlyContained = onlyContained;
  }

  public void activate() {
    sensorGroup.addCollisionListener(this);
  }

  public void deactivate() {
    // Clearing first makes isRevealing false at once, without waiting for exit events.
    sensed.clear();
    sensorGroup.removeCollisionListener(this);
  }

  public boolean isRevealing() {
    return sensed.size() > 0;
  }

  /**
   * Adds the passed reference system. Note that the entire tree is considered,
   * but empty nodes are not used.
   */
  public WTargetBody addObject(AWRS rs) {
    // Bounds are merged over the whole tree; nodes with no geometry, or geometry without bounds,
    // add nothing.
    objects.add(rs);
    WBounds bounds = new WBounds();
    // get the tree
    List<AWRS> tree = rs.getTree();
    for (final AWRS rst : tree) {
      WGeometricalBody gbt = rst.getGeometricalBody();
      if (gbt != null) {
        WBounds bt = gbt.getBounds();
        if (bt != null) {
          // update bounds
          bounds.update(bt);
        }
      }
    }
    // Both cached values are stored under keys derived from this sensor's id, so a repeat call
    // skips building the box, and the newly merged bounds are not applied.
    WTargetBody tb = rs.getProperty(WTargetBody.class, this.id);
    WBox cBox = rs.getProperty(WBox.class, this.id + "_Cbox");
    if (tb == null) {
      WOBB obb = WOBB.createAxisAligned(bounds);
      cBox = new WBox(obb.center, obb.x, obb.y, obb.z);
      cBox.setUserData(rs);
      cBox.setId("CS_SENSBOX_" + rs.getId());
      WCollisionStructure cs = new WCollisionStructure(cBox);
      tb = new WTargetBody(cs);
      sensorGroup.getTargetList().add(tb);
      rs.setProperty(this.id, tb);
      rs.setProperty(this.id + "_Cbox", cBox);
      // keeps the collision box following the reference system
      new WRSListenerAdapter(rs, cBox);
    } else if (!sensorGroup.getTargetList().contains(tb)) {
      // an object removed earlier is a target again
      sensorGroup.getTargetList().add(tb);
    }
    return tb;
  }

  public void removeObject(AWRS rs) {
    // Only objects this sensor has added carry the target property; any other object is ignored.
    WTargetBody tb = rs.getProperty(WTargetBody.class, this.id);
    if (tb != null) {
      objects.remove(rs);
      remove(tb);
      final WBox cBox = rs.getProperty(WBox.class, this.id + "_Cbox");
      // This resolves to the geometry overload, so the object's box is dropped from sensed; the
      // cached properties stay on the object for a later addObject.
      remove(cBox);
    }
  }

  public void remove(WTargetBody tb) {
    sensorGroup.getTargetList().remove(tb);
  }

  public void clear() {
    // Only targets are removed; objects and sensed keep their contents.
    sensorGroup.getTargetList().clear();
  }

  public void check() {
    // Transforms are updated first so that the collision boxes, moved by their listeners, are in
    // current positions when the group checks them.
    for (AWRS object : objects) {
      object.updateTreeTransform();
    }
    sensorGroup.check();
  }

  @Override
  public void sensorEntered(AWVolumetric sensor, AWGeometry target) {
    // Entry always counts, whatever onlyContained is set to.
    add(target);
  }

  @Override
  public void sensorExited(AWVolumetric sensor, AWGeometry target) {
    // With onlyContained false, leaving the sensor volume does not remove the target; only
    // collisionExited does.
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
    if (sensed.contains(g)) {
      return;
    }
    sensed.add(g);
  }

  private void remove(AWGeometry g) {
    sensed.remove(g);
  }

}
