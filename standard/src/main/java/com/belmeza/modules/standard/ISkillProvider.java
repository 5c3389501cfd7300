/*
 * Creates a skill of type T for a given module.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;

public interface ISkillProvider<T>  {

    public T create(AbstractModule module);

}
