// Stand-in for the simulation host: the scene as the modules reach it. Finds objects, frames
// ("<objectId>.<frameId>") and joint variables by id, adds and removes objects, places them,
// attaches them through fixed joints and keeps the appearance it last gave each object.
package com.belmeza.commands;

import com.belmeza.core.AWJoint;
import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.core.WEnvironment;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WOverlayAppearance;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.viewer.WViewer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandsDriver {
  private final WEnvironment environment = new WEnvironment();
  private final WViewer viewer;
  private final Map<AWRS, WOverlayAppearance> overlays = new HashMap<>();
  private final Set<String> shownFrames = new HashSet<>();

  public CommandsDriver(boolean withViewer) {
    viewer = withViewer ? new WViewer(environment) : null;
  }

  public WEnvironment getEnvironment() {
    return environment;
  }

  public WViewer getViewer() {
    return viewer;
  }

  public void addObjects(List<AWRS> objects) {
    objects.forEach(environment::add);
  }

  /** Removes the object (with all below it when recursive) from the scene. */
  public void deleteObject(AWRS rs, boolean recursive) {
    if (rs.getParent() != null) {
      rs.getParent().destroy();
    }
    for (AWRS n : recursive ? rs.getTree() : List.of(rs)) {
      environment.remove(n);
    }
  }

  public AWRS getObject(String id) {
    for (AWRS rs : environment.getObjects()) {
      if (rs.getId().equals(id)) {
        return rs;
      }
    }
    return null;
  }

  public WFrame getFrame(String id) {
    int dot = id == null ? -1 : id.lastIndexOf('.');
    AWRS rs = dot < 0 ? null : getObject(id.substring(0, dot));
    return rs == null ? null : rs.getFrame(id.substring(dot + 1));
  }

  public AWJointVariable getJoint(String id) {
    for (AWRS rs : environment.getObjects()) {
      AWJoint j = rs.getParent();
      if (j != null) {
        for (AWJointVariable v : j.getJointVariables()) {
          if (v.getId().equals(id)) {
            return v;
          }
        }
      }
    }
    return null;
  }

  /** Hangs child under parent through a fixed joint, where it is now. */
  public void attach(AWRS child, AWRS parent) {
    WHMatrix abs = new WHMatrix();
    child.getAbsoluteTransform(abs);
    detach(child);
    child.setTransform(new WHMatrix());
    parent.addChild(child);
    child.setAbsoluteTransform(abs);
  }

  /** Unlinks the object from its parent, leaving it where it is. */
  public void detach(AWRS child) {
    if (child.getParent() != null) {
      WHMatrix abs = new WHMatrix();
      child.getAbsoluteTransform(abs);
      child.getParent().destroy();
      child.setTransform(abs);
    }
  }

  /** Places rs so that its frame objectFrame lands on target. */
  public void setObjectLocation(AWRS rs, WFrame target, WFrame objectFrame) {
    setObjectLocation(rs, target.getCurrentAbsoluteTransform(), objectFrame);
  }

  public void setObjectLocation(AWRS rs, WHMatrix target, WFrame objectFrame) {
    WHMatrix abs = new WHMatrix();
    rs.getAbsoluteTransform(abs);
    WHMatrix rel = WHMatrix.calculateRelative(abs, objectFrame.getCurrentAbsoluteTransform(), null);
    rel.invert();
    rel.preMultiply(target);
    rs.setAbsoluteTransform(rel);
  }

  public void setVisible(AWRS rs, boolean visible, boolean recursive) {
    for (AWRS n : recursive ? rs.getTree() : List.of(rs)) {
      n.setVisible(visible);
    }
  }

  public void setOverlayAppearance(AWRS rs, WOverlayAppearance overlay, boolean recursive) {
    for (AWRS n : recursive ? rs.getTree() : List.of(rs)) {
      overlays.put(n, overlay);
    }
  }

  public void resetAppearance(AWRS rs, boolean recursive) {
    for (AWRS n : recursive ? rs.getTree() : List.of(rs)) {
      overlays.remove(n);
    }
  }

  /** The overlay last given to the object, or null when it shows its own appearance. */
  public WOverlayAppearance getOverlayAppearance(AWRS rs) {
    return overlays.get(rs);
  }

  public void showFrame(String id) {
    shownFrames.add(id);
  }

  public void hideFrame(String id) {
    shownFrames.remove(id);
  }

  public boolean isFrameShown(String id) {
    return shownFrames.contains(id);
  }
}
