// Stand-in for the simulation host: base of the conveyor modules. A conveyor carries its boxes
// along its path from startFrame to endFrame at the current speed, in steps of simulated time
// while it holds boxes that may move, moving each box's entity; it fires the sensors a box
// crosses, acts on the commands written on its controller ports, writes each box that reaches
// the end on flowOut.next and takes the boxes written on flowIn.next.
package com.belmeza.modulespack.conveyors;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.geometry.WBounds;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.InPort;
import com.belmeza.heron.v5.Module;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.W3Vector;
import com.belmeza.matrix.WHMatrix;

import java.util.ArrayList;
import java.util.List;

public abstract class ATConveyor extends Module {
  private static final long STEP = 20;

  public ConveyorController controller = new ConveyorController(this);
  @Parameter
  public double conveyorSpeed;
  @Parameter
  public String startFrame;
  @Parameter
  public String endFrame;
  public TConveyorIO flowIn;
  public TConveyorIO flowOut = new TConveyorIO(() -> endFrame);
  protected double currentSpeed;
  protected boolean debug;
  protected WFrame endFrameRef;
  /** Path length, set by setPath. */
  double length;
  final List<CSensor> sensors = new ArrayList<>();
  private final List<Double> travelSensors = new ArrayList<>();
  private final List<Carried> boxes = new ArrayList<>();
  private boolean stepping;

  /** A box on this conveyor: its distance s along the path (of its centre frame), its place
   * relative to the path frame at s, and its lead and tail edges as offsets from s. */
  private static final class Carried {
    final ConveyorBox box;
    double s;
    WHMatrix rel;
    double lead;
    double tail;
    boolean locked;
    boolean fresh = true;

    Carried(ConveyorBox box) {
      this.box = box;
    }
  }

  /** Sets the path from the absolute start frame to the end point, and its length. */
  abstract void setPath(WHMatrix start, W3Vector end);

  /** The absolute frame at distance s along the path (the start frame carried along). */
  abstract WHMatrix pathFrame(double s);

  /** The distance along the path of the point of the path nearest to p. */
  abstract double project(W3Vector p);

  @Override
  protected void init() {
    endFrameRef = getDriver().getFrame(endFrame);
    setPath(getDriver().getFrame(startFrame).getCurrentAbsoluteTransform(), position(endFrameRef));
    if (flowIn != null) {
      flowIn.next.setListener(this::accept);
    }
  }

  /** Offers this conveyor's output to a downstream module. */
  @BehaviourProvider(allowsMultiOut = false)
  public TConveyorIO getFlowOut(AbstractModule downstream) {
    return flowOut;
  }

  /** Takes an upstream output as this conveyor's input. */
  @Behaviour(allowsMultiIn = false)
  public void addFlowIn(AbstractModule upstream, TConveyorIO port) {
    flowIn = port;
  }

  /** Takes a box handed over on port: its centre frame is moved onto the hand-over frame, if any. */
  protected void accept(InPort<ConveyorBox> port, ConveyorBox box) {
    WFrame f = port instanceof TConveyorIO.Next n ? getDriver().getFrame(n.frameName()) : null;
    if (f != null) {
      W3Vector to = position(f);
      W3Vector from = position(box.cF);
      WHMatrix abs = new WHMatrix();
      box.entity.getAbsoluteTransform(abs);
      abs.setTranslation(abs.m03 + to.x - from.x, abs.m13 + to.y - from.y, abs.m23 + to.z - from.z);
      box.entity.setAbsoluteTransform(abs);
    }
    put(box);
  }

