/*
 * Lets other modules find a module's behaviours and create its skills, looking both up by
 * interface class.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;

public interface ControlEndpoint {
    public AbstractModule getOwner();

    public String getName();

    public <T> T lookupBehaviour(Class<T> clz);
    
    public <T> T createSkill(Class<T> skill, AbstractModule m);
}
