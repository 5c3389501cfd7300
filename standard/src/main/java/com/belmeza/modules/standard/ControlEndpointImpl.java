/*
 * Maps interface classes to behaviour objects or skill providers for one owning module. Both kinds
 * of entry share one map, so registering a class again replaces what was there before.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;

import java.util.HashMap;
import java.util.Map;

public class ControlEndpointImpl implements ControlEndpoint {

    private final String name;
    protected AbstractModule module;
    private Map<Class, Object> map = new HashMap<>();

    public ControlEndpointImpl(String name, AbstractModule module) {
        this.name = name;
        this.module = module;
    }

    @Override
    public AbstractModule getOwner() {
        return module;
    }

    @Override
    public String getName() {
        return name;
    }

    public <T> void put(Class<T> clz, Object inst) {
        if (inst != null) {
            map.put(clz, inst);
        } else {
            // Null entries are rejected so that a lookup can only return null for a class that was
            // never registered.
            throw new IllegalArgumentException();
        }
    }
    public <T> void putSkill(Class<T> clz, ISkillProvider<T> inst) {
        if (inst != null) {
            map.put(clz, inst);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public <T> T lookupBehaviour(Class<T> clz) {
        Object obj = map.get(clz);
        // An unregistered class gives null, because casting null returns null.
        return clz.cast(obj);
    }

    @Override
    public <T> T createSkill(Class<T> skill, AbstractModule m) {
        // The entry must have come from putSkill: a class that was never registered gives a
        // NullPointerException, and one registered with put fails this cast unless the object is
        // itself an ISkillProvider.
        ISkillProvider sp = (ISkillProvider) map.get(skill);
        return skill.cast(sp.create(m));
    }

}
