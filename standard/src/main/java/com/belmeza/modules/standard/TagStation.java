/*
 * Writes a tag into a box's propNameOut property when the box passes one of the named sensors. The
 * tag is chosen by comparing the number in the box's propNameIn property against thresholds. init
 * connects each input endpoint's sensor skill to onSensors and stores each endpoint's conveyor
 * commands under its owner. onSensors can hold the box on that conveyor for delay, and then calls
 * tag in the same serial block.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

@LogicsModule
public class TagStation extends com.belmeza.heron.v5.Module
{
  @Parameter public String propNameIn;
  @Parameter public String propNameOut;
  @Parameter public String[] tags;
  @Parameter public String[] sensors;
  @Parameter public long delay;
  @Parameter public double[]thresholds;

  private List<ControlEndpoint> inputEndpoints=new ArrayList<>();
  private Map<AbstractModule,IConveyorCommands> cmds=new HashMap<>();
  
  @Override
  protected void init()
  {
    if(thresholds==null) thresholds=new double[0];
    if(tags==null) tags=new String[0];
    if(sensors==null) sensors=new String[0];
    
    // There must be one more tag than thresholds. For example, two thresholds and one tag give
    // tags[1]=GENERETED_TAG_2 and tags[2]=GENERETED_TAG_3. If all three arrays are null, tags
    // becomes the single GENERETED_TAG_1.
    if(tags.length<thresholds.length+1) // fix tags vector size/thresholds count
    {
      String[] nts=new String[thresholds.length+1];
      System.arraycopy(tags, 0, nts, 0, tags.length);
      for(int i=tags.length;i<nts.length;i++) nts[i]="GENERETED_TAG_"+(i+1);
      tags=nts;
    }
    
    for(ControlEndpoint ep : inputEndpoints)
    {
      ISensorProvider isp=ep.createSkill(ISensorProvider.class, this);
      IConveyorCommands icc=ep.createSkill(IConveyorCommands.class, this);
      if(isp!=null) isp.registerOnSensors(this::onSensors, sensors);
      if(icc!=null) cmds.put(ep.getOwner(), icc);
    }
        
  }
  
  private void onSensors(SensorCatch sc)
  {
    if(sc==null || sc.box==null) return;
    
    // Commands are looked up by the sensor's origin, which must match an owner stored in init.
    // With no match, or with delay zero, the box is tagged without being held.
    IConveyorCommands cmd=cmds.getOrDefault(sc.origin, null);
    schedule.startSerial();
    if(cmd!=null && delay>0)
    {
      cmd.lock(sc.box);
      schedule.waitTime(delay);
      cmd.release(sc.box);
    }
    schedule.callFunction(() -> tag(sc.box));
    schedule.end();
  }

  @Behaviour(allowsMultiIn=true)
  public void addIn(AbstractModule m, ControlEndpoint port)
  {
    inputEndpoints.add(port);
  }
  
  private void tag(ConveyorBox box)
  {
    Object p=box.entity.getProperty(propNameIn);
    Number v=(p instanceof Number) ? (Number) p : null;
    if(v!=null)
    {
      double dv=v.doubleValue();
      // Thresholds are checked in order, and the first one the value is strictly below picks the
      // tag at the same index. For example, thresholds {10,20} and tags {A,B,C} give A for 5, B
      // for 10 or 15, and the last tag C for 20 or more.
      String outTag=tags[tags.length-1];
      for(int i=0; i<thresholds.length;i++)
      {
        double th=thresholds[i];
        String tag=tags[i];
        if(dv<th)
        {
          outTag=tag;
          break;
        }
      }
      log.log(Level.INFO, "Tagging value={0} -> tag={1}", new Object[]{dv, outTag});
      box.entity.setProperty(propNameOut, outTag);
    }
    else
    {
      // A missing or non-numeric property also gets the last tag.
      log.log(Level.WARNING, "Could not find property {0} (or it is not a number) in the box, using default tag", propNameIn);
      box.entity.setProperty(propNameOut, tags[tags.length-1]);
    }
  }
  
}
