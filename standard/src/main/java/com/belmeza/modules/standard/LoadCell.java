/*
 * Declares the LoadCell class, which has no fields or methods.
 */
package com.belmeza.modules.standard;

public class LoadCell {
    
}
