/*
 * Fires a creation on every connected source when the user clicks the object named by modelName in
 * the viewer. Trigger endpoints are collected through addTrigger before init. init resolves the
 * object, turns each endpoint into an ISource skill and installs a mouse listener. A click on that
 * object queues sendMessage on the model timeline, and sendMessage calls create(null) on all
 * skills inside one serial block.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.viewer.AWInputListener;
import com.belmeza.viewer.WViewer;
import com.belmeza.viewer.picking.IWPickingFilter;
import com.belmeza.viewer.picking.WPickResult;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

@LogicsModule(author="Example Vendor", name="Parametric Source")
public class SourceTrigger extends com.belmeza.heron.v5.Module
{
  private List<ControlEndpoint> inputEndpoints=new ArrayList<>();
  private List<ISource> skills=new ArrayList<>();
  private AWRS entityRs;

  @Parameter
  public String modelName;   

  
  /**
   * Endpoints added after init get no skill, because skills are built only in init.
   */
  @Behaviour(allowsMultiIn=true)
  public void addTrigger(AbstractModule m, ControlEndpoint port)
  {
    inputEndpoints.add(port);
  }
  
  @Override
  protected void init()
  {
    entityRs=getDriver().getObject(modelName);
    for(ControlEndpoint cp : inputEndpoints)
    {
      ISource src=cp.createSkill(ISource.class, this);
      skills.add(src);
    }
    new TrigListener(getDriver().getViewer());
  }
  
  private void sendMessage()
  {
    schedule.startSerial();
    for(ISource src : skills) src.create(null);
    schedule.end();
  }

  private class TrigListener extends AWInputListener
  {
    private final WViewer viewer;
    private final IWPickingFilter pickingFilter=(WGeometricalBody body)->body.isPickable();

    public TrigListener(WViewer viewer)
    {
      this.viewer = viewer;
      viewer.getView().addInputListener(0, this);
      setEnabled(true);
    }
    
    @Override
    public boolean mouseClicked(MouseEvent me)
    {
      // Only pickable bodies can be hit. The click counts only if the picked body's reference
      // system is the same instance as entityRs.
      WPickResult r=viewer.pick(me.getPoint(), pickingFilter);
      if(r!=null)
      {
        AWRS rs=r.body.getRefSys();
        if(rs==entityRs)
        {
          // The send is deferred to the timeline rather than run inside the input callback.
          model.getTimeline().executeLater(()->sendMessage());
        }
      }
      // Returns false for every click, whether or not it triggered.
      return false;
    }
  }
}
