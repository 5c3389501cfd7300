/*
 * Models a shuttle that carries at most one box between two fixed stops by driving a joint looked
 * up by name, and tells consumers registered on a stop what box is there. Clients get an IShuttle
 * skill from the control endpoint; its insert, remove and shuttle calls are queued on the
 * requiring module's schedule, and the queued callbacks change the shared currentPosition and
 * currentBox. Skill positions count from one, internal indexes from zero. init must have run
 * before any queued move or insert executes, since both use shuttleAxis and shuttle.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.SensorRevealPoint;
import com.belmeza.units.WLengthUnit;
import com.belmeza.units.WTimeUnit;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Simple Shuttle.
 */
@LogicsModule(
        name = "Parametric Source",
        author = "Example Company"
)
// TODO: this Shuttle is not a Conveyor, admit it
public class Shuttle  extends com.belmeza.heron.v5.Module {
    
    /**
     * Endpoint that hands out IShuttle skills through createSkill; getControl returns this same
     * instance to every module.
     */
    private final ControlEndpointImpl control;
    @Parameter
    public String jointName;
    @Parameter
    public double shuttleValue;
    @Parameter
    public long  shuttleTime;
    
    /**
     * Zero-based stop index; each completed move advances it by one modulo positionsNumber, so
     * with two stops it goes 0, 1, 0.
     */
    private int currentPosition = 0;
    private int positionsNumber = 2;
    /**
     * One proxy list per stop, indexed by zero-based position; built on first use by getConsumers.
     */
    private ArrayList<SensorConsumerProxy>[] consumers;
    
    private AWJointVariable shuttleAxis;
    private AWRS shuttle;
        
    /**
     * The single carried box, or null when the shuttle is empty.
     */
    private ConveyorBox currentBox;
  
    /**
     * Takes id, model and log from the owner module, binds to the owner's driver, then resolves
     * the joint through init().
     */
    public void init(String id, String jointName, AbstractModule owner) {
        this.id = id;
        this.jointName = jointName;
        this.model = owner.getModel();
        this.log = owner.log;
        super.init(owner.getDriver());
        init();
    }
    
    public Shuttle() {
        control = new ControlEndpointImpl("control",this);
        // Registers createSkill as the factory for IShuttle requests on the control endpoint.
        control.putSkill(IShuttle.class,this::createSkill);
    }
    
    /**
     * Each call builds a new ShuttleImpl whose commands run on the requiring module's schedule, so
     * its actions follow that module's timeline while sharing this shuttle's state.
     */
    public IShuttle createSkill(AbstractModule requiringModule) {
        return new ShuttleImpl(new HeronCommands(requiringModule.getSchedule()));
    }
    
    /**
     * The array length is fixed from positionsNumber on the first call and is never resized
     * afterwards.
     */
    private ArrayList<SensorConsumerProxy>[] getConsumers() {
        if(consumers == null) {
            consumers = new ArrayList[positionsNumber];
            for (int i=0;i<consumers.length;i++) consumers[i] = new ArrayList<>();
        }
        return consumers;
    }
    
    /**
     * Accepts a box only at the current stop and only when empty; otherwise it logs and changes
     * nothing. The box entity is attached to the shuttle body so it rides with the joint, then
     * each consumer on that stop gets a catch with the box, e.g. index 0 gives name "P1" and id 1.
     */
    private void insertBox(int pos, ConveyorBox box) {
        if(pos == currentPosition  && currentBox == null) {
            currentBox = box;
            
            getDriver().attach(box.entity, shuttle);
            
            ArrayList<SensorConsumerProxy> proxies = getConsumers()[currentPosition];
            for (SensorConsumerProxy scp : proxies) {
                SensorCatch sc = new SensorCatch();
                sc.box = currentBox;
                sc.origin = Shuttle.this;
                sc.revealPoint = SensorRevealPoint.CENTER;
                sc.sensorName = "P"+(currentPosition+1);
                sc.sensorId = currentPosition + 1;
                scp.consumer.accept(sc);
            }
                
        } else {
            log.log(Level.SEVERE, "NOT pos == currentPosition && currentBox == null");
        }
    }
    
