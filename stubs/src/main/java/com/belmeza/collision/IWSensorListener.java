// Stand-in for the simulation host: listener told when bodies start or stop touching a sensor volume.
package com.belmeza.collision;

import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.collision.geometries.AWVolumetric;

public interface IWSensorListener {
  void collisionEntered(AWGeometry body1, AWGeometry body2);

  void collisionExited(AWGeometry body1, AWGeometry body2);

  void sensorEntered(AWVolumetric sensor, AWGeometry target);

  void sensorExited(AWVolumetric sensor, AWGeometry target);
}
