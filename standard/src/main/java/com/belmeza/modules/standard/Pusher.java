package com.belmeza.modules.standard;

import com.belmeza.collision.geometries.AWGeometry;
import com.belmeza.commands.CommandsContainer;
import com.belmeza.core.AWJoint;
import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.core.WFrame;
import com.belmeza.geometry.WBounds;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.InputSignal;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.OutputSignal;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.simulation.commons.InfoWindow;
import com.belmeza.utils.PropertyType;

import java.util.Arrays;
import java.util.List;

/**
 * The pusher acts as transfer station between one conveyor and another. The boxes must
 * be detectable by the sensor, so they must carry the {@link #marker} property.
 *
 */
@LogicsModule
@SuppressWarnings("unused")
public class Pusher extends com.belmeza.heron.v5.Module implements IWEnvironmentListener, IWRSListener {

    public InputSignal cmdStable = new InputSignal(PropertyType.BOOLEAN);
    public InputSignal cmdExt = new InputSignal(PropertyType.BOOLEAN);
    public InputSignal cmdRet = new InputSignal(PropertyType.BOOLEAN);
    public OutputSignal statusExt = new OutputSignal(PropertyType.BOOLEAN);
    public OutputSignal statusRet = new OutputSignal(PropertyType.BOOLEAN);
    @Behaviour
    public ControlEndpoint fromConveyor;
    @Behaviour
    public ControlEndpoint toConveyor;
    @Parameter
    public String sensorGeometryId;
    @Parameter
    public String marker;
    @Parameter
    public double upperLimit = 400;
    @Parameter
    public double lowerLimit = 0;
    @Parameter
    public double speed = 1;
    @Parameter
    public String pusherId;
    @Parameter
    public String infoContent = "";
    @Parameter
    public String infoFrame = "";
    private AWRS pusher;
    private AWJointVariable joint;
    private WFrame spFrame;
    private IConveyorCommands from;
    private IConveyorCommands to;
    private BoxSensor sensor;
    private CommandsContainer currentMotion;
    private ConveyorBox currentBox;
    private boolean extending;
    private boolean retracting;

    @Override
    protected void init() {        
        cmdStable.addListener(this::cmdStable);
        cmdExt.addListener(this::extend);
        cmdRet.addListener(this::retract);
        
        AWRS rs = getDriver().getObject(sensorGeometryId);
        if (rs != null) {
            sensor = new BoxSensor(rs);
            attachExisting();
            getDriver().getEnvironment().addEnvironmentListener(this);            
            sensor.activate();
        }

        pusher = getDriver().getObject(pusherId);
        // Only the first joint variable of the pusher's parent is driven; the pusher starts
        // retracted at lowerLimit.
        joint = pusher.getParent().getJointVariables()[0];
        joint.setValue(lowerLimit);

        // The pusher model must carry a frame named "spFr"; travel to each box is measured from
        // it.
        spFrame = pusher.getFrame("spFr");
        from = fromConveyor.createSkill(IConveyorCommands.class, this);
        to = toConveyor.createSkill(IConveyorCommands.class, this);

        if (infoContent != null && !infoContent.trim().isEmpty()) {
            InfoWindow iw = InfoWindow.newInfoWindow(this);
            iw.setText(infoContent);
            WFrame wf = getDriver().getFrame(infoFrame);
            if (wf != null) {
                List<AWRS> cEnts = wf.getContainer().getTree();
                cEnts.forEach((e) -> {
                    iw.attach(e, true);
                });
                iw.attach(wf, true);
            } else {
                // Reported only when info text is set but infoFrame does not resolve.
                log.severe(id + " could not find the inputFrame");
            }
        }

    }

    /**
     * Aborts any motion in progress and returns the joint to lowerLimit at once; the status
     * outputs and the extending and retracting flags are left as they are.
     */
    public void reset() {
        if (currentMotion != null) {
            currentMotion.abort(model.getTimeline());
        }
        currentBox = null;
        joint.setValue(lowerLimit);
    }

    /**
     * The order matters: on true the extend motion is scheduled first, and retract(false) only
     * cancels a retract in progress. On false the reverse holds.
     */
    private void cmdStable(Object v) {
        boolean bv = (boolean) v;
        if (bv) {
            extend(true);
            retract(false);
        } else {
            retract(true);
            extend(false);
        }
    }

    private void extend(Object v) {
        boolean bv = (boolean) v;
        if (bv) {
            // Extending raises the joint value: this guard (and retract's) assumes upperLimit is
            // above lowerLimit, as the defaults (400 and 0) are.
            if (!extending && joint.getValue() < upperLimit) {
                //check if box available
                ConveyorBox cb = check();
                
                //abort any scheduled motion
                if (currentMotion != null) {
                    // A running retract is cut short wherever it is, and the new motion starts
                    // from the current joint position.
                    currentMotion.abort(model.getTimeline());
                }
                retracting = false;
                extending = true;

                //move the pusher
                currentMotion = schedule.startSerial();
                schedule.callFunction(() -> {
                    statusRet.write(false);
                });
                if (cb != null) {
                    currentBox = cb;

                    // The pusher first moves at speed 1 to touch the box face (the travel counts from
                    // where the ram stands), then pushes it the rest of the way at the configured speed.
                    double travel = calculateTravel(currentBox, spFrame);
                    schedule.moveJointSpeed(joint, joint.getValue() + travel, false, 1d);

                    // The conveyors' commands join this block, so the box leaves the source
                    // conveyor when the push starts, and is handed to the target conveyor only
                    // after it is detached at the end of the stroke.
                    from.remove(currentBox);
                    schedule.attach(currentBox.entity, pusher);
                    schedule.moveJointSpeed(joint, upperLimit, true, speed);
                    schedule.detach(currentBox.entity);

                    to.insert(currentBox);
                    schedule.callFunction(() -> {
                        currentBox = null;
                    });
                } else {
                    schedule.moveJointSpeed(joint, upperLimit, true, speed);
                }

                schedule.callFunction(this::extended);
                schedule.end();
            }
        } else {
            // Aborting leaves the joint where it stopped and writes neither status output.
            if (currentMotion != null && extending) {
                //abort any scheduled motion
                currentMotion.abort(model.getTimeline());
                extending = false;
            }
        }
    }

