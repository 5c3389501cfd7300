/*
 * Creates single products drawn from a production plan read from a semicolon-separated file under
 * assets. beforeCreation draws the next product into current, weighted by probability, and
 * getNextTimeInterval takes its interval. createBox then builds the entity: a gray or coloured
 * parametric box sized from the product or, when the product names a model file, a clone of that
 * model loaded once and cached. Each entity is tagged with the marker, linked to its product,
 * registered with the driver and placed at the creation frame.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.elements.WGeometricalBody;
import com.belmeza.geometry.parametric.WBox;
import com.belmeza.geometry.parametric.WParametricData;
import com.belmeza.geometry.visual.WAppearance;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;
import com.belmeza.units.MMKS;
import com.belmeza.utils.SimDataLoader;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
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
public class PlanSource extends AbstractSource {

    @Parameter(defaultValue = "")
    public String prodPlanFileName = "";

    private final String rootPath = "assets";

    private ProductionPlan plan;
    private Product current;
    /**
     * Loaded model prototypes keyed by the model path from the plan; each is read once and
     * afterwards only cloned.
     */
    private Map<String, AWRS> models = new HashMap<>();

    @Override
    protected void init() {
        this.plan = loadProdPlan();
        if (this.plan == null || this.plan.getProducts().isEmpty()) {
            this.log.severe("Plan source empty has been disabled");
        } else {
            // The base class start-up runs only when the plan has products; otherwise the source
            // stays idle.
            super.init();
        }
    }

    @Override
    protected ConveyorBox createBox(Map<String, Object> properties) {
        // creo l'entità collegata al prodotto
        AWRS rs = this.createEntity(properties);
        // ricavo il frame root
        WFrame f = rs.getFrame("ROOT");
        // creo la scatola
        ConveyorBox b = new ConveyorBox(rs, this.model, f);
        // inserisco la scatola come proprietà di rs
        rs.setProperty(ConveyorBox.class.getCanonicalName(), b);
        return b;
    }

    protected AWRS createEntity(final Map<String, Object> properties) {
        // current must already hold a product, set by beforeCreation.
        if (this.current.getModel() == null) {
            return this.createBoxEntity(properties);
        }
        AWRS proto = this.models.get(this.current.getModel());
        if (proto == null) {
            // Model paths are resolved against the folder in the model's project.root property.
            File projectFolder = new File((String) this.model.getProperty("project.root"));
            proto = SimDataLoader.loadXML(new File(projectFolder, this.current.getModel()), MMKS.newInstance(), null);
            this.models.put(this.current.getModel(), proto);
        }
        // The cached prototype is cloned, so the prototype itself is not added and can serve later
        // products.
        AWRS rs = proto.cloneTree();
        if (properties != null) {
            properties.forEach((k, v) -> {
                rs.setProperty(k, v);
            });
        }
        // Marker and product are set after the caller's properties, so they win on a duplicate
        // key; unlike a box entity, a model entity gets no product properties copied.
        rs.setProperty(this.marker, true);
        rs.setProperty("product", this.current);
        // Renaming happens on the clone, before it is added to the driver.
        rs.getTree().forEach(this::renameWithUniqueRSId);
        this.getDriver().addObjects(rs.getTree());
        // Moves the entity so its ROOT frame coincides with the creation frame.
        this.getDriver().setObjectLocation(rs, this.getDriver().getFrame(this.creationFrameName), rs.getFrame("ROOT"));
        return rs;
    }

    protected AWRS createBoxEntity(final Map<String, Object> properties) {
        AWRS rs = new AWRS("entity");

        WFrame rootFrame = new WFrame();
        rootFrame.setId("ROOT");
        rs.addFrame(rootFrame);

        if (properties != null) {
            properties.forEach((k, v) -> {
                rs.setProperty(k, v);
            });
        }

        // Product properties come after the caller's, and marker and product after both, so the
        // later ones win on a duplicate key.
        this.current.getProperties().forEach((k, v) -> {
            rs.setProperty(k, v);
        });

        // Half length, half width, full height: a 400 x 300 x 200 product gives WBox(200, 150,
        // 200).
        WBox box = new WBox(this.current.getLength() * 0.5d, this.current.getWidth() * 0.5d, this.current.getHeight());
        WAppearance na;
        if (this.current.getProperties().containsKey("color")) {
            // i colori sono memorizzati in esadecimale
            Color c = Color.decode((String) this.current.getProperties().get("color"));
            na = new WAppearance(c);
            na.ambientColor.setColor(c);
        } else {
            // Without a color property the box is gray, with the ambient color set as well.
            na = new WAppearance(Color.gray);
            na.ambientColor.setColor(Color.gray);
        }
        WParametricData nwpd = new WParametricData(box, na);
        WGeometricalBody gb = new WGeometricalBody(nwpd);
        rs.setGeometricalBody(gb);

        rs.setProperty(this.marker, true);
        rs.setProperty("product", this.current);

        rs.getTree().forEach(this::renameWithUniqueRSId);

        this.getDriver().addObjects(rs.getTree());
        this.getDriver().setObjectLocation(rs, this.getDriver().getFrame(this.creationFrameName), rootFrame);

        return rs;
    }

    public ProductionPlan read(File file) {
        try {
            // Column layout: 0 code, 1 to 3 length, width, height, 4 probability, 5 interval, 6
            // onward custom properties named by the header.
            final List<String> lines = Files.readAllLines(file.toPath());
            ProductionPlan pl = new ProductionPlan<Product>();
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine e = manager.getEngineByName("nashorn");
            // The first line holds column names; custom property j is stored under names[j], and
            // fields past the header's columns are ignored.
            String[] names = lines.get(0).split(";");
            for (int i = 1; i < lines.size(); i++) {
                String[] items = lines.get(i).split(";");
                // Rows with five or fewer fields (no interval) are skipped.
                if (items.length > 5) {
                    Product p = new Product();
                    // primo blocco, dati Product
                    p.setCode(items[0]);
                    p.setLength(Double.parseDouble(items[1]));
                    p.setWidth(Double.parseDouble(items[2]));
                    p.setHeight(Double.parseDouble(items[3]));
                    p.setProbability(Double.parseDouble(items[4]));
                    p.setInterval(Long.parseLong(items[5]));
                    for (int j = 6; j < Math.min(items.length, names.length); j++) {
                        // A leading apostrophe keeps the rest as text, all-digit values are
                        // evaluated to numbers, and anything else, such as 2.5 or an empty field,
                        // stays a string.
                        String pv = items[j].trim();
                        if (pv.startsWith("'")) {
                            p.getProperties().put(names[j], pv.substring(1, pv.length()));
                        } else {
                            if (!StringUtils.isNumeric(pv)) {
                                p.getProperties().put(names[j], pv);
                            } else {
                                p.getProperties().put(names[j], e.eval(pv));
                            }
                        }
                    }
                    // A custom column named model selects a model file; an all-digit value, evaluated
                    // to a number, is taken as its text.
                    if (p.getProperties().containsKey("model")) {
                        p.setModel(String.valueOf(p.getProperties().get("model")));
                    }
                    pl.getProducts().add(p);
                }
            }
            // Set after all rows, since the sampling range is the sum of their probabilities.
            pl.setRandomGenerator(this.model.getRandomGenerator());
            return pl;
        } catch (final IOException ex) {
            // Read or script failures yield null, and init then leaves the source idle.
            this.log.log(Level.SEVERE, "", ex);
            return null;
        } catch (ScriptException ex) {
            Logger.getLogger(PlanSource.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private ProductionPlan loadProdPlan() {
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
        // 10 is used until beforeCreation has drawn a product.
        return this.current == null ? 10l : this.current.getInterval();
    }

    @Override
    protected void beforeCreation() {
        // May set null when the plan has no generator or the sample matches no product.
        this.current = this.plan.getNext();
    }

}
