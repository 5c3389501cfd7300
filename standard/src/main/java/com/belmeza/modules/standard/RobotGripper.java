/*
 * Exposes a gripper through a control endpoint that serves two skills: IRobotTool, which reports
 * the configured tcp frame id, and IGripper, which moves the two jaw joints. The constructor
 * registers both skill factories on the endpoint. createSkill sends either interface to the
 * endpoint and returns null for any other class. Each gripper skill issues its commands on the
 * requesting module's schedule.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.Commands;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Parameter;

@LogicsModule
public class RobotGripper extends com.belmeza.heron.v5.Module implements ISkillFactory {

    @Parameter
    public String tcpFrameId;
    
	@Parameter
	public String rightJoint;
	
	@Parameter
	public String leftJoint;

	@Parameter
	public double zero;

	private final ControlEndpointImpl control = new ControlEndpointImpl("control", this);

	public RobotGripper() {
		control.putSkill(IRobotTool.class, this::create);
		control.putSkill(IGripper.class, this::createGrip);
	}

	public String getTcp() {
		return tcpFrameId;
	}
	@BehaviourProvider(allowsMultiOut = true)
	public ControlEndpoint getControl(AbstractModule m) {
		return control;
	}

	@Override protected void init() {}

	public IRobotTool create(AbstractModule requringModule) {
		return new ToolSkill();
	}
	
	public IGripper createGrip(AbstractModule requringModule) {
		return new GripperSkill(requringModule.getSchedule());
	}

	@Override
	public <T> T createSkill(Class<T> skillClass, AbstractModule m) {
		if(IGripper.class.isAssignableFrom(skillClass))
			return control.createSkill(skillClass, m);
		else if(IRobotTool.class.isAssignableFrom(skillClass))
			return control.createSkill(skillClass, m);
		else
			return null;
	}

	private class ToolSkill implements IRobotTool {
		@Override public String getTcp() {
			return tcpFrameId;
		}

	}


	private class GripperSkill implements IGripper {
		private Commands cmd;

		public GripperSkill(Commands cmd) {
			this.cmd=cmd;
		}

		@Override
		public void moveGripTo(double size, long duration) {
			// The target size is measured from the zero parameter and the difference is split
			// evenly between the two joints; for example, zero 0.1 and size 0.04 give a delta of
			// 0.06, so each joint is moved by 0.03.
			double delta = zero - size;
			// startParallel and end wrap the left and right moves in one block, with both given
			// the same duration.
			cmd.startParallel();
			cmd.moveJoint(leftJoint, delta*0.5, true, duration);
			cmd.moveJoint(rightJoint, delta*0.5, true, duration);
			cmd.end();
		}
	}
}
