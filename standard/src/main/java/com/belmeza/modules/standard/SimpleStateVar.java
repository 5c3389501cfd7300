/*
 * State variable holding any Object, with readers that convert the value to primitives and fall
 * back to zero or false when it is null or of another type.
 */
package com.belmeza.modules.standard;

public class SimpleStateVar extends StateVar<Object> {

    public SimpleStateVar() {
        super(Object.class);
    }
    
    public SimpleStateVar(Object value) {
        super(Object.class,value);
    }
    
    /**
     * Returns what read gives, then sets value to null so the next read sees null.
     */
    public <R> R readAndForget() {
        R v = read();
        value = null;
        return v;
    }
    
    /**
     * Numbers are truncated by intValue, e.g. 3.7 gives 3; null and non-numbers give 0.
     */
    public int readInt() {
        if(value == null) return 0;
        else if(Number.class.isInstance(value)) {
            return Number.class.cast(value).intValue();
        }
        
        return 0;
    }
    
    /**
     * Any Number converts through floatValue; null and non-numbers give 0.
     */
    public float readFloat() {
        if(value == null) return 0;
        else if(Number.class.isInstance(value)) {
            return Number.class.cast(value).floatValue();
        }
        
        return 0;
    }
    
    public double readDouble() {
        if(value == null) return 0;
        else if(Number.class.isInstance(value)) {
            return Number.class.cast(value).doubleValue();
        }
        
        return 0;
    }
    
    /**
     * Only a Boolean value can yield true; null or any other type gives false.
     */
    public boolean readBoolean() {
        if(value == null) return false;
        else if(Boolean.class.isInstance(value)) {
            return Boolean.class.cast(value).booleanValue();
        }
        
        return false;
    }
}
