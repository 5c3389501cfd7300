/*
 * Tracks which conveyor boxes lie inside a sensing geometry and notifies entry and exit listeners.
 * On init it looks up the geometry by id and wraps it in a BoxSensor. It then adds every existing
 * environment object that carries the marker property and listens for objects added later. Each
 * check compares the boxes sensed now with those seen the previous time: new boxes fire the entry
 * listeners and vanished ones fire the exit listeners. Listeners are registered through the
 * IVolumetricSensor skill served by the control endpoint.
 */
package com.belmeza.modules.standard;

import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.core.AWJoint;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

public class SensingVolume extends ABaseSensor implements IWEnvironmentListener, IWRSListener
{
	
	@Parameter
	public String sensorGeometryId;
	@Parameter
	public String marker;
	
	/**
	 * Stays null when the geometry id is not found, in which case check does nothing.
	 */
	private BoxSensor sensor;
	/**
	 * Boxes found inside on the previous check; comparing them with the current set reveals which
	 * boxes have left.
	 */
	private HashSet<ConveyorBox> sentOut = new HashSet<>();
	
	@BehaviourProvider
	public ControlEndpointImpl control;
	private List<Consumer<ConveyorBox>> entryListeners = new ArrayList<>();
	private List<Consumer<ConveyorBox>> exitListeners = new ArrayList<>();

	
	public SensingVolume()
	{
		control = new ControlEndpointImpl("Control", this);
		// Every skill request gets a new VSImpl, but all of them add to this module's shared
		// listener lists.
		control.putSkill(IVolumetricSensor.class, m -> {
			return new VSImpl();
		});
	}
	
	@Override
	protected void init()
	{
		AWRS rs = getDriver().getObject(sensorGeometryId);
		if(rs != null)
		{
			sensor = new BoxSensor(rs);
			// Objects already present are attached first; objects added afterwards arrive through
			// referenceSystemAdded once the environment listener is registered.
			attachExisting();
			getDriver().getEnvironment().addEnvironmentListener(this);
			sensor.activate();
		}
		super.init();
	}
	
	@Override
	protected List<OutputSignal> getOutput()
	{
		return Collections.emptyList();
	}
	
	private void attachExisting()
	{
		AWRS[] obs = getDriver().getEnvironment().getObjects();
		Arrays.stream(obs).forEach(this::attachRs);
	}

	private void attachRs(AWRS ob) 
	{
		// Only objects whose marker property is set are added to the sensor and get this module as
		// their RS listener.
		if(ob.getProperty(marker)!=null)
		{
			sensor.addObject(ob);
			ob.addRSListener(this);
		}
	}

	@Override
	protected void check()
	{
		if(sensor == null)
			return;
		sensor.check();
		if(sensor.isRevealing())
		{
			HashSet<ConveyorBox> current = new HashSet<>();
			for(AWGeometry g : sensor.getSensed())
			{
				// The user data of each sensed geometry is cast to its reference system; only
				// those carrying a ConveyorBox property count as boxes.
				AWRS rs = (AWRS) g.getUserData();
				Object cb = rs.getProperty(ConveyorBox.class.getCanonicalName());
				if(cb!=null)
				{
					ConveyorBox box = (ConveyorBox) cb;
					current.add(box);
					// entry is notified only for boxes not already inside
					if(!sentOut.contains(box))
						this.entryListeners.forEach(el -> el.accept(box));
				}
			}
			// Once the current boxes are removed, whatever remains in sentOut has left since the
			// last check; for example, previous {A,B} and current {B,C} fire entry for C and exit
			// for A.
			sentOut.removeAll(current);
			for(ConveyorBox rem : sentOut) {
				this.exitListeners.forEach(el -> el.accept(rem));
			}
			sentOut.clear();
			// The current set becomes the baseline for the next check.
			sentOut = current;
		}
		else
		{
			// With nothing revealed, every box seen last time is reported as exited and the set is
			// emptied.
			for(ConveyorBox rem : sentOut) {
				this.exitListeners.forEach(el -> el.accept(rem));
			}
			sentOut.clear();
		}
	}
	
	@Override
	public void jointCreated(AWJoint joint)
	{
	}

	@Override
	public void referenceSystemAdded(AWRS rs)
	{
		attachRs(rs);
	}

	@Override
	public void environmentCleared(WEnvironment environment)
	{
	}

	@Override
	public void absoluteTransformChanged(AWRS rs)
	{
	}

	@Override
	public void referenceSystemRemoved(AWRS rs)
	{
		sensor.removeObject(rs);
	}

	private class VSImpl implements IVolumetricSensor {
	    
	    
	    public VSImpl() {
	    }
		
		@Override
		public void registerOnEntry(Consumer<ConveyorBox> consumer) {
			SensingVolume.this.entryListeners.add(consumer);
		}

		@Override
		public void registerOnExit(Consumer<ConveyorBox> consumer) {
			SensingVolume.this.exitListeners.add(consumer);
		}
		
	}
}
