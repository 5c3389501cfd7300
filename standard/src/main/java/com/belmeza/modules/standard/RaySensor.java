package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.viewer.picking.WPickBody;
import com.belmeza.viewer.picking.WPickResult;
import com.belmeza.viewer.picking.WPickedData;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Implementation for the sensor predefined module.
* <br> Set true the parameter <i>hit-test boundingBox only (no correction)</i> <=> onlyBB
* <br> Set true the parameter <i>sensing elements with the same siblings</i>  <=> affectTree
*/

public class RaySensor 
{
    private WFrame frame;
    /**
     * Direction in the frame's local axes, rotated into world space at each check when the sensor
     * is moving.
     */
    private W3Vector v;
    //only bounding box, no correction
    private boolean onlyBB;
    private boolean affectTree;
    /**
     * When false, the ray computed at construction is reused and the frame is never read again.
     */
    private boolean moving;
    /**
     * Ray origin and direction captured once; used only when moving is false.
     */
    private W3Vector trOrigin;
    private W3Vector trVersor;
    //Set of sensing object
    private Map<AWRS, TargetObject> targetBodies = new HashMap<AWRS, TargetObject>();
    /**
     * Reference system of the last hit, reset to null by every check that finds none.
     */
    private AWRS firstRes;
    private W3Vector origin;
    private W3Vector versor;
    /**
     * Built with acceptNegative true, so hits behind the origin along the ray may also be
     * reported.
     */
    private RaySensorUtil raySensorUtil = new RaySensorUtil(true);

    /**
     * Active sensor on a frame with versor v
     * @param frame frame on which the sensor is installed
     * @param v versor of the frame, may have any length
     * @param onlyBb set true if the parameter <i>hit-test boundingBox only (no correction)</i> is enabled
     */
    public RaySensor(WFrame frame, W3Vector v, boolean onlyBb) {
        this(frame, v, onlyBb, false, true);
    }
    
    /**
     * Active sensor on a frame with versor v
     * @param frame frame on which the sensor is installed
     * @param v versor of the frame, may have any length
     * @param onlyBb set true if the parameter <i>hit-test boundingBox only (no correction)</i> is enabled
     * @param affectTree set true if the parameter <i>sensing elements with the same siblings</i> is enabled
     */
    public RaySensor(WFrame frame, W3Vector v, boolean onlyBb, boolean affectTree) {
        this(frame, v, onlyBb, affectTree, true);
    }
    
    /**
     * Active sensor on a frame with versor v
     * @param frame frame on which the sensor is installed
     * @param v versor of the frame, may have any length
     * @param onlyBb set true if the parameter <i>hit-test boundingBox only (no correction)</i> is enabled
     * @param affectTree set true if the parameter <i>sensing elements with the same siblings</i> is enabled
     * @param moving set true if the frame may move during the simulation
     */
    public RaySensor(WFrame frame, W3Vector v, boolean onlyBb, boolean affectTree, boolean moving) {
        // The current absolute transform is sampled here so a non-moving sensor keeps this pose
        // for good.
        this.frame = frame;
        this.v = v;
        this.onlyBB = onlyBb;
        this.affectTree = affectTree;
        this.moving = moving;
        WHMatrix h = new WHMatrix();
        this.frame.getCurrentAbsoluteTransform(h);
        // Translation column of the homogeneous matrix gives the frame origin in world
        // coordinates.
        this.trOrigin = new W3Vector(h.m03, h.m13, h.m23);
        this.trVersor = new W3Vector();
        // Only the rotation is applied to v, so its length is kept and not normalised.
        this.trVersor.rotate(h, v);
    }
    
    /**
     * Passive sensor on a frame with versor v
     * @param o origin of the frame that bears the sensor
     * @param v versor of the sensor, may have any length
     * @param onlyBb set true if the parameter <i>hit-test boundingBox only (no correction)</i> is enabled
     * @param affectTree set true if the parameter <i>sensing elements with the same siblings</i> is enabled
     */
    public RaySensor(W3Vector o, W3Vector v, boolean onlyBb, boolean affectTree) {
        // Frame and v stay null here and moving is false, so check never reads the frame for this
        // sensor.
        this.onlyBB = onlyBb;
        this.affectTree = affectTree;
        this.moving = false;
        this.trOrigin = new W3Vector(o);
        this.trVersor = new W3Vector(v);
    }
    
