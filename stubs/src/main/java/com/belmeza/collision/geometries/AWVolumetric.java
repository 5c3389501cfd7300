// Stand-in for the simulation host: a collision geometry that encloses a volume.
package com.belmeza.collision.geometries;

public abstract class AWVolumetric extends AWGeometry {
}
