/*
 * Builds a small scene, wires five modules through the model and runs the simulation to 10,000 ms,
 * printing timestamped events. The scene holds the conveyor's frames and a carton template. The
 * Printer, registered on the environment, reports cartons as they are added and removed. Through a
 * property listener it attaches to each added carton, it also reports the codes written on them. A
 * listener on the reader's output reports each reading. Scene objects and modules must be added,
 * parameterised and connected before model.init(), and init must come before runTo.
 */
package com.belmeza.modules.example;

import com.belmeza.core.AWJoint;
import com.belmeza.core.AWRS;
import com.belmeza.core.IWEnvironmentListener;
import com.belmeza.core.IWRSListener;
import com.belmeza.core.WEnvironment;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.geometry.visual.WAppearance;
import com.belmeza.heron.v5.Model;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modules.standard.ConveyorLine2;
import com.belmeza.modules.standard.ConveyorSensor;
import com.belmeza.modules.standard.DataWriter;
import com.belmeza.modules.standard.ParametricSource2;
import com.belmeza.modules.standard.Sink;

import java.awt.Color;

/**
 * Does the host's part for a small line: a source makes a carton every 1.5 s on a 3 m conveyor
 * (0.5 m/s); a data writer gives each carton a code at 0.5 m, a conveyor sensor reads it at 2 m,
 * and a sink deletes the cartons that leave the conveyor. Prints what happens in 10 s.
 */
public class LineExample {

  public static void main(String[] args) {
    Model model = new Model();

    // The scene: the conveyor's frames and the carton template (aside, at y = -2000).
    AWRS line = new AWRS("line");
    // Frame offsets are millimetres along the x axis of "line". Modules name a frame as the object
    // id, a dot and the frame id, as in "line.start".
    frame(line, "start", 0);
    frame(line, "end", 3000);
    frame(line, "writer", 500);
    frame(line, "reader", 2000);
    // The source's modelName "carton" refers to this template, whose id carries the ".entity"
    // suffix. ConveyorLine2Test's modelName box with its template box.entity follows the same
    // pattern.
    AWRS carton = new AWRS("carton.entity");
    carton.setTransform(at(0, -2000));
    frame(carton, "ROOT", 0);
    carton.setGeometricalBody(new WGeometricalBody(new WParametricData(new WBox(150, 100, 200),
        new WAppearance(Color.ORANGE))));
    // The frames and the template are in the driver before init, so the frame and model names
    // given as parameters exist when the modules start.
    model.getDriver().addObjects(line.getTree());
    model.getDriver().addObjects(carton.getTree());
    // Registered before any module runs, so the Printer hears every carton added from the first
    // one on; the template itself was added earlier and is not reported.
    model.getDriver().getEnvironment().addEnvironmentListener(new Printer(model));

    model.addModule("source", new ParametricSource2());
    model.setParameter("source", "modelName", "carton");
    model.setParameter("source", "creationFrameName", "line.start");
    // The interval is in milliseconds. At a belt speed of 500 mm/s, cartons made 1500 ms apart lie
    // 750 mm apart, which is more than the 400 mm minCreationDistance.
    model.setParameter("source", "timeInterval", "1500");
    model.setParameter("source", "minCreationDistance", "400");
    model.addModule("conveyor", new ConveyorLine2());
    model.setParameter("conveyor", "startFrame", "line.start");
    model.setParameter("conveyor", "endFrame", "line.end");
    // Speed is in mm/s. A carton's centre passes the writer frame (500 mm) 1000 ms after it is
    // made, the reader frame (2000 mm) at 4000 ms, and the end (3000 mm) at 6000 ms.
    model.setParameter("conveyor", "conveyorSpeed", "500");
    model.addModule("writer", new DataWriter());
    model.setParameter("writer", "refFrame", "line.writer");
    model.setParameter("writer", "codeName", "code");
    // The counter fills the format pattern, so the coded cartons get BOX-001, BOX-002 and so on.
    model.setParameter("writer", "codeFormat", "BOX-%03d");
    // addModule returns the module with its own type, so the reader's outReading can be listened
    // to directly.
    ConveyorSensor reader = model.addModule("reader", new ConveyorSensor());
    model.setParameter("reader", "refFrame", "line.reader");
    model.setParameter("reader", "codeName", "code");
    model.setParameter("reader", "marker", "marker");
    model.addModule("sink", new Sink());
    // The sink waits this many milliseconds after a carton is handed to it before deleting it.
    model.setParameter("sink", "timeInterval", "500");

    model.connect("source", "getOut", "conveyor", "addInsert");
    model.connect("conveyor", "getControl", "writer", "addConveyor");
    // One conveyor control endpoint feeds both the writer and the reader.
    model.connect("conveyor", "getControl", "reader", "addConveyor");
    // Without this link, cartons would stay at the end of the conveyor, as the first box does in
    // ConveyorLine2Test.
    model.connect("conveyor", "getFlowOut", "sink", "addIn");
    reader.outReading.addListener(v -> print(model, "reader read \"" + v + "\""));

    model.init();
    // runTo advances the simulated clock to 10,000 ms, so only the cartons made by then are
    // printed.
    model.runTo(10_000);
    print(model, "end");
  }

  /**
   * Adds a frame translated x millimetres along the parent's x axis, with no rotation.
   */
  private static void frame(AWRS rs, String id, double x) {
    WFrame f = new WFrame();
    f.setId(id);
    f.setTransform(at(x, 0));
    rs.addFrame(f);
  }

  private static WHMatrix at(double x, double y) {
    WHMatrix m = new WHMatrix();
    m.setTranslation(x, y, 0);
    return m;
  }

  /**
   * The clock is right-aligned in six characters, so the printed lines stay in columns up to
   * 999,999 ms.
   */
  private static void print(Model model, String what) {
    System.out.printf("%6d ms  %s%n", model.getClock(), what);
  }

  /** Tells of each carton the source adds, of the code written on it and of its deletion. */
  private record Printer(Model model) implements IWEnvironmentListener, IWRSListener {
    @Override
    public void referenceSystemAdded(AWRS rs) {
      print(model, "source created " + rs.getId());
      rs.addRSListener(this);
      // The filter must match the writer's codeName "code"; if that parameter changes, this test
      // must change with it.
      rs.addPropertyChangeListener(e -> {
        if (e.getPropertyName().equals("code")) {
          print(model, "writer wrote code " + e.getNewValue() + " on " + rs.getId());
        }
      });
    }

    @Override
    public void referenceSystemRemoved(AWRS rs) {
      print(model, "sink deleted " + rs.getId());
    }

    /**
     * The listener interfaces require this method; movements are ignored so the output shows only
     * creation, coding and deletion.
     */
    @Override
    public void absoluteTransformChanged(AWRS rs) {
    }

    @Override
    public void environmentCleared(WEnvironment env) {
    }

    @Override
    public void jointCreated(AWJoint joint) {
    }
  }
}
