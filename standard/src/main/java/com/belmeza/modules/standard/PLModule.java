package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.LogicsModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Programmable logics module, will run a piece of Java code instantiating an
 * InternalCustomLogics class implementation.
 *
 *
 */
@LogicsModule
public class PLModule extends AbstractLogicsModule<ProgrammableLogics> {

    protected List<ControlEndpoint> inputEndpoints;

    /**
     * Create a new ProgrammableLogics module instance.
     */
    public PLModule() {
        inputEndpoints = new ArrayList<>();
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    protected void customLogicsConfig(ProgrammableLogics lg) {
        // add the incoming endpoints
        inputEndpoints.forEach(logics::addIn);

        lg.wireVariables();
    }

    @Behaviour(allowsMultiIn = true)
    public void addIn(AbstractModule module, ControlEndpoint port) {
        // Endpoints are only collected here; they reach the logics during customLogicsConfig.
        inputEndpoints.add(port);
    }

    public ProgrammableLogics getLogics() {
        return logics;
    }

}
