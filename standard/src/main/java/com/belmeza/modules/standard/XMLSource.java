/*
 * Clones a template entity tree into new boxes and writes each box to a connected conveyor through
 * out. init locates the template root and, when timeInterval is nonzero, starts run, which repeats
 * creation every timeInterval. Other modules can also request boxes through the ISource skill,
 * which queues createAndSend on their own schedule with extra properties. A new box is refused
 * while the last one is still within minCreationDistance of the creation frame.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ATConveyor;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.TConveyorIO;

import java.util.Map;

@LogicsModule(name = "Parametric Source", author = "Example Company")
public class XMLSource extends com.belmeza.heron.v5.Module {

    @Parameter
    public String  creationFrameName;
    @Parameter
    public String  modelName;         // Name of entity
    @Parameter
    public String  modelPath;         // Path of entity
    @Parameter
    public long timeInterval;
    @Parameter
    public String  marker = "marker";
    @Parameter
    public double  minCreationDistance = 1000.0;

    protected AWRS           entityRs;

    /**
     * Static, so all instances share it; it numbers the prefixes of cloned entity ids.
     */
    protected static int            counter;

    private ConveyorBox             lastCreated;

    private final ControlEndpointImpl control;

    public XMLSource() {
        this.control = new ControlEndpointImpl("control", this);
        control.putSkill(ISource.class, this::createSkill);
    }

    @Override
    protected void init() {
        this.entityRs = getDriver().getObject(modelName + ".entity." + "root");
        // With a timeInterval of 0 there is no periodic creation, and boxes come only from the
        // skill.
        if (timeInterval != 0)
            run();
    }

    protected TConveyorIO out;

    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule m) {
        return control;
    }

    protected void run() {
        // Creates a box, waits timeInterval, then queues run again. This makes an endless chain:
        // with 5000, a box is attempted every 5000 time units.
        schedule.startSerial();
        schedule.callFunction(this::createAndSendDefault);
        schedule.waitTime(timeInterval);
        schedule.callFunction(this::run);
        schedule.end();
    }

    protected void createAndSendDefault() {
        createAndSend(null);
    }

    protected void createAndSend(Map<String, Object> properties) {
        // Creates a box only when none exists yet or the last one is strictly farther than
        // minCreationDistance. With the default of 1000.0, a box exactly 1000.0 away still blocks
        // creation.
        if (lastCreated != null && !(boxDistance(lastCreated) > minCreationDistance)) {
            this.log.warning("Box not created, position occupied by last created box");
        } else {
            var b = createBox(properties);
            lastCreated = b;
            // The box is created even when no conveyor has called getOut; it is just not passed
            // on.
            if (out != null) {
                out.next.write(b);
            }
        }
    }

    protected double boxDistance(ConveyorBox box) {
        // Distance is the norm of the box's translation relative to the creation frame.
        WHMatrix hb = box.getCF().getCurrentAbsoluteTransform();
        WHMatrix hf = schedule.getDriver().getFrame(creationFrameName).getCurrentAbsoluteTransform();
        WHMatrix rel = WHMatrix.calculateRelative(hf, hb, null);
        W3Vector t = new W3Vector();
        rel.getTranslation(t);
        return t.getNorm();
    }

    protected ConveyorBox createBox(Map<String, Object> data) {
        AWRS rs = createEntity(data);
        WFrame f = rs.getFrame("ROOT");
        ConveyorBox b = new ConveyorBox(rs, model, f);
        // Stores the box on its root object under the ConveyorBox class name, so code that holds
        // only the AWRS can reach the box.
        rs.setProperty(ConveyorBox.class.getCanonicalName(), b);
        return b;
    }

    protected AWRS createEntity(Map<String, Object> properties) {
        AWRS rs = entityRs.cloneTree();
        // The marker is set before the caller's properties, so an entry with the same key replaces
        // its value.
        rs.setProperty(marker, true);
        if (properties != null) {
            properties.forEach((k, v) -> {
                rs.setProperty(k, v);
            });
        }
        rs.getTree().forEach(e -> {
            // The counter increases once per entity. From counter 0, the ids ROOT and A become
            // E1_ROOT and E2_A.
            e.setId("E" + ++counter + "_" + e.getId());
        });
        getDriver().addObjects(rs.getTree());

        return rs;
    }

    @BehaviourProvider(allowsMultiOut = false)
    public TConveyorIO getOut(ATConveyor conveyor) {
        // Each call replaces out, so only the most recently connected conveyor receives boxes.
        out = new TConveyorIO(() -> creationFrameName);
        return out;
    }

    public ISource createSkill(AbstractModule requiringModule) {
        return new SourceImpl(new HeronCommands(requiringModule.getSchedule()));
    }

    private class SourceImpl implements ISource {
        private HeronCommands cmd;

        public SourceImpl(HeronCommands cmd) {
            this.cmd = cmd;
        }

        @Override
        public void create(Map<String, Object> properties) {
            // Queued on the requesting module's schedule; the distance check runs when the call
            // executes, not when it is requested.
            cmd.callFunction(() -> createAndSend(properties));
        }
    }

}
