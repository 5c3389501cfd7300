/*
 * Base for user-written logic classes that are wired by reflection over their own public fields
 * and methods. cycle re-queues the method that called it, so a step ending in cycle() runs again
 * through the schedule. addIn injects a ControlEndpoint into the field named after its owner and
 * endpoint. wireVariables fills each public PLGlobalState field with the state registered under
 * that field name in the PLGlobalStates for this model, so logics using the same field name share
 * one state.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.Commands;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.kinematics.SerialMachine;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class ProgrammableLogics extends InternalCustomLogics<AbstractModule, Commands> {

    protected SerialMachine machine;

    public SerialMachine getMachine() {
        return machine;
    }

    public void setMachine(SerialMachine machine) {
        this.machine = machine;
    }

    public void cycle() {
        try {
            // the caller of cycle() is looked up by name as a no-argument method
            // declared in this class, and scheduled to be invoked again
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Index 0 is getStackTrace and 1 is cycle, so 2 is its caller; getDeclaredMethod looks
            // only in the runtime class, so that caller must take no arguments and be declared
            // there, not inherited.
            String mn = stack[2].getMethodName();
            final Method method = this.getClass().getDeclaredMethod(mn);
            if (method != null) {
                this.schedule.callFunction(() -> {
                    try {
                        // Invoked later by the schedule, not now; errors thrown by the method are
                        // logged, not rethrown.
                        method.invoke(this);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                        Logger.getLogger(ProgrammableLogics.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }
        } catch (NoSuchMethodException | SecurityException ex) {
            Logger.getLogger(ProgrammableLogics.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void addIn(final ControlEndpoint e) {
        try {
            String id = e.getOwner().getId();
            String endpointName = e.getName();
            // first look for a field named <ownerId>_<endpointName>, then for one
            // named after the owner id alone
            Field field = null;
            // For owner conv1 and endpoint in, a public field conv1_in is preferred over one named
            // conv1; getFields also includes inherited public fields.
            String fieldName = id + "_" + endpointName;
            Field[] fields = this.getClass().getFields();
            field = Arrays.stream(fields).filter(f -> f.getName().equals(fieldName)).findFirst().orElse(null);
            if (field == null) {
                field = Arrays.stream(fields).filter(f -> f.getName().equals(id)).findFirst().orElse(null);
            }
            if (field != null) {
                // The field's type must be ControlEndpoint or one of its supertypes.
                if (field.getType().isAssignableFrom(ControlEndpoint.class)) {
                    field.set(this, e);
                } else {
                    this.module.log.severe("Field unassignable from ControlEndpoint");
                }
            } else {
                this.module.log.severe("Could not find a field called " + fieldName + " or " + id);
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            Logger.getLogger(ProgrammableLogics.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void wireVariables() {
        PLGlobalStates gv = PLGlobalStates.getInstance(this.model);
        Field[] fields = this.getClass().getFields();
        List<Field> states = Arrays.stream(fields)
                .filter(f -> PLGlobalState.class.isAssignableFrom(f.getType()))
                .collect(Collectors.toList());
        for (Field f : states) {
            try {
                String name = f.getName();
                // Each state type needs an accessible no-argument constructor; on failure the
                // error is logged and the field is left as it was.
                PLGlobalState gs = (PLGlobalState) f.getType().newInstance();
                // Only when addState hands back the very instance created here are its StateVar
                // fields created; any other returned state is assigned as is, so a shared state is
                // populated once.
                PLGlobalState actualGs = gv.addState(name, gs);
                f.set(this, actualGs);
                if (gs == actualGs) {
                    // create inner StateVars
                    Field[] stateFields = actualGs.getClass().getFields();
                    List<Field> stateVars = Arrays.stream(stateFields)
                            .filter(k -> StateVar.class.isAssignableFrom(k.getType()))
                            .collect(Collectors.toList());
                    for (Field fsv : stateVars) {
                        Type t = fsv.getGenericType();
                        if (t instanceof ParameterizedType) {
                            ParameterizedType pt = (ParameterizedType) t;
                            Type[] tArgs = pt.getActualTypeArguments();
                            if (tArgs.length > 0) {
                                try {
                                    Type valueType = tArgs[0];
                                    // The first type argument is loaded by name, so
                                    // StateVar<Integer> gets Integer with default 0; the defaults
                                    // are false, 0, 0d or "", and any other type gets null.
                                    Class valueClass = Class.forName(valueType.getTypeName());
                                    Object defValue = null;
                                    // isAssignableFrom tests the declared class as a supertype, so
                                    // StateVar<Object> matches the Boolean branch and starts at
                                    // false.
                                    if (valueClass.isAssignableFrom(Boolean.class)) {
                                        defValue = false;
                                    } else if (valueClass.isAssignableFrom(Integer.class)) {
                                        defValue = 0;
                                    } else if (valueClass.isAssignableFrom(Double.class)) {
                                        defValue = 0d;
                                    } else if (valueClass.isAssignableFrom(String.class)) {
                                        defValue = "";
                                    }
                                    fsv.set(actualGs, new StateVar<>(valueClass, defValue));
                                } catch (ClassNotFoundException | IllegalArgumentException | IllegalAccessException ex) {
                                    // A type argument that cannot be loaded by name is logged, and
                                    // that StateVar field stays unset.
                                    Logger.getLogger(ProgrammableLogics.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        }
                    }
                }
            } catch (InstantiationException ex) {
                Logger.getLogger(ProgrammableLogics.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(ProgrammableLogics.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
