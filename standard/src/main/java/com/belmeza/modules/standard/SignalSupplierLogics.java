/*
 * Custom logics for signal suppliers; its check hook does nothing, so it adds no behaviour.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.Commands;
import com.belmeza.heron.v5.AbstractModule;

public class SignalSupplierLogics<M extends AbstractModule, C extends Commands> extends InternalCustomLogics<M, C> {

    
    public void check() {
    }

}
