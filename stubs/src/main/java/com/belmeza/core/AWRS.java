// Stand-in for the simulation host: a reference system (scene object) with its frames, properties,
// geometry and child objects. A child hangs from its parent through an AWJoint.
package com.belmeza.core;

import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.visual.IWGeometryData;
import com.belmeza.matrix.WHMatrix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AWRS {
  private String id;
  private WHMatrix local = new WHMatrix();
  AWJoint parentJoint;
  final List<AWJoint> childJoints = new ArrayList<>();
  private final List<WFrame> frames = new ArrayList<>();
  private final Map<String, Object> properties = new LinkedHashMap<>();
  private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
  private final List<IWRSListener> rsListeners = new ArrayList<>();
  private WGeometricalBody body;
  private boolean visible = true;
  WEnvironment environment;

  public AWRS(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /** The joint that links this object to its parent, or null for a top-level object. */
  public AWJoint getParent() {
    return parentJoint;
  }

  /** Hangs child under this object through a fixed joint, keeping the child's own transform. */
  public void addChild(AWRS child) {
    new AWJoint(this, child, new WHMatrix()) {};
  }

  /** This object and all objects below it, parents before children. */
  public List<AWRS> getTree() {
    List<AWRS> tree = new ArrayList<>();
    tree.add(this);
    for (AWJoint j : childJoints) {
      tree.addAll(j.child.getTree());
    }
    return tree;
  }

  public WHMatrix getTransform() {
    return new WHMatrix(local);
  }

  public void setTransform(WHMatrix m) {
    local = new WHMatrix(m);
    fireTransformChanged();
  }

  public void getAbsoluteTransform(WHMatrix out) {
    out.multiply(parentTransform(), local);
  }

  /** Where the parent joint puts this object's own transform: identity for a top-level object. */
  private WHMatrix parentTransform() {
    WHMatrix p = new WHMatrix();
    if (parentJoint != null) {
      parentJoint.parent.getAbsoluteTransform(p);
      p.postMultiply(parentJoint.getTransform());
      p.postMultiply(parentJoint.motion());
    }
    return p;
  }

  /** Moves this object so that its absolute transform becomes abs. */
  public void setAbsoluteTransform(WHMatrix abs) {
    setTransform(WHMatrix.calculateRelative(parentTransform(), abs, null));
  }

  /** Transforms are computed on demand from the tree, so they are always up to date. */
  public void updateTreeTransform() {
  }

  void fireTransformChanged() {
    for (AWRS rs : getTree()) {
      for (IWRSListener l : new ArrayList<>(rs.rsListeners)) {
        l.absoluteTransformChanged(rs);
      }
    }
  }

  void fireRemoved() {
    for (IWRSListener l : new ArrayList<>(rsListeners)) {
      l.referenceSystemRemoved(this);
    }
  }

  public void addFrame(WFrame f) {
    f.container = this;
    frames.add(f);
  }

  public WFrame getFrame(String frameId) {
    return frames.stream().filter(f -> frameId.equals(f.getId())).findFirst().orElse(null);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public <T> T getProperty(Class<T> clz, String name) {
    Object v = properties.get(name);
    return clz.isInstance(v) ? clz.cast(v) : null;
  }

  public void setProperty(String name, Object value) {
    Object old = properties.put(name, value);
    propertySupport.firePropertyChange(name, old, value);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertySupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertySupport.removePropertyChangeListener(l);
  }

  public void addRSListener(IWRSListener l) {
    rsListeners.add(l);
  }

  public void removeRSListener(IWRSListener l) {
    rsListeners.remove(l);
  }

  public WGeometricalBody getGeometricalBody() {
    return body;
  }

  public void setGeometricalBody(WGeometricalBody b) {
    body = b;
    if (b != null) {
      b.setRefSys(this);
    }
  }

  public IWGeometryData getGeometryData() {
    return body != null ? body.getGeometryData() : null;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** A shown copy of this object and everything below it, not yet added to any environment. */
  public AWRS cloneTree() {
    AWRS c = new AWRS(id);
    c.local = new WHMatrix(local);
    c.properties.putAll(properties);
    for (WFrame f : frames) {
      WFrame cf = new WFrame();
      cf.setId(f.getId());
      cf.setTransform(f.getTransform());
      c.addFrame(cf);
    }
    if (body != null) {
      c.setGeometricalBody(new WGeometricalBody(body.getGeometryData()));
    }
    for (AWJoint j : childJoints) {
      j.copy(c, j.child.cloneTree());
    }
    return c;
  }

  @Override
  public String toString() {
    return id;
  }
}
