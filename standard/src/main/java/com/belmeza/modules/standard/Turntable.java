/*
 * Simulates a rotary table whose slots each hold at most one ConveyorBox, and offers it to other
 * modules as an ITurntable skill through the control endpoint. Each requiring module gets its own
 * TurnableImpl, which queues insert, remove and rotate on that module's schedule. All of them
 * share this module's slot array, shift counter and per-slot listener lists. init must run before
 * any skill call, because it sizes the slot array, sets the angle step and looks up the table
 * object and the joint.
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

import java.util.ArrayList;
import java.util.function.Consumer;

@LogicsModule(name = "Parametric Source", author = "Example Company")
public class Turntable extends com.belmeza.heron.v5.Module {

    private final ControlEndpointImpl control;

    @Parameter
    public String                  tableName;
    @Parameter
    public String                  jointName;
    @Parameter
    public int                     positions;
    @Parameter
    public double                  diameter;
    @Parameter
    public double                  height;
    private double                 angleStep;
    /**
     * One listener list per slot, indexed from zero. getConsumers creates the lists on first use,
     * sized from positions.
     */
    private ArrayList<SensorConsumerProxy>[]  consumers;
    private AWJointVariable        rotationAxis;
    private AWRS                   table;
    private ConveyorBox[]          boxPositions;
    /**
     * Equals the last rotate target modulo positions. rotate subtracts it to turn an absolute
     * target into a step count for rotateElements.
     */
    private int                    shift;

    public Turntable() {
        super();
        this.control = new ControlEndpointImpl("control", this);
        // The factory runs once per requiring module, so each caller gets its own command wrapper
        // over the same table state.
        control.putSkill(ITurntable.class, this::createSkill);
    }

    public ITurntable createSkill(AbstractModule requiringModule) {
        return new TurnableImpl(new HeronCommands(requiringModule.getSchedule()));
    }

    private ArrayList<SensorConsumerProxy>[] getConsumers() {
        if (consumers == null) {
            consumers = new ArrayList[positions];
            for (int i = 0; i < consumers.length; i++) {
                consumers[i] = new ArrayList<SensorConsumerProxy>();
            }
        }
        return consumers;
    }

    private void insertBox(int pos, ConveyorBox box) {
        boxPositions[pos] = box;
        // Parents the box entity to the table object while the box sits in this slot.
        getDriver().attach(box.entity, table);
        var proxies = getConsumers()[pos];
        // Each listener on the slot is told about the new box. Names and ids are one-based, so
        // slot index 0 reports as P1 with id 1.
        for (var scp : proxies) {
            var sc = new SensorCatch();
            sc.box = box;
            sc.origin = this;
            sc.revealPoint = SensorRevealPoint.CENTER;
            sc.sensorName = "P" + (pos + 1);
            sc.sensorId = pos + 1;
            scp.consumer.accept(sc);
        }
    }

    private void removeBox(int pos) {
        ConveyorBox box = boxPositions[pos];
        boxPositions[pos] = null;
        if (box != null) {
            // Detaches the entity only when its parent's parent is the table; any other attachment
            // is left alone. Listeners are still notified with a null box, even when the slot was
            // already empty.
            if (box.entity.getParent() != null) {
                if (box.entity.getParent().getParent() == table) {
                    getDriver().detach(box.entity);
                }
            }
        }
        var proxies = getConsumers()[pos];
        for (var scp : proxies) {
            var sc = new SensorCatch();
            sc.box = null;
            sc.origin = this;
            sc.revealPoint = SensorRevealPoint.CENTER;
            sc.sensorName = "P" + (pos + 1);
            sc.sensorId = pos + 1;
            scp.consumer.accept(sc);
        }
    }

    private void rotateElements(int n) {
        ConveyorBox[] oldPos = boxPositions;
        boxPositions = new ConveyorBox[positions];
        // Shifts contents n slots forward and wraps around. With 4 positions, n=1 turns [A,B,C,D]
        // into [D,A,B,C]. n must lie in 0..positions.
        System.arraycopy(oldPos, 0, boxPositions, n, positions - n);
        System.arraycopy(oldPos, positions - n, boxPositions, 0, n);
        shift = (shift + n) % positions;
        // After a turn, every slot's listeners are notified, and empty slots report a null box.
        for (int i = 0; i < boxPositions.length; i++) {
            ConveyorBox bp = boxPositions[i];
            var proxies = getConsumers()[i];
            for (var scp : proxies) {
                var sc = new SensorCatch();
                sc.box = bp;
                sc.origin = this;
                sc.revealPoint = SensorRevealPoint.CENTER;
                sc.sensorName = "P" + (i + 1);
                sc.sensorId = i + 1;
                scp.consumer.accept(sc);
            }
        }
    }

    private void fixAngle() {
        double angle = rotationAxis.getValue();
        // Reduces only angles above one full turn. For example, 7.0 rad gives k=1, which sets
        // about 0.717 rad.
        if ((angle) > (Math.PI * 2)) {
            int k = (int) (angle / (Math.PI * 2));
            rotationAxis.setValue(angle - (k * 2 * Math.PI));
        }
    }

    @Override
    protected void init() {
        boxPositions = new ConveyorBox[positions];
        // Degrees per slot; 4 positions give 90. rotate converts pos * angleStep to radians as an
        // absolute joint target, so rotate(3) aims at 270 degrees whatever the current angle.
        angleStep = 360.0 / positions;
        table = this.getDriver().getObject(tableName);
        rotationAxis = this.getDriver().getJoint(jointName);
    }

    private class TurnableImpl implements ITurntable {
        private HeronCommands cmd;

        public TurnableImpl(HeronCommands cmd) {
            this.cmd = cmd;
        }

        @Override
        public void rotate(int pos) {
            fixAngle();
            cmd.startSerial();
            // Because the move and the slot shift sit in one serial block, a rotation from shift 1
            // to pos 3 on 4 positions moves the contents by floorMod(2,4)=2.
            cmd.moveJoint(rotationAxis, Math.toRadians(pos * angleStep), false, 1000L);
            // Queued after the joint move in the same serial block, so boxes change slots only
            // once the table has stopped turning, by the steps it turned from the current shift.
            cmd.callFunction(() -> rotateElements(Math.floorMod(pos - shift, positions)));
            cmd.end();
        }

        @Override
        public void insert(int pos, ConveyorBox box) {
            // Slot numbers in this API are one-based. The insert happens when the caller's
            // schedule reaches it, not at call time.
            cmd.callFunction(() -> insertBox(pos - 1, box));
        }

        @Override
        public ConveyorBox get(int pos) {
            // Reads the slot at call time without queuing, so any pending insert, remove or rotate
            // is not yet reflected. A pos of 0 or above positions throws
            // ArrayIndexOutOfBoundsException.
            return boxPositions[pos - 1];
        }

        @Override
        public void registerOnPosition(int pos, Consumer<SensorCatch> consumer) {
            SensorConsumerProxy scp = new SensorConsumerProxy();
            scp.consumer = consumer;
            // Registration takes effect at once; the listener hears about later changes only.
            getConsumers()[pos - 1].add(scp);
        }

        @Override
        public void remove(int pos) {
            cmd.callFunction(() -> removeBox(pos - 1));
        }

        @Override
        public int getCurrentShift() {
            return shift;
        }
    }

    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule requiringModule) {
        return control;
    }

}
