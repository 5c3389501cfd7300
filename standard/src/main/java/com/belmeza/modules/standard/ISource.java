/*
 * Source that creates something from a map of named arguments.
 */
package com.belmeza.modules.standard;

import java.util.Map;

public interface ISource {
    
    public void create(Map<String, Object> args);
    
}
