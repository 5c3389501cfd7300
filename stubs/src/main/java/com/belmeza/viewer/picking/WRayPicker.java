// Stand-in for the simulation host: tests a ray against pick bodies and keeps the nearest hit.
// The hit tests are filled in later.
package com.belmeza.viewer.picking;

public class WRayPicker {
  protected GapUtils gapUtils = new GapUtils();
  protected RayTester rayTester = new RayTester();
  private boolean acceptNegative;
  private WPickedData obbResult;
  private WPickResult result;

  public void setAcceptNegative(boolean acceptNegative) {
    this.acceptNegative = acceptNegative;
  }

  public void clear() {
    obbResult = null;
    result = null;
  }

  public void testBody(WPickBody body) {
  }

  public WPickedData getOBBResult() {
    return obbResult;
  }

  public WPickResult getResult() {
    return result;
  }
}
