/*
 * Pairs a temperature with a box volume and caches the box's absolute pose and origin.
 * updatePosition recomputes them only when the box is flagged as moved.
 */
package com.belmeza.modules.standard;

import com.belmeza.collision.geometries.WBox;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

public class TemperatureVolume 
{
  private final W3Vector currentAbsOrigin=new W3Vector();
  private final WHMatrix currentAbsPosition=new WHMatrix();
  
  private double temperature;
  private WBox volume;

  public double getTemperature()
  {
    return temperature;
  }

  public void setTemperature(double temperature)
  {
    this.temperature=temperature;
  }

  public WBox getVolume()
  {
    return volume;
  }

  public void setVolume(WBox volume)
  {
    this.volume=volume;
  }

  public boolean contains(W3Vector p)
  {
    return volume.isPointInside(p);
  }
  
  public void updatePosition(WHMatrix h)
  {
    if(volume.isMoved())
    {
      volume.transform(h);
      // The absolute pose is the owner's transform h times the box's own geometry transform, and
      // its translation becomes the origin used for distance checks. Until this has run once, the
      // origin stays at the zero vector.
      currentAbsPosition.multiply(h, volume.getGeomTransform());
      currentAbsPosition.getTranslation(currentAbsOrigin);
    }
  }
  
  public W3Vector getCurrentAbsOrigin()
  {
    return currentAbsOrigin;
  }

}