    /**
     * Set the objects target of the sensor
     * @param targetBody object
     */
    public void addTargetBody(AWRS targetBody)
    {
    	// A null body is only logged; the calls that follow still dereference it.
    	if(targetBody==null)
    		System.out.println("RaySensor2: targetBody==null");
    	// With affectTree every member of the body's tree that has geometry becomes a separate
    	// target.
    	if(affectTree)
    	{
    		List<AWRS> listTree = targetBody.getTree();
    		for(AWRS awrs : listTree)
    		{
    			if(WGeometricalBody.getBody(awrs)!=null) {
    		    	WPickBody pb = WPickBody.getPickBody(awrs);
    		    	// A pick body is created and stored only when none exists yet, so it is shared
    		    	// with other users of the same object.
    		    	if(pb == null) {
    		    		pb = new WPickBody(WGeometricalBody.getBody(awrs));
    		    		WPickBody.setPickBody(awrs, pb);
    		    	}
    		    	// Putting the same object twice replaces its entry; the earlier TargetObject
    		    	// is disposed.
    		    	TargetObject old = targetBodies.put(awrs, new TargetObject(awrs, pb));
    		    	if(old != null)
    		    		old.dispose();
    			}
    		}
    	}
    	else
    	{
    		if(WGeometricalBody.getBody(targetBody)==null)
    			System.out.println("RaySensor2: WPickBody==null");
    		else
    		{
    	    	WPickBody pb = WPickBody.getPickBody(targetBody);
    	    	if(pb == null) {
    	    		pb = new WPickBody(WGeometricalBody.getBody(targetBody));
    	    		WPickBody.setPickBody(targetBody, pb);
    	    	}
    	    	TargetObject old = targetBodies.put(targetBody, new TargetObject(targetBody, pb));
    	    	if(old != null)
    	    		old.dispose();
    		}
    	}
    	// Logged whenever the map is still empty, including after earlier bodies were removed.
    	if(targetBodies.isEmpty())
    		System.out.println("RaySensor2: GeometricalBody not found");
    }
    
    /**
     * Remove an object from the sensed ones
     * @param targetBody object
     */
    public void removeTargetBody(AWRS targetBody) {
    	// Removal walks the tree as it is now, so members added to the tree after registration are
    	// not removed.
    	if(affectTree) {
    		List<AWRS> listTree = targetBody.getTree();
    		for(AWRS awrs : listTree) {
    			TargetObject target = targetBodies.remove(awrs);
    			if(target!=null)
    				target.dispose();
    		}
    	}
    	else {
			TargetObject target = targetBodies.remove(targetBody);
			if(target!=null)
				target.dispose();
    	}
    }
    
    /**
     * Check if the sensor detects a presence, in this case the method return the distance from the detected object
     * @return a NaN if nothing is detected, distance if detects something
     */
    public Double check() {
    	// With no targets there is no hit and NaN is returned.
    	if(targetBodies.isEmpty()) {
    		firstRes = null;
    		return Double.NaN;
    	}
    	// Results from the previous check are discarded before new bodies are tested.
    	raySensorUtil.clear();
		if(moving) {
	    	WHMatrix h = new WHMatrix();
			frame.getCurrentAbsoluteTransform(h);
			origin = new W3Vector(h.m03, h.m13, h.m23);
			versor = new W3Vector();
			versor.rotate(h, v);
			// The ray length is unbounded, since the four-argument init passes Double.MAX_VALUE.
			raySensorUtil.initRaySensorUtil(origin, versor.x, versor.y, versor.z);
		}
		else
			raySensorUtil.initRaySensorUtil(trOrigin, trVersor.x, trVersor.y, trVersor.z);
		for(TargetObject target : targetBodies.values())
			if(target.pb!=null)
				raySensorUtil.testBody(target.pb);
	    firstRes = null;
		WPickedData pdata = raySensorUtil.getOBBResult();
		// No bounding-box hit means no precise hit is possible either, so NaN is returned straight
		// away.
		if(pdata == null)
		    return Double.NaN;
		// In bounding-box mode the distance is the box entry parameter t1, without refinement
		// against the real geometry.
		if(onlyBB) {
			firstRes =  pdata.pickData.pickBody.body.getRefSys();
	        return pdata.t1;
		}
		WPickResult res = raySensorUtil.getResult();
		if(res==null)
		    return Double.NaN;
		else {
			firstRes =  res.body.getRefSys();
			return res.t;
		}
    }
    
    /**
     * Get the first object detected by the sensor
     * @return object
     */
    public AWRS getTargetObject() {
    	return firstRes;
    }
    
    /**
     * Keeps the pick body of one target current and flags it as moved whenever its transform
     * changes; must be disposed to detach its listeners.
     */
    class TargetObject implements PropertyChangeListener, IWRSListener {
    	public WPickBody pb;
    	public AWRS targetBody;
		
		public TargetObject(AWRS targetBody, WPickBody pickBody) {
			this.targetBody = targetBody;
			this.pb = pickBody;
			targetBody.addPropertyChangeListener(this);
			targetBody.addRSListener(this);
		}
		
		void dispose() {
			targetBody.removePropertyChangeListener(this);
			targetBody.removeRSListener(this);
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Follows replacement of the object's pick body; the new value may be null.
			if("pickBody".equals(evt.getPropertyName()))
				pb = (WPickBody) evt.getNewValue();
		}
		
		public void absoluteTransformChanged(AWRS rs) {
			// Marks the pick body so its cached placement is refreshed before the next test; a
			// removed pick body (null) is not tested.
			if(pb != null)
				pb.moved=true;
		}

		public void referenceSystemRemoved(AWRS rs) {}
	};
}
