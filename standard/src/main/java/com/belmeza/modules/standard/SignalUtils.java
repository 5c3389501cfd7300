/*
 * Collects an object's public signal fields by reflection into name-to-signal maps; the input and
 * output helpers both delegate to one generic method.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractSignal;
import com.belmeza.heron.v5.InputSignal;
import com.belmeza.heron.v5.OutputSignal;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignalUtils {

    public static Map<String, InputSignal> findInputSignalFields(Object m) {
        return findSignalFields(InputSignal.class, m);
    }
    
    public static Map<String, OutputSignal> findOutputSignalFields(Object m) {
        return findSignalFields(OutputSignal.class, m);
    }
    
    /**
     * Uses getFields, so only public fields, inherited ones included, are seen; fields whose
     * declared type is clz or a subtype and whose value is non-null are kept under the field name.
     * A null object gives an empty map.
     */
    public static <T extends AbstractSignal> Map<String, T> findSignalFields(Class<T> clz, Object m) {
        Map<String, T> map = new HashMap<>();

        if(m != null) {
        try {
            Field[] fields = m.getClass().getFields();
            for (Field f : fields) {
                if(clz.isAssignableFrom(f.getType())) {
                    T inst = clz.cast(f.get(m));
                    if(inst != null) map.put(f.getName(), inst);
                }
            }
        } catch (SecurityException e) { 
        } catch (IllegalArgumentException | IllegalAccessException ex) {
            // Access errors are logged and the fields gathered so far are returned; a
            // SecurityException returns the partial map without logging.
            Logger.getLogger(SignalUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        }
        
        return map;
    }
}