    private void retract(Object v) {
        boolean bv = (boolean) v;
        if (bv) {
            // Mirrors extend: the joint must be above lowerLimit to retract.
            if (!retracting && joint.getValue() > lowerLimit) {
                //abort any scheduled motion
                if (currentMotion != null) {
                    currentMotion.abort(model.getTimeline());
                }
                extending = false;
                retracting = true;
                currentMotion = schedule.startSerial();
                // A box still attached from an interrupted push is released before the stroke, so
                // it stays behind and is not pulled back.
                if (currentBox != null) {
                    schedule.detach(currentBox.entity);
                    schedule.callFunction(() -> {
                        currentBox = null;
                    });
                }
                schedule.callFunction(() -> {
                    statusExt.write(false);
                });
                schedule.moveJointSpeed(joint, lowerLimit, true, speed);
                schedule.callFunction(this::retracted);
                schedule.end();
            }
        } else {
            if (currentMotion != null && retracting) {
                currentMotion.abort(model.getTimeline());
                retracting = false;
            }
        }
    }

    private void extractedChg(Object value) {
        System.out.println("Chnaged extracted to: " + value);
    }

    private void retractedChg(Object value) {
        System.out.println("Changed retracted to: " + value);
    }

    private void extended() {
        // Runs as the last scheduled step, so statusExt turns true only after the full stroke.
        currentMotion = null;
        extending = false;
        statusExt.write(true);
    }

    private void retracted() {
        currentMotion = null;
        retracting = false;
        statusRet.write(true);
    }

    /**
     * Finds, among the boxes seen by the sensor, the one that requires the
     * shortest travel of the pusher.
     *
     * @return The nearest sensed box, or null if no box is sensed.
     */
    protected ConveyorBox check() {
        // Without a sensor (no object under sensorGeometryId) no box is found.
        if (sensor == null) {
            return null;
        }
        sensor.check();

        //keep the box with the shortest travel
        double minDst = Double.MAX_VALUE;
        ConveyorBox cb = null;
        // Ties keep the first box found, since only a strictly smaller travel replaces it.
        if (sensor.isRevealing()) {
            //check the distance of each element seen by the sensor
            List<AWGeometry> geoms = sensor.getSensed();
            for (AWGeometry g : geoms) {
                AWRS rs = (AWRS) g.getUserData();
                if (rs != null) {
                    // Sensed bodies that do not carry a ConveyorBox property are skipped.
                    ConveyorBox box = rs.getProperty(ConveyorBox.class, ConveyorBox.class.getCanonicalName());
                    if (box != null) {
                        double d = calculateTravel(box, spFrame);
                        if (d < minDst) {
                            minDst = d;
                            cb = box;
                        }
                    }
                }
            }
        }
        return (cb);
    }

    private void attachExisting() {
        AWRS[] obs = getDriver().getEnvironment().getObjects();
        Arrays.stream(obs).forEach(this::attachRs);
    }

    private void attachRs(AWRS ob) {
        // Only objects that carry the marker property are registered with the sensor, either at
        // init or when they are added later.
        if (ob.getProperty(marker) != null) {
            sensor.addObject(ob);
            ob.addRSListener(this);
        }
    }

    @Override
    public void jointCreated(AWJoint joint) {
    }

    @Override
    public void referenceSystemAdded(AWRS rs) {
        attachRs(rs);
    }

    @Override
    public void environmentCleared(WEnvironment environment) {
    }

    @Override
    public void absoluteTransformChanged(AWRS rs) {
    }

    @Override
    public void referenceSystemRemoved(AWRS rs) {
        sensor.removeObject(rs);
    }

    /**
     * Calculates the travel of the pusher needed to reach the box: the offset of
     * the box frame along the z axis of the pusher frame, minus half the box
     * extent along y.
     *
     * @param box The box to affected
     * @param spFr The frame of the pusher
     * @return The travel amount
     */
    private double calculateTravel(ConveyorBox box, WFrame spFr) {
        WFrame cF = box.getCF();
        WBounds b = box.getTrajAlignedBounds();
        // Expresses the box frame in the pusher frame, pusher⁻¹·box; m23 is its z offset. Example:
        // z = 500 and a y extent of 200 give a travel of 400.
        WHMatrix ha = cF.getCurrentAbsoluteTransform();
        WHMatrix hb = spFr.getCurrentAbsoluteTransform();
        // This inverts in place the matrix returned by getCurrentAbsoluteTransform.
        hb.invert();
        ha.preMultiply(hb);
        return (ha.m23 - (b.ymax - b.ymin) * 0.5);
    }
    
}//end Pusher
