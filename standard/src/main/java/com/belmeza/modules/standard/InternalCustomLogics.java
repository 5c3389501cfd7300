/*
 * Base for user logic attached to a module: it holds the owning module, its command schedule, the
 * driver taken from that schedule, and the model. wire fills each public field of a subclass with
 * the model module of the same name, and diagnostic reports public control-endpoint fields left
 * null. Skills come either from a control endpoint or from a named module acting as a skill
 * factory. The setters must run first, since these helpers read model and module.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.Commands;
import com.belmeza.commands.CommandsDriver;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Model;

import java.lang.reflect.Field;
import java.util.logging.Level;

public abstract class InternalCustomLogics<M extends AbstractModule, C extends Commands> {
    
    protected M module;
    protected C schedule;
    protected Model model;
    protected CommandsDriver driver;
    
    /**
     * @return the module
     */
    public M getModule() {
        return module;
    }

    /**
     * @param module the module to set
     */
    public void setModule(M module) {
        this.module = module;
    }

    /**
     * @return the schedule
     */
    public C getSchedule() {
        return schedule;
    }

    /**
     * @param schedule the schedule to set
     */
    public void setSchedule(C schedule) {
        this.schedule = schedule;
        // driver is taken from the schedule here, so it stays null until a schedule is set, and
        // passing a null schedule throws.
        this.driver = schedule.getDriver();
    }

    /**
     * @return the model
     */
    public Model getModel() {
        return model;
    }

    /**
     * @param model the model to set
     */
    public void setModel(Model model) {
        this.model = model;
    }   
    
    protected void wire() {
        // getFields lists only public fields, inherited ones included, so the protected fields of
        // this class are never wired or checked.
        Field[] fields = this.getClass().getFields();
        for (Field f : fields) {
            AbstractModule m = model.getModule(f.getName());
            if (m != null) {
                // A found module whose class does not fit the field type is skipped with no log,
                // leaving the field as it was.
                if (f.getType().isAssignableFrom(m.getClass())) {
                    try {
                        f.set(this, m);
                    } catch (IllegalArgumentException|IllegalAccessException ex) {
                        module.log.log(Level.SEVERE, "Invalid " + f.getName(), ex);
                    }
                }
            } else {
                module.log.log(Level.SEVERE, "Could not find module " + f.getName());
            }
        }
    }
    
    /**
     * Empty hooks left for subclasses to override.
     */
    public void onInit() {
        
    }
    
    public void onStart() {
        
    }
    
    public void diagnostic() {
        Field[] fields = this.getClass().getFields();
        for (Field f : fields) {
            
            if (ControlEndpoint.class.isAssignableFrom(f.getType())) {
                try {
                    Object value = f.get(this);
                    if (value == null) {
                        module.log.log(Level.SEVERE, "Possible error in logics class {0} of module {1}:\n\t" +
                                "Control endpoint reference {2} is null:\n\t" +
                                "check that module {3} exists and it is connected to {4}", 
                                new Object[]{getClass().getName(), module.getId(), f.getName(), f.getName(), module.getId()});
                    }
                } catch (IllegalArgumentException|IllegalAccessException e) {
                }
            }
            
        }
    }
    
    public <A> A useEndpointSkill(Class<A> skillsClass, ControlEndpoint e) {
        return e.createSkill(skillsClass, module);
    }
    
    public <T> T useSkill(Class<T> skillClass, String moduleName) {
        AbstractModule m = model.getModule(moduleName);
        // Returns null when the module is missing, is not a skill factory, or gives no skill, so
        // callers must check the result.
        if ( (m != null) && (m instanceof ISkillFactory)) {
            T skill = ((ISkillFactory)m).createSkill(skillClass, module);
            if (skill == null) {
                module.log.log(Level.SEVERE, "Module {0} does not provide skill {1}", new Object[]{moduleName, skillClass.getSimpleName()});
            }
            return skill;
        }
        module.log.log(Level.SEVERE, "Could not find a module called {0} or the module does not provide skills", new Object[]{moduleName} );
        return null;
    }
    
}
