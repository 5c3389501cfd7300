// Stand-in for the simulation host: base of collision geometries, carrying a user object. It is
// placed in the world by transform(h); moved tells that the placement changed.
package com.belmeza.collision.geometries;

import com.belmeza.matrix.WHMatrix;

public abstract class AWGeometry {
  private Object userData;
  private WHMatrix placement = new WHMatrix();
  private boolean moved = true;

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }

  /** Places the geometry: its own geometry transform is taken from h. */
  public void transform(WHMatrix h) {
    placement = new WHMatrix(h);
  }

  WHMatrix getPlacement() {
    return placement;
  }

  public boolean isMoved() {
    return moved;
  }

  public void setMoved(boolean moved) {
    this.moved = moved;
  }
}
