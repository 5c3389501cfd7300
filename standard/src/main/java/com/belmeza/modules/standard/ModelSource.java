/*
 * Creates copies of a template object on request and hands them out as conveyor boxes. `init` must
 * run first: it looks up the creation frame and the template object named by the parameters, then
 * hides the template. Each `create` call on the `ISourceSensor` skill clones the template tree,
 * tags it, and gives each node a fresh id. It then registers the nodes with the driver, wraps the
 * clone in a `ConveyorBox`, and places it at the creation frame. Last, it passes a `SensorCatch`
 * to every consumer registered through the skill.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.SensorRevealPoint;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

@LogicsModule(author = "TTS S.r.l.", name = "Parametric Source")
public class ModelSource extends com.belmeza.heron.v5.Module {

    /**
     * Single endpoint returned to every connected module; the constructor gives it the skill
     * factory.
     */
    private final ControlEndpointImpl control = new ControlEndpointImpl("control", this);
    @Parameter
    public String entityName;
    @Parameter
    public String entityFrameName;
    @Parameter
    public String creationFrameName;
    @Parameter
    public String marker = "marker";
    protected AWRS entityRs;
    /**
     * Static, so one count is shared by every `ModelSource` in the JVM and ids stay distinct
     * across sources.
     */
    protected static int counter = 0;
    private WFrame creationFrame;
    /**
     * Stays null until the first registration, which is why `createAndSensor` checks it.
     */
    private ArrayList<SensorConsumerProxy> consumers;

    public ModelSource() {
        control.putSkill(ISourceSensor.class, this::createSkill);
    }

    protected void init() {
        creationFrame = getDriver().getFrame(creationFrameName);
        entityRs = getDriver().getObject(entityName);
        // Hides the template; only its clones are meant to take part in the scene.
        getDriver().setVisible(entityRs, false, true);
    }

    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule module) {
        return control;
    }

    protected void createAndSensor(Map<String, Object> properties) {
        ConveyorBox bp = createBox(properties);
        // The box is positioned before consumers are notified, so they receive an already placed
        // box.
        this.schedule.getDriver().setObjectLocation(bp.entity, creationFrame, bp.cF);

        if (consumers == null) {
            return;
        }
        for (SensorConsumerProxy scp : consumers) {
            // Each consumer gets its own `SensorCatch` for the same box, with fixed sensor name
            // "S", id 0 and centre reveal point.
            SensorCatch sc = new SensorCatch();
            sc.box = bp;
            sc.origin = this;
            sc.revealPoint = SensorRevealPoint.CENTER;
            sc.sensorName = "S";
            sc.sensorId = 0;
            scp.consumer.accept(sc);
        }

    }

    protected ConveyorBox createBox(Map<String, Object> properties) {
        AWRS rs = createEntity(properties);
        WFrame f = rs.getFrame(entityFrameName);
        ConveyorBox b = new ConveyorBox(rs, model, f);
        // Storing the box under the `ConveyorBox` canonical class name lets code holding only the
        // entity find its box.
        rs.setProperty(ConveyorBox.class.getCanonicalName(), b);
        return b;
    }
    
    protected AWRS createEntity(Map<String, Object> properties) {
        AWRS rs = entityRs.cloneTree();
        // The marker is set before the caller's properties, so a property with the same key
        // overwrites it.
        rs.setProperty(marker, true);
        if (properties != null) {
            properties.forEach((k, v) -> {
                rs.setProperty(k, v);
            });
        }
        rs.getTree().forEach((e) -> {
            // The counter grows per node, not per clone: a tree with nodes A and B, starting from
            // 0, becomes `E1_A` and `E2_B`.
            e.setId("E" + (++counter) + "_" + e.getId());
        });
        // Ids are renamed before the nodes are added, so the driver never sees the template's
        // duplicate ids.
        getDriver().addObjects(rs.getTree());
        return rs;
    }
    
    
    public ISourceSensor createSkill(AbstractModule requiringModule) {
        // Each requesting module gets a new `SourceImpl` built on its own schedule; all of them
        // share this module's consumers.
        return new SourceImpl(new HeronCommands(requiringModule.getSchedule()));
    }


    private class SourceImpl implements ISourceSensor {

        private HeronCommands cmd;

        public SourceImpl(HeronCommands cmd) {
            this.cmd = cmd;
        }
        @Override
        public void create(Map<String, Object> properties) {
             createAndSensor(properties);
        }

        @Override
        public void registerOnCreation(Consumer<SensorCatch> consumer) {
            SensorConsumerProxy scp = new SensorConsumerProxy();
            scp.consumer = consumer;
            if (consumers == null) {
                // Created lazily on the first registration; later registrations append, and
                // duplicates are kept.
                consumers = new ArrayList<>();
            }
            consumers.add(scp);

        }
        
    }
}
