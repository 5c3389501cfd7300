/*
 * Abstract base for tasks that a module runs repeatedly. Subclasses supply configure, init,
 * process and dispose. The base holds the owning module and its model, a command schedule, and an
 * id that prefixes every log message. shouldRun throttles execution by adding up elapsed time
 * against interval, and isEnabled reports false once interval is LEVEL_DISABLED. Public fields
 * marked @Parameter can be assigned by name through reflection.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.Commands;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Model;
import com.belmeza.heron.v5.Parameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class VCTask<M extends AbstractModule, C extends Commands> implements PropertyChangeListener {

    protected M                             module;
    protected C                             schedule;
    protected Model                         model;
    protected String                        id;
    /**
     * Gates only logDebug; the other log methods write whatever this flag is.
     */
    public boolean                          debug         = false;
    public boolean                          eventListener = false;
    /**
     * With 0, shouldRun returns true on every call. The value LEVEL_DISABLED (-1) makes isEnabled
     * report false.
     */
    protected long                       interval      = 0;

    public M getModule() {
        return module;
    }

    public void setModule(M newModule) {
        module = newModule;
        // The model is read once, at assignment. A null newModule throws NullPointerException
        // here.
        model = module.getModel();
    }

    public C getSchedule() {
        return schedule;
    }

    public void setSchedule(C schedule) {
        this.schedule = schedule;
    }

    public boolean isEventListener() {
        return eventListener;
    }

    public void setEventListener(boolean eventListener) {
        this.eventListener = eventListener;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return interval != LEVEL_DISABLED;
    }

    public void disable() {
        interval = LEVEL_DISABLED;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * Time added up since shouldRun last returned true, in the same unit as dt and interval.
     */
    private int elapsed;

    /**
     * With interval 100 and dt 40, calls return false at 40 and 80, then true at 120 and reset to
     * 0. The overshoot of 20 is dropped, not carried over.
     */
    boolean shouldRun(long dt) {
        elapsed += dt;
        if (elapsed < interval) {
            return false;
        }
        elapsed = 0;
        return true;
    }

    public void setParameter(String name, Object value) throws IllegalArgumentException {
        Field field;
        try {
            // getField finds only public fields, including inherited ones, and a field without
            // @Parameter is rejected. Each failure path logs SEVERE and throws
            // IllegalArgumentException with the task id in the message.
            field = getClass().getField(name);
            if (field.getAnnotation(Parameter.class) == null) {
                String message = String.format("%s: field %s is not a valid parameter, use @Parameter annotation", id, name);
                log.log(Level.SEVERE, message);
                throw new IllegalArgumentException(message);
            }
        } catch (NoSuchFieldException ex) {
            String message = String.format("%s: parameter %s does not exist", id, name);
            log.log(Level.SEVERE, message);
            throw new IllegalArgumentException(message);
        } catch (SecurityException ex) {
            String message = String.format("%s: access to parameter %s has been prevented by a security manager", id, name);
            log.log(Level.SEVERE, message);
            throw new IllegalArgumentException(message);
        }
        try {
            // Field.set unboxes wrapper values for primitive fields. A mismatched type, or null
            // for a primitive field, ends in the first catch.
            field.set(this, value);
        } catch (IllegalArgumentException ex) {
            String message = String.format("%s: type of value %s does not match type of parameter %s", id, String.valueOf(value), name);
            log.log(Level.SEVERE, message);
            throw new IllegalArgumentException(message);
        } catch (IllegalAccessException ex) {
            String message = String.format("%s: parameter %s is not accessible (private) or final", id, name);
            log.log(Level.SEVERE, message);
            throw new IllegalArgumentException(message);
        }
    }

    public void stop() {
    }

    /**
     * Listeners registered here receive events whose source is this task.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        pcs.removePropertyChangeListener(pcl);
    }

    protected abstract void configure();

    public abstract void init();

    public abstract void process(double dt);

    public abstract void dispose();

    public static final Logger log = Logger.getLogger(VCTask.class.getName());

    public static final int    LEVEL_DISABLED = -1;

    public void logInfo(String message, Object... data) {
        // Passes message as a java.util.logging pattern, so placeholders such as {0} are filled
        // from data.
        log.log(Level.INFO, id + " - " + message, data);
    }

    public void logDebug(String message, Object... data) {
        if (debug) {
            log.log(Level.INFO, id + " - " + message, data);
        }
    }

    public void logWarning(String message, Object... data) {
        log.log(Level.WARNING, id + " - " + message, data);
    }

    public void logError(String message, Object... data) {
        log.log(Level.SEVERE, id + " - " + message, data);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

    }
}
