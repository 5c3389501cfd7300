/*
 * Drives a table object back and forth across a configurable number of stops, carrying at most one
 * box and telling consumers on the new stop what it holds after each move. At init the table's
 * parent frame is replaced by a translational joint along x so the table can be driven. IShuttle
 * skills come either from the control endpoint or from the ISkillFactory method, each queuing work
 * on the requester's schedule. Unlike Shuttle, insert and remove notify nobody; only moves do.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.core.joints.WTranslationalJoint;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WAxis;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.SensorRevealPoint;
import com.belmeza.units.WLengthUnit;
import com.belmeza.units.WTimeUnit;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

public class ShuttleTable extends com.belmeza.heron.v5.Module implements ISkillFactory {

    @Parameter
    public String tableName;
    @Parameter
    public double shuttleStep;
    /**
     * Number of stops; it also sizes the consumers array on first use, so later changes do not
     * resize it.
     */
    @Parameter
    public int positionsNumber = 2;
    /**
     * Duration of each move in milliseconds, passed to moveJoint as is.
     */
    @Parameter
    public long  shuttleStepTime = 1000;
    
    private AWJointVariable joint;
    private AWRS table;
    /**
     * Zero-based stop index, advanced modulo positionsNumber after each move.
     */
    private int currentPosition = 0;
    private ArrayList<SensorConsumerProxy>[] consumers;
    private ConveyorBox currentBox;
    
    private final ControlEndpointImpl control;
    
    public ShuttleTable() {
        control = new ControlEndpointImpl("control",this);
        control.putSkill(IShuttle.class,this::createSkill);
    }

    /**
     * Must run before any move, because joint is set only here.
     */
    protected void init() {
        table = getDriver().getObject(tableName);
        // create joint...
        AWRS tableParent = table.getParent().getParent();
        // Captured before destroy so the joint keeps the table's previous offset from the
        // grandparent.
        WHMatrix h = table.getParent().getTransform();
        
        table.getParent().destroy();

        // Axis through the origin along x, so the table slides along that direction.
        WAxis jointAxis = new WAxis(new W3Vector(), new W3Vector(1.0,0,0));
        WTranslationalJoint tj = new WTranslationalJoint(tableParent, table, h, jointAxis);
        
        // The single translation variable that shuttle drives.
        joint = tj.getJointVariables()[0];
    }
    

    public IShuttle createSkill(AbstractModule requiringModule) {
        return new ShuttleImpl(new HeronCommands(requiringModule.getSchedule()));
    }
    
    private ArrayList<SensorConsumerProxy>[] getConsumers() {
        if(consumers == null) {
            consumers = new ArrayList[positionsNumber];
            for (int i=0;i<consumers.length;i++) consumers[i] = new ArrayList<>();
        }
        return consumers;
    }
    
    /**
     * Accepts a box only at the current stop and only when empty, attaching it to the table so it
     * moves along; otherwise logs and changes nothing.
     */
    private void insertBox(int pos, ConveyorBox box) {
        if(pos == currentPosition  && currentBox == null) {
            currentBox = box;
            
            getDriver().attach(box.entity, table);
                
        } else {
            log.log(Level.SEVERE, "NOT pos == currentPosition && currentBox == null");
        }
    }
    
    private void removeBox(int pos) {
        if(pos == currentPosition  && currentBox != null) {
            // only detach from the shuttle if was attached BUT WAS NOT RELEASED!
            if(currentBox.entity.getParent() != null && currentBox.entity.getParent().getParent() == table) {
                getDriver().detach(currentBox.entity);
            }
            currentBox = null;
                
        } else {
            log.log(Level.SEVERE, "NOT pos == currentPosition && currentBox != null");
        }
    }

    /**
     * Advances the stop, then passes the carried box or null to each consumer on the new stop,
     * named "P" plus the one-based index.
     */
    private void shuttleElements() {
        currentPosition = (currentPosition + 1) % positionsNumber;
        ArrayList<SensorConsumerProxy> proxies = getConsumers()[currentPosition];
        for (SensorConsumerProxy scp : proxies) {
            SensorCatch sc = new SensorCatch();
            sc.box = currentBox;
            sc.origin = ShuttleTable.this;
            sc.revealPoint = SensorRevealPoint.CENTER;
            sc.sensorName = "P"+(currentPosition+1);
            sc.sensorId = currentPosition + 1;
            scp.consumer.accept(sc);
        }
        
    }

    /**
     * Returns a new ShuttleImpl on the caller's schedule when the check on IShuttle passes, and
     * null for every other skill class.
     */
    @Override
    public <T> T createSkill(Class<T> skillClass, AbstractModule m) {
        if(IShuttle.class.isAssignableFrom(skillClass)) {
            return skillClass.cast(new ShuttleImpl(new HeronCommands(m.getSchedule())));
        }
        return null;
    }
    

    private class ShuttleImpl implements IShuttle {
        private HeronCommands cmd;

        public ShuttleImpl(HeronCommands cmd) {
            this.cmd = cmd;
        }

        @Override
        public void shuttle() {
            cmd.startSerial();
                // Target is the next index times shuttleStep mm, e.g. with three stops, step 200
                // and index 2, the next index is 0 and the target is 0.
                cmd.moveJoint(joint, ((currentPosition + 1) % positionsNumber) * shuttleStep, true, shuttleStepTime,WLengthUnit.mm, WTimeUnit.ms);
                cmd.callFunction(()->shuttleElements());
            cmd.end();
        }

        @Override
        public void insert(int pos, ConveyorBox box) {
            // Queued on the schedule; position 1 maps to index 0.
            cmd.callFunction(()->insertBox(pos-1, box));
        }

        @Override
        public ConveyorBox get(int pos) {
            // Answers immediately from current state, not through the schedule.
            return pos-1 == currentPosition ? currentBox : null;
            
        }

        @Override
        public void registerOnPosition(int pos, Consumer<SensorCatch> consumer) {
            SensorConsumerProxy scp = new SensorConsumerProxy();
            scp.consumer = consumer;
            // Positions outside 1 to positionsNumber throw ArrayIndexOutOfBoundsException.
            getConsumers()[pos-1].add(scp);
        }

        @Override
        public void remove(int pos) {
            // Queued on the schedule; removal happens when the timeline reaches it.
            cmd.callFunction(()->removeBox(pos-1));
        }

        @Override
        public int getCurrentShift() {
            // One-based stop number, e.g. index 1 gives 2.
            return currentPosition + 1 ;
        }
    
    }
}