    /**
     * Clears the box only at the current stop and only when one is held, then notifies that stop's
     * consumers with a null box.
     */
    private void removeBox(int pos) {
        if(pos == currentPosition  && currentBox != null) {
            // only detach from the shuttle if was attached BUT WAS NOT RELEASED!
            if(currentBox.entity.getParent() != null && currentBox.entity.getParent().getParent() == shuttle) {
                getDriver().detach(currentBox.entity);
            }
            currentBox = null;
            
            ArrayList<SensorConsumerProxy> proxies = getConsumers()[currentPosition];
            for (SensorConsumerProxy scp : proxies) {
                SensorCatch sc = new SensorCatch();
                sc.box = null;
                sc.origin = Shuttle.this;
                sc.revealPoint = SensorRevealPoint.CENTER;
                sc.sensorName = "P"+(currentPosition+1);
                sc.sensorId = currentPosition + 1;
                scp.consumer.accept(sc);
            }
                
        } else {
            log.log(Level.SEVERE, "NOT pos == currentPosition && currentBox != null");
        }
    }

    /**
     * Runs after the move finishes; only consumers on the new stop are told, with the carried box
     * or null.
     */
    private void shuttleElements() {
        // With two stops, index 1 becomes (1 + 1) % 2 = 0.
        currentPosition = (currentPosition + 1) % positionsNumber;
        ArrayList<SensorConsumerProxy> proxies = getConsumers()[currentPosition];
        for (SensorConsumerProxy scp : proxies) {
            SensorCatch sc = new SensorCatch();
            sc.box = currentBox;
            sc.origin = Shuttle.this;
            sc.revealPoint = SensorRevealPoint.CENTER;
            sc.sensorName = "P"+(currentPosition+1);
            sc.sensorId = currentPosition + 1;
            scp.consumer.accept(sc);
        }
        
    }

    protected void init() {
        shuttleAxis = getDriver().getJoint(jointName);
        // The joint's child body is the part that moves, and boxes are attached to it.
        shuttle = shuttleAxis.getJoint().getChild();
    }
    
    /**
     * Skill given to clients; every position argument is one-based and is shifted down by one.
     */
    private class ShuttleImpl implements IShuttle {
        private HeronCommands cmd;

        public ShuttleImpl(HeronCommands cmd) {
            this.cmd = cmd;
        }


        @Override
        public void shuttle() {
            // In the serial block the joint move completes before shuttleElements runs, so
            // consumers learn the new stop only after motion ends.
            cmd.startSerial();
                // Target is the next index times shuttleValue mm, e.g. from index 0 with
                // shuttleValue 500 the target is 500, from index 1 it is 0; duration is
                // shuttleTime times 1000 ms.
                cmd.moveJoint(shuttleAxis, ((currentPosition + 1) % positionsNumber) * shuttleValue, true, 1000L*shuttleTime,WLengthUnit.mm, WTimeUnit.ms);
                cmd.callFunction(()->shuttleElements());
            cmd.end();
        }

        @Override
        public void insert(int pos, ConveyorBox box) {
            // Deferred to the schedule, so the box is placed only when this point of the timeline
            // is reached.
            cmd.callFunction(()->insertBox(pos-1, box));
        }

        @Override
        public ConveyorBox get(int pos) {
            // Reads state at once rather than through the schedule, so it reflects only callbacks
            // already run.
            return pos-1 == currentPosition ? currentBox : null;
        }

        @Override
        public void registerOnPosition(int pos, Consumer<SensorCatch> consumer) {
            SensorConsumerProxy scp = new SensorConsumerProxy();
            scp.consumer = consumer;
            // A position outside 1 to positionsNumber throws ArrayIndexOutOfBoundsException.
            getConsumers()[pos-1].add(scp);
        }

        @Override
        public void remove(int pos) {
            cmd.callFunction(()->removeBox(pos-1));
        }

        @Override
        public int getCurrentShift() {
            // Converts the internal index back to one-based, e.g. 0 gives 1.
            return currentPosition + 1 ;
        }
    
    }


    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule m) {
        return control;
    }
}
