/*
 * A timed source that clones the object named `<modelName>.entity` into new conveyor boxes. It
 * relies on `AbstractSource` for scheduling and delivery. `init` looks up the template, switches
 * off automatic creation when the interval is zero, and then runs the parent initialisation. Each
 * `createBox` call clones and marks the template, copies the given properties, and gives every
 * node a unique id. It then registers the nodes and wraps the clone with its ROOT frame as the box
 * frame.
 */
package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.modulespack.conveyors.ConveyorBox;

import java.util.Map;

@LogicsModule(author = "TTS S.r.l.", name = "Parametric Source")
public class ParametricSource2 extends AbstractSource implements ISkillFactory {

    @Parameter
    public long timeInterval;


    protected AWRS entityRs;


    @Override
    protected void init() {
        entityRs = getDriver().getObject(modelName + ".entity");

        // Zero means no timed creation; `automatic` is cleared before `super.init` runs.
        if (timeInterval == 0) {
            automatic = false;
        }

        super.init();
    }

    @Override
    protected ConveyorBox createBox(Map<String, Object> properties) {
        AWRS rs = entityRs.cloneTree();

        // The marker goes first, so a caller property with the same key replaces it.
        rs.setProperty(marker, true);
        if (properties != null) {
            properties.forEach((k, v) -> {
                rs.setProperty(k, v);
            });
        }

        // Ids are renamed before registration so the clone does not clash with the template.
        rs.getTree().forEach(this::renameWithUniqueRSId);
        getDriver().addObjects(rs.getTree());
        WFrame f = rs.getFrame("ROOT");
        ConveyorBox b = new ConveyorBox(rs, model, f);
        rs.setProperty(ConveyorBox.class.getCanonicalName(), b);
        return b;
    }

    @Override
    protected long getNextTimeInterval() {
        // Fixed spacing: every creation is followed by the same interval.
        return timeInterval;
    }

    @Override
    protected void beforeCreation() {

    }

}
