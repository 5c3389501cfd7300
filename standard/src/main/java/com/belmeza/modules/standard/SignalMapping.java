/*
 * Pairs a signal label with its property type in two private fields.
 */
package com.belmeza.modules.standard;

import com.belmeza.utils.PropertyType;

public class SignalMapping {
    
    private String label;
    private PropertyType singlaType;
    
    
}
