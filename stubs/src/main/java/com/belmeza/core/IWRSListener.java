// Stand-in for the simulation host: told when an object moves or is removed.
package com.belmeza.core;

public interface IWRSListener {
  void absoluteTransformChanged(AWRS rs);

  void referenceSystemRemoved(AWRS rs);
}
