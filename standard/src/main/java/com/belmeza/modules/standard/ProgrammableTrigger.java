package com.belmeza.modules.standard;

import com.belmeza.core.AWRS;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.viewer.AWInputListener;
import com.belmeza.viewer.WViewer;
import com.belmeza.viewer.picking.IWPickingFilter;
import com.belmeza.viewer.picking.WPickResult;

import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * This module allows to trigger a special method in the associated
 * {@link ProgrammableLogics} logics, on the mouse click over a geometrical
 * object. The user has to specify the name of the method that will be called.
 **/
@LogicsModule
@SuppressWarnings("unused")
public class ProgrammableTrigger extends PLModule {

    /**
     * The reference system that represents the geometrical body to be clicked
     **/
    protected AWRS entityRs;
    
    @Parameter
    public String modelName;
    /**
     * The name of the method to be executed when clicked
     **/
    @Parameter
    public String triggerMethodName;
    /**
     * The method that is associated with the method name, must be in the 
     * associated {@link ProgrammableLogics} class, and must be without 
     * parameters 
     **/
    private Method triggerMethod;
    
    /**
     * {@inheritDoc}
     **/
    @Override
    protected void init() {
        super.init();
        entityRs = getDriver().getObject(modelName);
        //reflections
        if (logics != null && triggerMethodName != null) {
            try {
                // Only a public no-argument method matches, inherited ones included; any other
                // signature makes the lookup fail, leaves triggerMethod null and turns clicks into
                // no-ops.
                triggerMethod = logics.getClass().getMethod(triggerMethodName);
            } catch (Exception ex) {
                log.log(Level.SEVERE, "Unable to find method: {0}", triggerMethodName);
            }
        }
        // The listener registers itself with the view in its constructor, so no reference needs to
        // be kept here.
        new TrigListener(getDriver().getViewer());
    }
    
    private class TrigListener extends AWInputListener {

        private final WViewer viewer;
        /**
         * Only pickable bodies can be hit, so a body with picking turned off never fires the
         * trigger even when it is under the cursor.
         */
        private final IWPickingFilter pickingFilter = (body) -> body.isPickable();

        public TrigListener(WViewer viewer) {
            this.viewer = viewer;
            viewer.getView().addInputListener(0, this);
            setEnabled(true);
        }

        @Override
        public boolean mouseClicked(MouseEvent me) {
            WPickResult r = viewer.pick(me.getPoint(), pickingFilter);
            if (r != null) {
                AWRS rs = r.body.getRefSys();
                // Compared by identity: the click fires only when the picked body's reference
                // system is the very object looked up by modelName.
                if (rs == entityRs && triggerMethod != null) {
                    try {
                        // Failures inside the invoked method are logged, not rethrown, so one bad
                        // click cannot break the input chain.
                        triggerMethod.invoke(logics);
                    } catch (Exception ex) {
                        log.log(Level.SEVERE, "Unable to execute method: {0}", triggerMethodName);
                    }
                }
            }
            // Returning false leaves the click unconsumed, so other input listeners still receive
            // it.
            return false;
        }

    }

}
