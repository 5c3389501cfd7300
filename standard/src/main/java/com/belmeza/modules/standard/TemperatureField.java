/*
 * Makes a named body a heat source. init wraps the body's geometry bounds in a box volume at the
 * configured temperature and stores it on the body under the property temperature, where
 * TemperatureSensor looks for it. Control messages of type T then change that volume's
 * temperature, passing the configured temperature as the default to getParameter.
 */
package com.belmeza.modules.standard;

import com.belmeza.collision.geometries.WBox;
import com.belmeza.core.AWRS;
import com.belmeza.geometry.WBounds;
import com.belmeza.geometry.bounding.WOBB;
import com.belmeza.geometry.visual.IWGeometryData;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.InPort;
import com.belmeza.heron.v5.Parameter;

public class TemperatureField extends com.belmeza.heron.v5.Module
{
  @Parameter
  public String volumeBodyId;
  @Parameter
  public double temperature;

  private TemperatureVolume tempVolume;
  
  
  @BehaviourProvider
  public ControlIO control=new ControlIO();

  public TemperatureField()
  {
    control.messages.setListener((port,message)->handleIn(port, message));
  }
  
  private void handleIn(InPort<ControlMessage> port, ControlMessage msg)
  {
    // Messages that arrive before init has built the volume, or for a body with no geometry, are
    // ignored.
    if(msg.getType().equals("T") && tempVolume!=null)
    {
      double v=(Double) msg.getParameter("value", temperature);
      tempVolume.setTemperature(v);
    }
  }

  @Override
  protected void init()
  {
    AWRS rs=getDriver().getObject(volumeBodyId);
    if(rs!=null)
    {
      IWGeometryData gd=rs.getGeometryData();
      if(gd!=null)
      {
        WBounds bounds=gd.getBounds();

        TemperatureVolume tv=new TemperatureVolume();
        tv.setTemperature(temperature);
        WOBB obb=WOBB.createAxisAligned(bounds);
        // The box covers the body's geometry bounds, centred on their centre.
        tv.setVolume(new WBox(obb.center,obb.x,obb.y,obb.z));
        
        // TemperatureSensor watches bodies that lack this property for a change to it, so setting
        // it here is how they find this body.
        rs.setProperty("temperature", tv);     
        tempVolume=tv;
      }
    }
    else
      log.severe("Temeprature field not inited");
  }
}
