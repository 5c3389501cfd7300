/*
 * Deletes conveyor boxes that reach the end of any connected input and, when info text is set,
 * shows that text in a window attached to a frame. Each input wired through addIn is recorded in
 * inRegistry, and its next port is routed to delete. When the box is removed, delete finds that
 * input again by port and signals it.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.InPort;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.heron.v5.util.BehaviourRegistry;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.TConveyorIO;
import com.belmeza.simulation.commons.InfoWindow;

import java.util.List;
import java.util.logging.Level;

@LogicsModule(author="Example Vendor", name="Sink")
public class Sink extends com.belmeza.heron.v5.Module 
{
  @Parameter
  public String infoFrame;
  
  @Parameter
  public String infoContent="";
  
  @Parameter
  public long timeInterval;
  
  private BehaviourRegistry<TConveyorIO> inRegistry=new BehaviourRegistry<>();
  
  
  @Override
  protected void init()
  {
    // Null or whitespace-only text skips the window entirely.
    if(infoContent!=null && !infoContent.trim().isEmpty())
    {
      InfoWindow iw=InfoWindow.newInfoWindow(this);
      iw.setText(infoContent);
      WFrame wf=getDriver().getFrame(infoFrame);
      if(wf!=null)
      {
        // The window is attached to every entity in the frame's container tree and then to the
        // frame itself.
        List<AWRS> cEnts=wf.getContainer().getTree();
        cEnts.forEach(e->iw.attach(e, true));
        iw.attach(wf,true);
      }
      else
      {
        log.log(Level.SEVERE, "Could not find info window attach frame: {0}", infoFrame);
      }

    }
  }
  
  private void delete(InPort<ConveyorBox> port, ConveyorBox box)
  {
    TConveyorIO cIO=inRegistry.getBehaviour(port);
    // In one serial block, the wait delays removal by timeInterval. The signal to the input's
    // boxesOfNextChanged is sent only after the deletion.
    schedule.startSerial();
    schedule.waitTime(timeInterval);
    schedule.deleteObject(box.entity, true);
    schedule.sendSignal(cIO.boxesOfNextChanged,null);    
    schedule.end();
    
  }
  
  @Behaviour(allowsMultiIn=true)
  public void addIn(com.belmeza.heron.v5.Module m, TConveyorIO in)
  {
    inRegistry.register(in, m);
    in.next.setListener((port,box)->delete(port, box));
  }
}
