package com.belmeza.modules.standard;

import com.belmeza.heron.v5.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for PL global states to manage instances of PLGlobalState objects
 *
 */
public class PLGlobalStates {

    private Map<String, PLGlobalState> vars;

    public PLGlobalStates() {
        vars = new HashMap<>();
    }

    /**
     * If not exist, add a new state of type "PLGlobalState" with the "name",
     * else return the state.
     *
     * @param name the name that must be unique to identify the state
     * @param state the state to be added, only if it does not exist
     * @return the new added state or the old one with the same name, if it
     * exists
     */
    public PLGlobalState addState(String name, PLGlobalState state) {
        // The first state stored under a name wins; later calls get the existing one back and
        // their argument is dropped. A null state is stored, but because get then returns null it
        // is treated as missing and can be replaced.
        PLGlobalState ex = vars.get(name);
        if (ex != null) {
            return ex;
        }
        vars.put(name, state);
        return state;
    }

    /**
     * Return the PLGlobalStates instance from the model, if not exist create a
     * new instance
     *
     * @param m the model
     * @return the instance of PLGlobalStates
     */
    public static PLGlobalStates getInstance(Model m) {
        // Stored as a model property, so every module on the same model shares one container. The
        // property must hold a PLGlobalStates, or the cast fails.
        PLGlobalStates gv = (PLGlobalStates) m.getProperty("PLGlobalStates");
        if (gv == null) {
            gv = new PLGlobalStates();
            m.setProperty("PLGlobalStates", gv);
        }
        return gv;
    }
}
