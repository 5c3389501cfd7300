/*
 * Creates conveyor boxes at the frame named creationFrameName and writes each one to the output
 * conveyor, either on a repeating timer or when another module asks. init optionally shows an info
 * window, then, if automatic, starts run, either at once or after delayInterval. Other modules get
 * ISource skills from the control endpoint, and each skill creates boxes through the requesting
 * module's own schedule. A new box is made only after the previous one has moved more than
 * minCreationDistance away from the creation frame. Subclasses supply the box itself, the time
 * between boxes and a hook that runs before each creation.
 */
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

@LogicsModule(name = "Parametric Source", author = "Example Labs")
public abstract class AbstractSource extends Module implements ISkillFactory {

  /**
   * Static, so every source in the JVM shares it, and sources with the same counterName draw from
   * one number sequence.
   */
  protected static Map<String, Integer> counters = new HashMap<>();
  /**
   * The constructor registers the ISource skill factory on this endpoint, so it can hand out
   * skills from the moment the module exists.
   */
  private final ControlEndpointImpl control = new ControlEndpointImpl("control", this);
  
  @Parameter
  public String infoContent = "";

  @Parameter
  public String creationFrameName;

  @Parameter
  public String modelName;

  @Parameter
  public boolean automatic = true;

  @Parameter
  public long delayInterval;

  @Parameter
  public String marker = "marker";

  @Parameter
  public String counterName = "counter";

  @Parameter
  public String entityNamePrefix = "E";

  /**
   * The threshold is strict: with 1000, a last box 1000 away still blocks creation and one 1000.5
   * away allows it.
   */
  @Parameter
  public double minCreationDistance = 1000d;
  
  /**
   * Set only when getOut is called; until then boxes are still created and remembered but not
   * written anywhere.
   */
  protected TConveyorIO out;

    public AbstractSource() {
    control.putSkill(ISource.class, this::createSkill);
    }
  
  /**
   * The newest box; the spacing check always measures against this one, not against every box on
   * the conveyor.
   */
  protected ConveyorBox lastCreated;

  protected void init() {
    // show a message
    if (this.infoContent != null && !infoContent.trim().isEmpty()) {
      // The window is only built when a viewer exists; it is attached to each node in the creation
      // frame container's tree and to the frame itself.
      if (getDriver().getViewer() != null) {
        InfoWindow iw = InfoWindow.newInfoWindow(this);
        iw.setText(infoContent);
        WFrame wf = getDriver().getFrame(creationFrameName);
        List<AWRS> cEnts = wf.getContainer().getTree();
        cEnts.forEach((e) -> {
          iw.attach(e, true);
        });
        iw.attach(wf, true);
      }
    }
    if (automatic) {
      // A zero delay runs the first cycle inside init; any other value waits that long on the
      // schedule first.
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
  
  /**
   * beforeCreation runs when run is called, and the serial block then creates, waits and calls run
   * again, so each cycle asks getNextTimeInterval for a new interval.
   */
  protected void run() {
    beforeCreation();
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
    // Example with minCreationDistance 1000: the last box is 800 from the frame, so the warning is
    // logged; once it reaches 1200, a new box is created and becomes lastCreated.
    if (lastCreated == null || (boxDistance(lastCreated) > minCreationDistance)) {
      ConveyorBox b = createBox(properties);
      lastCreated = b;
      if (out != null) {
        out.next.write(b);
      }
    } else {
      log.warning("Box not created, position occupied by last created box");
    }
  }

  /**
   * Only the translation of the box relative to the creation frame is measured, so a box that has
   * turned in place still counts as distance 0.
   */
  protected double boxDistance(ConveyorBox box) {
    WHMatrix hb = box.getCF().getCurrentAbsoluteTransform();
    WHMatrix hf = schedule.getDriver().getFrame(creationFrameName).getCurrentAbsoluteTransform();
    WHMatrix rel = WHMatrix.calculateRelative(hf, hb, null);
    W3Vector t = new W3Vector();
    rel.getTranslation(t);
    return t.getNorm();
  }
  
  protected abstract ConveyorBox createBox(Map<String, Object> properties);
  
  protected abstract long getNextTimeInterval();
  
  protected abstract void beforeCreation();
  
  /**
   * The map stores the last number handed out: the first call for a name returns 1 and later calls
   * return 2, 3 and so on.
   */
  protected int getAndIncCounter() {
    Integer c = counters.get(counterName);
    if (c == null) {
      counters.put(counterName, 1);
      return 1;
    }
    int nc = c + 1;
    counters.put(counterName, nc);
    return nc;
  }
  
  /**
   * Example: prefix "E", last counter value 3 and id "Box" give "E4_Box".
   */
  protected String createUniqueRSId(String originalId) {
    int c = getAndIncCounter();
    return entityNamePrefix + c + "_" + originalId;
  }
  
  protected void renameWithUniqueRSId(AWRS rs) {
    rs.setId(createUniqueRSId(rs.getId()));
  }


    @BehaviourProvider(allowsMultiOut = false)
    public TConveyorIO getOut(Module conveyor) {
        // Each call replaces out with a new channel; the lambda reads creationFrameName when it is
        // called, not when the channel is built.
        out = new TConveyorIO(() -> creationFrameName);
        return out;
    }

    public ISource createSkill(AbstractModule requiringModule) {
        return new SourceImpl(new HeronCommands(requiringModule.getSchedule()));
    }
    
    /**
     * Any class that is not ISource or a subtype of it gets null.
     */
    @Override
    public <T> T createSkill(Class<T> skillClass, AbstractModule m) {
        if (ISource.class.isAssignableFrom(skillClass)) {
            return skillClass.cast(createSkill(m));
        }
        return null;
    }

    private class SourceImpl implements ISource {
        private final HeronCommands cmd;

        public SourceImpl(HeronCommands cmd) {
            this.cmd = cmd;
        }

        /**
         * beforeCreation runs right away in the caller, while createAndSend is queued on the
         * requesting module's commands, so the spacing check happens in that module's schedule.
         */
        @Override
        public void create(Map<String, Object> properties) {
            beforeCreation();
            cmd.callFunction(() -> {
                createAndSend(properties);
            });
        }
    }
}
