/*
 * Builds loaded pallets from a production plan read from a semicolon-separated file under assets.
 * Each row gives a pallet with its row, column and layer counts, an inner box size and custom
 * properties. A pallet is drawn from the plan at random, weighted by probability, and kept in
 * current. createBox then makes the pallet entity and fills it with inner boxes until it reports
 * full. In automatic mode run repeats itself through the schedule: draw, wait the drawn pallet's
 * interval, create and send.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.geometry.visual.WAppearance;
import com.belmeza.heron.v5.HeronCommands;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.matrix.WHMatrix;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.simulation.commons.InfoWindow;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.StringUtils;

@LogicsModule(
        author = "TTS S.r.l.",
        name = "Parametric Source"
)
public class PlanPalletSource extends AbstractSource {

    /**
     * Resolved against rootPath by loadProdPlan; a missing file leaves the plan null and the
     * source disabled.
     */
    @Parameter(defaultValue = "")
    public String prodPlanFileName = "";

    /**
     * Mostra i frame delle scatole inserite nei pallet
     */
    @Parameter
    public boolean showFrames;

    private String rootPath = "assets";

    private ProductionPlan<Pallet> productionPlan;
    /**
     * The pallet most recently drawn; createBox, createEntity, createInnerBox and
     * getNextTimeInterval read it, so it must be set before a box is created.
     */
    private Pallet current;

    @Override
    protected void init() {
        this.productionPlan = loadProdPlan();

        //
        // QUESTO BLOCCO DI CODICE SERVE PER DARE L'OPPORTUNITA' AL SOURCE CHE ISTANZIA QUESTO MODULO DI ASSOCIARE UN INFO WINDOW AI PALLETIZZATORI
        //
        if (infoContent != null && !infoContent.trim().isEmpty()) {
            InfoWindow iw = InfoWindow.newInfoWindow(this);
            iw.setText(infoContent);

            // attacco l'info a tutti i figli del frame di creazione
            WFrame wf = getDriver().getFrame(creationFrameName);
            // Every reference system in the tree of the creation frame's container gets the
            // window, so the whole group shows it.
            List<AWRS> cEnts = wf.getContainer().getTree();
            cEnts.forEach(e -> iw.attach(e, true));
            // attacco l'info window al frame di creazione
            iw.attach(wf, true);
        }
        //************************************************************************************************

        if (this.productionPlan == null || this.productionPlan.getProducts().isEmpty()) {
            this.log.severe("Plan source empty has been disabled");
        } else {
            // init does not call super.init; creation is driven only by run, which schedules
            // nothing unless automatic is set.
            this.run();
        }
    }

    @Override
    protected void run() {
        if (this.automatic) {            
            schedule.startSerial();
            // The schedule steps run in order: the draw happens before the wait, and the last step
            // calls run again to queue the next cycle.
            schedule.callFunction(() -> {
                this.current = productionPlan.getNext();
            });
            // Passed as a supplier so the interval is read when the wait starts, after the step
            // before has set current; a pallet with interval 5000 delays its creation by 5000.
            schedule.waitTime(() -> current.getInterval());
            schedule.callFunction(this::createAndSendDefault);
            schedule.callFunction(this::run);
            schedule.end();
        }
    }

    @Override
    protected ConveyorBox createBox(Map<String, Object> properties) {
        final AWRS rs = this.createEntity(properties);
        WFrame f = rs.getFrame("ROOT");
        PalletBox pallet = new PalletBox(rs, model, f, this.getDriver());
        // The pallet is stored on its entity under the ConveyorBox class name, the same key used
        // for inner boxes.
        rs.setProperty(ConveyorBox.class.getCanonicalName(), pallet);
        // Argument order is columns, rows, layers, while the file lists rows before columns.
        pallet.setSizes(
                this.current.getColumnCount(),
                this.current.getRowCount(),
                this.current.getLayerCount());
        // Each pass makes one box from current's box template, asks the pallet for its insert
        // position, moves the box entity so frame cF lands there, and only then adds it.
        while (!pallet.isFull()) {
            ConveyorBox cb = this.createInnerBox(properties);
            WHMatrix nextPos = pallet.getNextInsertPosition(cb);
            this.getDriver().setObjectLocation(cb.entity, nextPos, cb.cF);
            if (this.showFrames && this.getDriver().getViewer() != null) {
                this.getDriver().getViewer().getFrameManager().showFrame(cb.cF);
            }
            pallet.addBox(cb);
        }
        double w = pallet.updateWeight();
        this.log.log(Level.INFO, "Initial pallet weight: {0}", w);
        return pallet;
    }

    protected AWRS createEntity(final Map<String, Object> properties) {
        // The pallet entity is built from the pallet product itself, tagged with the marker
        // property and registered with the driver together with its whole tree.
        AWRS rs = this.createEntity(properties, this.current);
        rs.setProperty(this.marker, true);
        this.getDriver().addObjects(rs.getTree());
        return rs;
    }

    protected ConveyorBox createInnerBox(final Map<String, Object> properties) {
        // Inner boxes are built from current's box template, so every box on one pallet gets the
        // same size and properties.
        AWRS rs = this.createEntity(properties, this.current.getBox());
        rs.setProperty(this.marker, true);
        this.getDriver().addObjects(rs.getTree());
        WFrame f = rs.getFrame("ROOT");
        ConveyorBox cb = new ConveyorBox(rs, this.model, f);
        rs.setProperty(ConveyorBox.class.getCanonicalName(), cb);
        return cb;
    }

    /**
     * Caller properties are copied first and product properties second, so on a duplicate key the
     * product value wins.
     */
    private AWRS createEntity(Map<String, Object> properties, Product p) {
        AWRS rs = new AWRS("entity");

        WFrame rootFrame = new WFrame();
        rootFrame.setId("ROOT");
        rs.addFrame(rootFrame);

        if (properties != null) {
            properties.forEach((k, v) -> {
                rs.setProperty(k, v);
            });
        }

        p.getProperties().forEach((k, v) -> {
            rs.setProperty(k, v);
        });

        rs.setGeometricalBody(new WGeometricalBody(new WParametricData(null, new WAppearance(Color.gray))));
        final WParametricData wpd = (WParametricData) rs.getGeometryData();
        // Length and width are halved and height kept: a 1200 x 800 x 150 product gives WBox(600,
        // 400, 150).
        WBox box = new WBox(p.getLength() * 0.5d, p.getWidth() * 0.5d, p.getHeight());
        WAppearance na = wpd.appearance;
        if (p.getProperties().containsKey("color")) {
            // i colori sono memorizzati in esadecimale
            Color c = Color.decode((String) p.getProperties().get("color"));
            na = new WAppearance(c);
            na.ambientColor.setColor(c);
        }
        WParametricData nwpd = new WParametricData(box, na);

        rs.getGeometricalBody().setGeometryData(nwpd);

        rs.getTree().forEach(this::renameWithUniqueRSId);
        return rs;
    }

    public ProductionPlan<Pallet> read(File file) {
        try {
            // Column layout: 0 code, 1 to 3 pallet length, width, height, 4 probability, 5
            // interval, 6 rows, 7 columns, 8 layers, 9 to 11 box length, width, height, 12 onward
            // custom properties named by the header.
            final List<String> lines = Files.readAllLines(file.toPath());
            ProductionPlan plan = new ProductionPlan<Pallet>();
            ScriptEngineManager manager = new ScriptEngineManager();
            // The script engine evaluates the all-digit custom values below.
            ScriptEngine e = manager.getEngineByName("nashorn");
            // The first line holds column names; custom property j is stored under names[j], and
            // fields past the header's columns are ignored.
            String[] names = lines.get(0).split(";");
            for (int i = 1; i < lines.size(); i++) {
                String[] items = lines.get(i).split(";");
                // Rows with eleven or fewer fields (up to the box height) are skipped.
                if (items.length > 11) {
                    Pallet p = new Pallet();
                    // primo blocco, dati Pallet
                    p.setCode(items[0]);
                    p.setLength(Double.parseDouble(items[1]));
                    p.setWidth(Double.parseDouble(items[2]));
                    p.setHeight(Double.parseDouble(items[3]));
                    p.setProbability(Double.parseDouble(items[4]));
                    p.setInterval(Long.parseLong(items[5]));
                    p.setRowCount(Integer.parseInt(items[6]));
                    p.setColumnCount(Integer.parseInt(items[7]));
                    p.setLayerCount(Integer.parseInt(items[8]));
                    // secondo blocco, dati Box
                    Product box = new Product();
                    box.setLength(Double.parseDouble(items[9]));
                    box.setWidth(Double.parseDouble(items[10]));
                    box.setHeight(Double.parseDouble(items[11]));
                    // terzo blocco, proprietà custom
                    for (int j = 12; j < Math.min(items.length, names.length); j++) {
                        // Values are trimmed; a leading apostrophe keeps the rest as text, so
                        // '0042 stays 0042 as a string; only all-digit text such as 42 is
                        // evaluated into a number; anything else, including 1.5, -3 or an empty
                        // field, is stored as the raw string.
                        String pv = items[j].trim();
                        if (pv.startsWith("'")) {
                            box.getProperties().put(names[j], pv.substring(1, pv.length()));
                        } else {
                            if (!StringUtils.isNumeric(pv)) {
                                box.getProperties().put(names[j], pv);
                            } else {
                                box.getProperties().put(names[j], e.eval(pv));
                            }
                        }
                    }
                    p.setBox(box);
                    plan.getProducts().add(p);
                }
            }
            // Set only after all rows are read, because the sampling range is the sum of their
            // probabilities.
            plan.setRandomGenerator(this.model.getRandomGenerator());
            return plan;
        } catch (final IOException ex) {
            // Read and script failures return null, which init treats as an empty plan.
            this.log.log(Level.SEVERE, "", ex);
            return null;
        } catch (ScriptException ex) {
            Logger.getLogger(PlanPalletSource.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private ProductionPlan<Pallet> loadProdPlan() {
        File prodPlanFile = new File(this.rootPath, this.prodPlanFileName);
        if (prodPlanFile.exists()) {
            try {
                return this.read(prodPlanFile.getCanonicalFile());
            } catch (final IOException ex) {
                this.log.log(Level.SEVERE, null, ex);
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    protected long getNextTimeInterval() {
        return this.current == null ? 10l : this.current.getInterval();
    }

    @Override
    protected void beforeCreation() {
        // getNext returns null when the plan has no generator or no product matches the sample.
        this.current = this.productionPlan.getNext();
    }

}