  /** Puts the box on the conveyor where it stands. */
  void put(ConveyorBox box) {
    remove(box);
    Carried c = new Carried(box);
    W3Vector p = position(box.cF);
    c.s = project(p);
    WHMatrix abs = new WHMatrix();
    box.entity.getAbsoluteTransform(abs);
    c.rel = WHMatrix.calculateRelative(pathFrame(c.s), abs, null);
    W3Vector a = new W3Vector();
    W3Vector t = new W3Vector();
    pathFrame(c.s).getTranslation(a);
    pathFrame(c.s + 1).getTranslation(t);
    t = new W3Vector(t.x - a.x, t.y - a.y, t.z - a.z);
    for (AWRS n : box.entity.getTree()) {
      if (n.getGeometricalBody() != null) {
        WBounds b = n.getGeometricalBody().getBounds();
        WHMatrix m = new WHMatrix();
        n.getAbsoluteTransform(m);
        for (int k = 0; k < 8; k++) {
          W3Vector q = new W3Vector((k & 1) == 0 ? b.xmin : b.xmax, (k & 2) == 0 ? b.ymin : b.ymax,
              (k & 4) == 0 ? b.zmin : b.zmax);
          q.rotate(m, q);
          double d = (q.x + m.m03 - p.x) * t.x + (q.y + m.m13 - p.y) * t.y + (q.z + m.m23 - p.z) * t.z;
          c.lead = Math.max(c.lead, d / t.getNorm());
          c.tail = Math.min(c.tail, d / t.getNorm());
        }
      }
    }
    boxes.add(c);
    wake();
  }

  void remove(ConveyorBox box) {
    boxes.removeIf(c -> c.box == box);
  }

  void lock(ConveyorBox box, boolean locked) {
    boxes.stream().filter(c -> c.box == box).forEach(c -> c.locked = locked);
    wake();
  }

  void speed(double speed) {
    currentSpeed = speed;
    wake();
  }

  public void addSensor(String frameName, SensorRevealPoint revealPoint, String name) {
    addSensor(project(position(getDriver().getFrame(frameName))), revealPoint, name);
  }

  void addSensor(double s, SensorRevealPoint revealPoint, String name) {
    CSensor cs = new CSensor();
    cs.id = sensors.size();
    cs.s = s;
    cs.reveal = revealPoint;
    cs.name = name;
    sensors.add(cs);
  }

  /** A sensor at distance along the path that reports each box centre crossing it. */
  protected void addTravelSensor(double distance, Object userData) {
    travelSensors.add(distance);
  }

  protected double getCurrentSpeed() {
    return currentSpeed;
  }

  private void wake() {
    if (!stepping && currentSpeed > 0 && boxes.stream().anyMatch(c -> !c.locked)) {
      stepping = true;
      model.getTimeline().at(model.getTimeline().getClock() + STEP, this::step);
    }
  }

  /** Moves every box that is not locked by one step, fires the sensors crossed, hands on boxes at the end. */
  private void step() {
    stepping = false;
    for (Carried c : new ArrayList<>(boxes)) {
      if (c.locked || !boxes.contains(c)) {
        continue;
      }
      double from = c.s;
      double to = Math.max(from, Math.min(from + currentSpeed * STEP / 1000.0, length));
      WHMatrix abs = pathFrame(to);
      abs.postMultiply(c.rel);
      c.box.entity.setAbsoluteTransform(abs);
      c.s = to;
      for (CSensor cs : new ArrayList<>(sensors)) {
        double off = cs.reveal == SensorRevealPoint.LEAD ? c.lead
            : cs.reveal == SensorRevealPoint.TAIL ? c.tail : (c.lead + c.tail) / 2;
        if (crossed(c, from + off, to + off, cs.s)) {
          SensorCatch sc = new SensorCatch();
          sc.box = c.box;
          sc.origin = this;
          sc.revealPoint = cs.reveal;
          sc.sensorId = cs.id;
          sc.sensorName = cs.name;
          controller.sensorInterested.write(sc);
        }
      }
      for (double d : new ArrayList<>(travelSensors)) {
        if (crossed(c, from, to, d)) {
          controller.travelInterested.write(new TravelData());
        }
      }
      c.fresh = false;
      if (to >= length && boxes.remove(c)) {
        flowOut.next.write(c.box);
      }
    }
    wake();
  }

  /** Whether x lies in (from, to]; a box just put on the conveyor also crosses x at from. */
  private static boolean crossed(Carried c, double from, double to, double x) {
    return (c.fresh ? from <= x : from < x) && x <= to;
  }

  static W3Vector position(WFrame f) {
    W3Vector v = new W3Vector();
    f.getCurrentAbsoluteTransform().getTranslation(v);
    return v;
  }
}
