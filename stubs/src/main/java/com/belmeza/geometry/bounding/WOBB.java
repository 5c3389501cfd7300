// Stand-in for the simulation host: an oriented bounding box as centre and half sizes.
package com.belmeza.geometry.bounding;

import com.belmeza.geometry.WBounds;
import com.belmeza.matrix.W3Vector;

public class WOBB {
  public W3Vector center;
  public double x;
  public double y;
  public double z;

  private WOBB() {
  }

  public static WOBB createAxisAligned(WBounds b) {
    WOBB o = new WOBB();
    o.center = new W3Vector((b.xmin + b.xmax) * 0.5, (b.ymin + b.ymax) * 0.5, (b.zmin + b.zmax) * 0.5);
    o.x = (b.xmax - b.xmin) * 0.5;
    o.y = (b.ymax - b.ymin) * 0.5;
    o.z = (b.zmax - b.zmin) * 0.5;
    return o;
  }
}
