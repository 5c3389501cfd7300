/*
 * Wraps a robot tool as a module with one control endpoint that maps IRobotTool to create. Every
 * request yields a new ToolSkill whose getTcp forwards to the module's tcpFrameId parameter, so
 * the skill and the module's own getTcp always agree. init is empty.
 */
package com.belmeza.modules.standard;

import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;

@LogicsModule
public class RobotWeldingGun extends com.belmeza.heron.v5.Module {

    @Parameter
    public String tcpFrameId;
    
    private final ControlEndpointImpl control = new ControlEndpointImpl("control", this);

    public RobotWeldingGun() {
        control.putSkill(IRobotTool.class, this::create);
    }

    public String getTcp() {
        return tcpFrameId;
    }
    @BehaviourProvider(allowsMultiOut = true)
    public ControlEndpoint getControl(AbstractModule m) {
        return control;
    }

    @Override protected void init() {
    }

    public IRobotTool create(AbstractModule requringModule) {
        return new ToolSkill();
    }

    private class ToolSkill implements IRobotTool {
        /**
         * Looked up on each call, so a changed parameter is seen immediately.
         */
        @Override public String getTcp() {
            return tcpFrameId;
        }

    }
    
}
