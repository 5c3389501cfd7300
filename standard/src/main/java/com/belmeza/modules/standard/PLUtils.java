package com.belmeza.modules.standard;

import com.belmeza.commands.Commands;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.utils.PropertyType;
import com.belmeza.utils.PropertyTypeAdapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.math3.distribution.AbstractIntegerDistribution;
import org.apache.commons.math3.distribution.AbstractRealDistribution;

/**
 * Programmable logics utility class.
 *
 */
public class PLUtils {

    public static class TempPar {

        String value;
        String name;
        Map<String, Object> vars;

        public TempPar(String value, String name, Map<String, Object> vars) {
            this.value = value;
            this.name = name;
            this.vars = vars;
        }

    }

    /**
     * Create an instance of a new programmable logics for the passed class name
     * and initialise it with the given arameters. Example: PLUtils.createLogics("com.plTest",this.getModel(),this,this.getSchedule(),new ArrayList<>());
     * @param <T> the type extending InternalCustomLogics
     * @param logicClassName the class name of the logics implementation
     * @param model the model
     * @param module the module to which it will be attached
     * @param schedule the scheduler
     * @param temporaryParams the temporary parameters to be initialised with
     * @return the new custom logics instance
     * @throws Exception if any error occur
     * 
     */
    public static <T extends InternalCustomLogics> T createLogics(String logicClassName, Model model, AbstractModule module, Commands schedule, List<TempPar> temporaryParams) throws Exception {
        // Returns null when the name is blank or the class does not extend InternalCustomLogics;
        // callers must handle that.
        if (logicClassName != null && !logicClassName.trim().isEmpty()) {
            Class clz = Class.forName(logicClassName);
            if (InternalCustomLogics.class.isAssignableFrom(clz)) {
                // The class needs a no-argument constructor.
                T logics = (T) clz.getDeclaredConstructor().newInstance();
                logics.setModel(model);
                logics.setModule(module);
                logics.setSchedule(schedule);
                // A temporaryParams list that is null fails here. A parameter that cannot be set
                // is logged and skipped, and the instance is still returned.
                if (!temporaryParams.isEmpty()) {
                    temporaryParams.forEach((p) -> {
                        try {
                            setParameter(model, logics.getClass(), logics, p.name, p.value, p.vars);
                        } catch (IllegalArgumentException | IllegalAccessException ex) {
                            Logger.getLogger(InternalCustomLogics.class.getName()).severe("unable to set internal parameter " + p.name);
                        }
                    });
                }
                return logics;
            }
        }
        return null;
    }

    /**
     * Find a field in a class, if exists.
     *
     * @param clazz the class to search
     * @param name the name of the field
     * @return the Field instance or null if not found
     */
    public static Field findField(Class<?> clazz, String name) {
        Field field = null;
        try {
            // getField finds only public fields, inherited ones included, so a private @Parameter
            // field is reported as not found.
            field = clazz.getField(name);
        } catch (NoSuchFieldException | SecurityException ex) {
        }
        return field;
    }

    /**
     * Fetch a field via reflection and set it
     *
     * @param model the model
     * @param moduleClz the module class to render
     * @param target the target instance on which set the field
     * @param name the fiel name
     * @param svalue the string value
     * @param vars the variables already known
     * @throws IllegalArgumentException if for some reason the value cannot be
     * set
     * @throws IllegalAccessException if the field cannot be acessed for some
     * reason
     */
    public static void setParameter(Model model, Class moduleClz, Object target, String name, String svalue, Map<String, Object> vars) throws IllegalArgumentException, IllegalAccessException {
        Field field = findField(moduleClz, name);
        // Only public fields marked with @Parameter can be set this way.
        if (field == null || field.getAnnotation(Parameter.class) == null) {
            throw new IllegalArgumentException("Field " + name + " does not exist or is not annotated with @Parameter");
        }

        Object value;

        Class<?> fc = field.getType();

        PropertyType type;
        if (fc.isArray()) {
            // For array fields, the element type picks the adapter, and the array flag is passed
            // separately.
            type = PropertyType.find(fc.getComponentType());
        } else {
            type = PropertyType.find(fc);
        }
        String varname = AbstractModule.getVarName(svalue);
        // If the value names a known variable, that object is used as it is and no conversion is
        // done.
        if (varname != null && vars.containsKey(varname)) {
            value = vars.get(varname);
        } else {
            // check if probability function
            if (field.getType().isAssignableFrom(AbstractRealDistribution.class)
                    || field.getType().isAssignableFrom(AbstractIntegerDistribution.class)) {
                // evaluate a probability function
                value = probabilityFunction(model, svalue);
            } else {
                value = PropertyTypeAdapter.adapt(type, fc.isArray(), svalue, null);
            }
        }
        field.set(target, value);
    }

    /**
     * Evaluate a probability function.
     *
     * @param model the model
     * @param function the probability function string
     * @return the probability function result or null in case of error
     */
    public static Object probabilityFunction(Model model, String function) {
        try (InputStreamReader functions = new InputStreamReader(AbstractModule.class.getResourceAsStream("probFunc.js"))) {
            // A new engine is made and probFunc.js is reloaded on every call, with the model's
            // random generator available to scripts as "rg".
            ScriptEngine interpreter = new ScriptEngineManager().getEngineByName("nashorn");
            interpreter.getContext().setAttribute("rg", model.getRandomGenerator(), ScriptContext.ENGINE_SCOPE);
            // load the probability functions
            interpreter.eval(functions);
            return interpreter.eval(function);
        } catch (ScriptException | IOException ex) {
            // A script error is logged and gives null, which is then assigned to the field.
            Logger.getGlobal().log(Level.SEVERE, null, ex);
        }
        return null;
    }

}
