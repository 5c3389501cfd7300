/*
 * Builds entities from an XML description and hands them out as conveyor boxes, much like a
 * template-cloning source. `init` loads the XML file into an `XMLObjectFactory` and splits the
 * dotted `entityFrameName` into a node part and a frame part. For each `create` call,
 * `createEntity` takes a new prefix `E<n>` and builds a fresh object list with it, then marks the
 * first object and registers its tree. `createBox` then locates the frame through that prefix.
 * After the box is placed at the creation frame, each registered consumer receives a
 * `SensorCatch`.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.heron.v5.util.XMLObjectFactory;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.SensorCatch;
import com.belmeza.modulespack.conveyors.SensorRevealPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@LogicsModule(author = "TTS S.r.l.", name = "Parametric Source")
public class ModelSourceXML extends com.belmeza.heron.v5.Module {

    private final ControlEndpointImpl control = new ControlEndpointImpl("control", this);
    @Parameter
    public String entityXML;
    @Parameter
    public String entityFrameName;
    @Parameter
    public String creationFrameName;
    @Parameter
    public String marker = "marker";
    protected XMLObjectFactory xmlF;
    /**
     * Static and separate from other source classes; it is incremented once per entity, not once
     * per node.
     */
    protected static int counter = 0;
    private WFrame creationFrame;
    private ArrayList<SensorConsumerProxy> consumers;
    /**
     * Two-part path: index 0 names the node within the created tree, index 1 names the frame on
     * that node.
     */
    private String entityFrameNameComposite[];
    /**
     * Shared between `createEntity` and `createBox`: it holds the prefix of the most recently
     * created entity.
     */
    private String currentPrefix;

    public ModelSourceXML() {
        control.putSkill(ISourceSensor.class, this::createSkill);
    }

    protected void init() {
        creationFrame = getDriver().getFrame(creationFrameName);

        xmlF = new XMLObjectFactory();
        File xmlFile = new File(entityXML);
        // The XML is read once here; every later `createNew` call builds from this loaded
        // description.
        xmlF.load(xmlFile);

        // The dot is escaped because `split` takes a regex, where a bare "." would match every
        // character.
        entityFrameNameComposite = entityFrameName.split("\\.");

    }

    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule module) {
        return control;
    }

    protected void createAndSensor(Map<String, Object> properties) {
        ConveyorBox bp = createBox(properties);
        this.schedule.getDriver().setObjectLocation(bp.entity, creationFrame, bp.cF);

        if (consumers == null) {
            return;
        }
        for (SensorConsumerProxy scp : consumers) {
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
        // Relies on `currentPrefix` having just been set by `createEntity`; e.g. prefix `E4` and
        // `entityFrameName` "body.center" searches for node id `E4.body`, then frame "center".
        AWRS rsFrame = rs.getTree().stream().filter(e -> e.getId().equals(currentPrefix + "." + entityFrameNameComposite[0])).findFirst().orElse(null);
        WFrame f = rsFrame.getFrame(entityFrameNameComposite[1]);
        ConveyorBox b = new ConveyorBox(rs, model, f);
        rs.setProperty(ConveyorBox.class.getCanonicalName(), b);
        return b;
    }

    protected AWRS createEntity(Map<String, Object> properties) {
        currentPrefix = "E" + (++counter);
        List<AWRS> rsList = xmlF.createNew(currentPrefix);
        // The first object returned by the factory is treated as the root of the entity.
        AWRS rs = rsList.get(0);
        rs.setProperty(marker, true);
        if (properties != null) {
            properties.forEach((k, v) -> {
                rs.setProperty(k, v);
            });
        }
        // Only the root's tree is registered with the driver.
        getDriver().addObjects(rs.getTree());
        return rs;
    }

    public ISourceSensor createSkill(AbstractModule requiringModule) {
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
            // Created on first registration; all `SourceImpl` instances of this module add to the
            // same list.
            if (consumers == null) {
                consumers = new ArrayList<>();
            }
            consumers.add(scp);

        }

    }
}
