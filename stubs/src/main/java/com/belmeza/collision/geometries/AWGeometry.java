// Stand-in for the simulation host: base of collision geometries, carrying a user object.
package com.belmeza.collision.geometries;

public abstract class AWGeometry {
  private Object userData;

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }
}
