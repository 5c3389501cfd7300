/*
 * Simulates a thermometer at a frame. Its reading drifts exponentially toward the temperature of
 * the volume containing the frame or, if none does, the nearest volume, and it is published
 * through the MQTT sensor base. Every environment object that carries a TemperatureVolume is kept
 * in volumes and watched for movement. The other objects are watched for that property to appear,
 * and objects added later arrive through the environment listener. Each check picks the target,
 * restarts the law from the current reading whenever the target changes, and sends the new value.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWJoint;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TemperatureSensor extends MQTTSensor implements IWEnvironmentListener, PropertyChangeListener, IWRSListener
{
  public static final String TEMPERATURE_PROPERTY="temperature";
  
  @Parameter
  public String sensorFrameId;
  
  @Parameter
  public double startTemperature;
  
  @Parameter 
  public long timeConstant; //time constant, same as RC response

  private WFrame sensorFrame;
  private long contactClock;
  private TemperatureLaw law;
  private double currentT;
  private double temperatureSetPoint;
  private Map<AWRS,TemperatureVolume> volumes=new HashMap<>();
  
  @Override
  protected void init()
  {
    sensorFrame=getDriver().getFrame(sensorFrameId);
    // Without the frame nothing is attached, and the base class init is not called.
    if(sensorFrame != null)
    {
      currentT=startTemperature;      
      attachExisting();
      getDriver().getEnvironment().addEnvironmentListener(this);
      super.init();
    } else {
      log.severe("Distance sensor init failed, could not find frame "+sensorFrameId);
    }
  }
  
  private void attachExisting()
  {
    AWRS[] obs=getDriver().getEnvironment().getObjects();
    Arrays.stream(obs).forEach(this::attachRs);
  }
  
  private void attachRs(AWRS ob)
  {
    // Objects without a volume get a property listener, so a temperature property set later
    // attaches them.
    if(ob.getProperty(TEMPERATURE_PROPERTY) != null)
    {
      volumes.put(ob, ob.getProperty(TemperatureVolume.class, TEMPERATURE_PROPERTY));
      ob.addRSListener(this);
    } else
      ob.addPropertyChangeListener(this);
  }

  @Override
  protected void check()
  {
    TemperatureVolume ntv = getNearest();
    if(ntv != null)
    {
      // The law restarts from currentT only when the target changes, so the curve continues from
      // the present reading. Because temperatureSetPoint starts at 0, any non-zero target starts a
      // law at the first check.
      if(temperatureSetPoint != ntv.getTemperature())
      {
        contactClock = getModel().getClock();
        temperatureSetPoint=ntv.getTemperature();
        law=new TemperatureLaw(timeConstant, 0.99, currentT, temperatureSetPoint);
      }
    }
    else
    if(temperatureSetPoint != startTemperature)
    {
      contactClock = getModel().getClock();
      temperatureSetPoint=startTemperature;
      law=new TemperatureLaw(timeConstant, 0.99, currentT, temperatureSetPoint);
    }

    if(law!=null) currentT= law.temp(getModel().getClock()-contactClock);
    // The reading is sent scaled by 100; for example, 21.5 degrees goes out as 2150.0.
    sendValue(""+currentT*100);
  }
  
  private TemperatureVolume getNearest()
  {
    W3Vector o=new W3Vector();
    sensorFrame.getCurrentAbsoluteTransform().getTranslation(o);
    WHMatrix h=new WHMatrix();
    double minDst=Double.POSITIVE_INFINITY;
    TemperatureVolume n=null;
    for(Map.Entry<AWRS, TemperatureVolume> e: volumes.entrySet())
    {
      TemperatureVolume tv=e.getValue();
      e.getKey().getAbsoluteTransform(h);
      tv.updatePosition(h);
      // A containing volume is returned at once. Otherwise the volume whose origin is closest to
      // the frame is returned, or null when no volume is known.
      if(tv.getVolume().isPointInside(o.x, o.y, o.z))
        return tv;
      
      double d=tv.getCurrentAbsOrigin().getDistance(o);
      if(d < minDst)
      {
        minDst=d;
        n=tv;
      }
    }
    return n;
  }
  
  @Override
  public void jointCreated(AWJoint joint) { }

  @Override
  public void referenceSystemAdded(AWRS rs)
  {
    //intercept temperature objects
    attachRs(rs);     
  }

  @Override
  public void environmentCleared(WEnvironment environment)
  {
    volumes.clear();
  }

  @Override
  public void absoluteTransformChanged(AWRS rs)
  {
    TemperatureVolume tv=volumes.get(rs);
    // Flags the box so that the next updatePosition recomputes it.
    if(tv!=null) tv.getVolume().setMoved(true);
  }

  @Override
  public void referenceSystemRemoved(AWRS rs)
  {
    volumes.remove(rs);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    if(evt.getPropertyName().equals(TEMPERATURE_PROPERTY))
    {
      attachRs((AWRS) evt.getSource());
    }
  }
  
  private static class TemperatureLaw 
  {
    private double T0;
    private double T1;
    private double Tc;
    private double lambda;
    private double threshold;
    
    public TemperatureLaw(double Tc, double threshold, double T0, double T1) {
      this.Tc = Tc;
      // A non-positive time constant is replaced by 1000 in the rate below.
      if(Tc <= 0)
        Tc = 1000.;
      
      this.threshold = threshold <  1 ? threshold : 0.9;
      // The rate makes the reading cover the threshold fraction of the step after Tc. With 0.99
      // and Tc 1000, lambda is about 0.0046, so going from 20 to 80 reads 79.4 at dt 1000.
      this.lambda = - Math.log(1.-threshold)/Tc;
      this.T0 = T0;
      this.T1 = T1;
    }
    
    public double temp(double dt) {
      return T0 + (T1 - T0)*(1. - Math.exp(-lambda*dt));
    }
  }
}
