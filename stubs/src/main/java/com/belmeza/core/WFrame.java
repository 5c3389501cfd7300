// Stand-in for the simulation host: a named frame fixed on an object.
package com.belmeza.core;

import com.belmeza.matrix.WHMatrix;

public class WFrame {
  private String id;
  private WHMatrix local = new WHMatrix();
  AWRS container;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public AWRS getContainer() {
    return container;
  }

  public WHMatrix getTransform() {
    return new WHMatrix(local);
  }

  public void setTransform(WHMatrix m) {
    local = new WHMatrix(m);
  }

  public WHMatrix getCurrentAbsoluteTransform() {
    WHMatrix m = new WHMatrix();
    getCurrentAbsoluteTransform(m);
    return m;
  }

  public void getCurrentAbsoluteTransform(WHMatrix out) {
    WHMatrix c = new WHMatrix();
    if (container != null) {
      container.getAbsoluteTransform(c);
    }
    out.multiply(c, local);
  }
}
