/*
 * Builds an instance of a requested skill class for the using module.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;

public interface ISkillFactory {

    public <T> T createSkill(Class<T> skillClass, AbstractModule user);
    
}
