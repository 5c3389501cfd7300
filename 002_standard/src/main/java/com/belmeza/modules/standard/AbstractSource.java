package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Module;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.modulespack.conveyors.TConveyorIO;
import com.belmeza.simulation.commons.InfoWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Crea un oggetto e lo invia all'output next.
 */
@LogicsModule(author = "Example Company",
        name = "Parametric Source")
public abstract class AbstractSource extends Module implements ISkillFactory {

    /**
     * Shared by every source instance and keyed by counterName, so sources with the same
     * counterName draw from one sequence and never repeat each other's numbers.
     */
    protected static Map<String, Integer> counters = new HashMap<>();

    private final ControlEndpointImpl control;

    @Parameter
    public String infoContent;
    @Parameter
    public String creationFrameName;
    @Parameter
    public String modelName;
    @Parameter
    public boolean automatic;
    @Parameter
    public long delayInterval;
    @Parameter
    public String marker;
    @Parameter
    public String counterName;
    @Parameter
    public String entityNamePrefix;
    @Parameter
    public double minCreationDistance;

    protected TConveyorIO out;
    protected ConveyorBox lastCreated;

    public AbstractSource() {
        infoContent = "";
        automatic = true;
        marker = "marker";
        counterName = "counter";
        entityNamePrefix = "E";
        // A new box is created only when the last one has moved more than this far from the
        // creation frame. A box still sitting on the frame blocks the next creation.
        minCreationDistance = 1000;
        this.control = new ControlEndpointImpl("control", this);
        this.control.putSkill(ISource.class, this::createSkill);
    }

    @Override
    protected void init() {
        if (infoContent != null && !infoContent.trim().isEmpty()) {
            if (getDriver().getViewer() != null) {
                InfoWindow iw = InfoWindow.newInfoWindow(this);
                iw.setText(infoContent);
                WFrame wf = getDriver().getFrame(creationFrameName);
                List<AWRS> cEnts = wf.getContainer().getTree();
                cEnts.forEach(e -> iw.attach(e, true));
                iw.attach(wf, true);
            }
        }

        if (automatic) {
            // Zero means the first creation runs immediately inside init. Any other value first
            // waits delayInterval through the schedule.
            if (delayInterval != 0) {
                schedule.startSerial();
                schedule.waitTime(delayInterval);
                schedule.callFunction(this::run);
                schedule.end();
            } else {
                run();
            }
        }
    }

    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule m) {
        return control;
    }

    protected void run() {
        beforeCreation();
        // The loop reschedules itself: create, wait getNextTimeInterval(), then call run again.
        // Once automatic, it never stops on its own.
        schedule.startSerial();
        schedule.callFunction(this::createAndSendDefault);
        schedule.waitTime(getNextTimeInterval());
        schedule.callFunction(this::run);
        schedule.end();
    }

    protected void createAndSendDefault() {
        createAndSend(null);
    }

    protected void createAndSend(Map<String, Object> properties) {
        // The first box is always created. After that, the distance check stops boxes being
        // stacked on one that has not yet moved away.
        if (lastCreated == null
                || boxDistance(lastCreated) > minCreationDistance) {
            ConveyorBox b = createBox(properties);
            lastCreated = b;
            if (out != null) {
                // With no output connected, the box is still created and becomes lastCreated, but
                // it is not sent anywhere.
                out.next.write(b);
            }
        } else {
            log.warning("Box not created, position occupied by last created box");
        }
    }

    protected double boxDistance(ConveyorBox box) {
        WHMatrix hb = box.getCF().getCurrentAbsoluteTransform();
        WHMatrix hf = schedule.getDriver().getFrame(creationFrameName)
                .getCurrentAbsoluteTransform();
        // This is the box's position relative to the creation frame, so only the translation
        // length counts and rotation is ignored.
        WHMatrix rel = WHMatrix.calculateRelative(hf, hb, null);
        W3Vector t = new W3Vector();
        rel.getTranslation(t);
        return t.getNorm();
    }

    protected abstract ConveyorBox createBox(Map<String, Object> properties);

    protected abstract long getNextTimeInterval();

    protected abstract void beforeCreation();

    protected int getAndIncCounter() {
        // The first call for a name returns 1. Later calls return 2, 3 and so on.
        Integer c = counters.get(counterName);
        if (c == null) {
            counters.put(counterName, 1);
            return 1;
        } else {
            int nc = ++c;
            counters.put(counterName, nc);
            return nc;
        }
    }

    protected String createUniqueRSId(String originalId) {
        int c = getAndIncCounter();
        // For example, prefix "E", counter 3 and id "part" give "E3_part".
        return entityNamePrefix + c + "_" + originalId;
    }

    protected void renameWithUniqueRSId(AWRS rs) {
        rs.setId(createUniqueRSId(rs.getId()));
    }

    @BehaviourProvider(allowsMultiOut = false)
    public TConveyorIO getOut(Module conveyor) {
        // Each connection replaces out, so only the most recently connected conveyor receives
        // boxes.
        out = new TConveyorIO(() -> creationFrameName);
        return out;
    }

    public ISource createSkill(AbstractModule requiringModule) {
        return new SourceImpl(new HeronCommands(requiringModule.getSchedule()));
    }

    @Override
    public <T> T createSkill(Class<T> skillClass, AbstractModule m) {
        if (ISource.class.isAssignableFrom(skillClass)) {
            return skillClass.cast(createSkill(m));
        }
        // Any skill other than ISource gives null.
        return null;
    }

    private class SourceImpl implements ISource {

        private final HeronCommands cmd;

        public SourceImpl(HeronCommands cmd) {
            this.cmd = cmd;
        }

        @Override
        public void create(Map<String, Object> properties) {
            // beforeCreation runs straight away, while creation itself is queued on the requiring
            // module's schedule.
            beforeCreation();
            cmd.callFunction(() -> createAndSend(properties));
        }
    }

}
