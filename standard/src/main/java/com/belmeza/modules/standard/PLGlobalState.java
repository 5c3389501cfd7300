package com.belmeza.modules.standard;

/**
 * Interface to be implemented by custom Programmable logics state classes
 *
 */
public interface PLGlobalState {

}
