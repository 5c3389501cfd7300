/*
 * Drives a serial-kinematics robot that may carry a tool and may be run by a ProgrammableLogics
 * class loaded by name. The control endpoint hands out RoboCommandsSkill objects, each queuing
 * motions on the requiring module's schedule. Moves without an explicit frame target the tool's
 * TCP when a tool endpoint is connected, and the robot's own TCP otherwise. pick and release
 * attach and detach objects on the TCP frame's container, and the picked object is shared by every
 * skill instance. Tool and input endpoints must be connected before init, which reads them once.
 */
package com.belmeza.modules.standard;

import com.belmeza.commands.Transform;
import com.belmeza.core.AWJointVariable;
import com.belmeza.core.AWRS;
import com.belmeza.core.WFrame;
import com.belmeza.core.joints.WJointVariableType;
import com.belmeza.heron.v5.AbstractModule;
import com.belmeza.heron.v5.AbstractSerialIKModule;
import com.belmeza.heron.v5.Behaviour;
import com.belmeza.heron.v5.BehaviourProvider;
import com.belmeza.heron.v5.HeronKinematicsCommands;
import com.belmeza.heron.v5.LogicsModule;
import com.belmeza.heron.v5.Module;
import com.belmeza.heron.v5.Parameter;
import com.belmeza.kinematics.MotionData;
import com.belmeza.units.IWConvertible;
import com.belmeza.units.WAngleUnit;
import com.belmeza.units.WLengthUnit;
import com.belmeza.units.WTimeUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Robot with an optional tool, optionally driven by a ProgrammableLogics class
 */
@LogicsModule
public abstract class ARobotWithTool extends AbstractSerialIKModule implements ISkillFactory {

	/**
	 * Name of the model being controlled
	 */
	@Parameter
	public String modelName;

	/**
	 * Script name
	 */
	@Parameter
	public String script;

	/**
	 * Class name of the custom generic logics
	 */
	@Parameter
	public String logicClassName;

	/**
	 * Whether to show all ghosts
	 */
	@Parameter(defaultValue = "false")
	public boolean showAllGhosts=false;

	/**
	 * Control endpoints from connected modules, each handed to the logics after the robot's own
	 * control endpoint.
	 */
	private final List<ControlEndpoint> inputEndpoints = new ArrayList<>();
	private ControlEndpoint tool;
	/**
	 * Stays null when no tool is connected, and then every move without an explicit frame sends
	 * the plain target.
	 */
	private IRobotTool toolCmd;

	private final ControlEndpointImpl control = new ControlEndpointImpl("control", this);

	private ProgrammableLogics logics;
	private AWRS tcpLink;
	/**
	 * Object attached by the last pick and cleared by release; this one field serves all skill
	 * instances.
	 */
	private AWRS picked;

	public ARobotWithTool() {
		// Registers create as the factory for IRobotCommands on the control endpoint, so each
		// module asking that endpoint for the skill gets a fresh RoboCommandsSkill.
		control.putSkill(IRobotCommands.class, this::create);
	}

	@BehaviourProvider(allowsMultiOut = true)
	public ControlEndpoint getControl(AbstractModule m) {
		return control;
	}

	@Behaviour(allowsMultiIn = true)
	public void addIn(Module m, ControlEndpoint port) {
		inputEndpoints.add(port);
	}

	@Behaviour(allowsMultiIn = false)
	public void addTool(Module m, ControlEndpoint port) {
		// Only one tool is accepted; a later call replaces the earlier endpoint.
		this.tool = port;
	}

	@Override
	protected void init() {
		// The subclass's IK setup runs before the base init.
		initSerialIK();
		super.init();
		if (logicClassName != null && !logicClassName.isEmpty()) {
			try {
				// If the class does not extend ProgrammableLogics it is skipped with no message;
				// load or construction failures are logged and init goes on.
				Class clz = Class.forName(logicClassName);
				if (ProgrammableLogics.class.isAssignableFrom(clz)) {
					logics = (ProgrammableLogics) clz.newInstance();
					logics.setModel(model);
					logics.setModule(this);
					logics.setSchedule(schedule);
					logics.setMachine(machine);
					log.info("Generic logics configured");
					logics.addIn(control);
					inputEndpoints.forEach(logics::addIn);
					try {
						// wireVariables, diagnostic and onInit run at once during init, while
						// onStart is only queued on the schedule; an exception from any of them is
						// logged and the rest of init still runs.
						logics.wireVariables();
						logics.diagnostic();
						logics.onInit();
						schedule.startSerial();
						schedule.callFunction(logics::onStart);
						schedule.end();
					} catch (Exception ex) {
						log.log(Level.SEVERE, "Module {0} programmable logics generated an error during onInit execution, check diagnostice messages above", ex);
					}

				}
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
				Logger.getLogger(ARobotWithTool.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		// tcpLink is the container of the TCP frame and becomes the parent when pick attaches an
		// object.
		tcpLink = schedule.getDriver().getFrame(tcpFrameId).getContainer();
		if (tool != null) {
			// toolCmd is set last and read on each move call, so a skill created earlier still
			// sees the tool once init finishes.
			this.toolCmd = tool.createSkill(IRobotTool.class, this);
		}
	}

	protected abstract void initSerialIK();

	public IRobotCommands create(AbstractModule requiringModule) {
		// Commands are built on the requiring module's schedule, so motions queue in that caller's
		// sequence rather than this robot's.
		HeronKinematicsCommands hkc = new HeronKinematicsCommands(requiringModule.getSchedule());
		return new RoboCommandsSkill(hkc);
	}

	protected class RoboCommandsSkill implements IRobotCommands {

		private HeronKinematicsCommands cmd;

		public RoboCommandsSkill(HeronKinematicsCommands cmd) {
			this.cmd = cmd;
		}

		@Override
		public void move(Transform target) {
			if(toolCmd!=null) {
				// With a tool, the target is wrapped so it applies to the tool's TCP instead of
				// the robot's own.
				cmd.moveToLocation(machine, new ExternalTcpTransform(machine, toolCmd.getTcp(), target),true);
			} else {
				cmd.moveToLocation(machine, target,true);
			}
		}

		@Override
		public void move(Transform target, WFrame externalTcp) {
			// The external TCP id has the form containerId.frameId, e.g. frame F in container C
			// gives "C.F".
			String externalTcpId = getFrameId(externalTcp);
			cmd.moveToLocation(machine, new ExternalTcpTransform(machine, externalTcpId, target),true);
		}

		@Override
		public void move(Transform target, long duration) {
			if(toolCmd!=null) {
				cmd.moveToLocation(machine, new ExternalTcpTransform(machine, toolCmd.getTcp(), target),true, duration);
			} else {
				cmd.moveToLocation(machine, target,true, duration);
			}
		}

		@Override
		public void move(Transform target, WFrame externalTcp, long duration) {
			String externalTcpId = getFrameId(externalTcp);
			cmd.moveToLocation(machine, new ExternalTcpTransform(machine, externalTcpId, target),true, duration);
		}

		@Override
		public void moveLinear(Transform target, double speed) {
			if(toolCmd!=null) {
				// jerkTime is scaled by 0.001 on every linear move, e.g. 50 becomes 0.05, while
				// acceleration and rotation values come from the module's own settings.
				cmd.moveToLocationLinearSpeed(machine, new ExternalTcpTransform(machine, toolCmd.getTcp(), target), speed, translationAcceleration, rotationSpeed, rotationAcceleration, jerkTime*0.001);			
			} else {
				cmd.moveToLocationLinearSpeed(machine, target, speed, translationAcceleration, rotationSpeed, rotationAcceleration, jerkTime*0.001);			
			}
		}

		@Override
		public void pick(AWRS object) {
			cmd.attach(object, tcpLink);
			// Only the latest object is remembered; picking again without release overwrites it,
			// and release then detaches only that one.
			picked = object;
		}

		@Override
		public void release() {
			// release with nothing picked does nothing.
			if (picked != null) {
				cmd.detach(picked);
				picked = null;
			}
		}

		private String getFrameId(WFrame externalTcp) {
			return externalTcp.getContainer().getId() + "." + externalTcp.getId();
		}

		@Override
		public void move(Transform target, boolean synch, MotionData motionData) {
			if(toolCmd!=null) {
				cmd.moveToLocation(machine, new ExternalTcpTransform(machine, toolCmd.getTcp(), target),synch, motionData);
			} else {
				cmd.moveToLocation(machine, target,synch, motionData);
			}
		}

		@Override
		public void move(Transform target, WFrame externalTcp, boolean synch, MotionData motionData) {
			String externalTcpId = getFrameId(externalTcp);
			cmd.moveToLocation(machine, new ExternalTcpTransform(machine, externalTcpId, target),synch, motionData);
		}

		@Override
		public void move(Transform target, double speed) {
			if(toolCmd!=null) {
				cmd.moveToLocationSpeed(machine, new ExternalTcpTransform(machine, toolCmd.getTcp(), target), speed, 10);
			} else {
				cmd.moveToLocationSpeed(machine, target, speed, 10);
			}
		}

		@Override
		public void move(Transform target, WFrame externalTcp, double speed) {
			String externalTcpId = getFrameId(externalTcp);
			cmd.moveToLocationSpeed(machine, new ExternalTcpTransform(machine, externalTcpId, target),speed, 10);
		}

		@Override
		public void moveLinear(Transform target) {
			if(toolCmd!=null) {
				// Uses the module's own translationSpeed along with its other motion settings.
				cmd.moveToLocationLinearSpeed(machine, new ExternalTcpTransform(machine, toolCmd.getTcp(), target), translationSpeed, translationAcceleration, rotationSpeed, rotationAcceleration, jerkTime*0.001);			
			} else {
				cmd.moveToLocationLinearSpeed(machine, target, translationSpeed, translationAcceleration, rotationSpeed, rotationAcceleration, jerkTime*0.001);			
			}
		}

		@Override
		public void moveLinear(Transform target, double speed, double acc, double rotSpeed, double rotAcc, double jerkTime) {
			if(toolCmd!=null) {
				cmd.moveToLocationLinearSpeed(machine, new ExternalTcpTransform(machine, toolCmd.getTcp(), target), speed, acc, rotSpeed, rotAcc, jerkTime*0.001);
			} else {
				cmd.moveToLocationLinearSpeed(machine, target, speed, acc, rotSpeed, rotAcc, jerkTime*0.001);
			}
		}

		@Override
		public void moveLinear(Transform target, WFrame externalTcp) {
			String externalTcpId = getFrameId(externalTcp);
			cmd.moveToLocationLinearSpeed(machine, new ExternalTcpTransform(machine, externalTcpId, target),
					translationSpeed, translationAcceleration, rotationSpeed, rotationAcceleration, jerkTime * 0.001);
		}

		@Override
		public void moveLinear(Transform target, WFrame externalTcp, double speed) {
			String externalTcpId = getFrameId(externalTcp);
			cmd.moveToLocationLinearSpeed(machine, new ExternalTcpTransform(machine, externalTcpId, target), speed,
					translationAcceleration, rotationSpeed, rotationAcceleration, jerkTime * 0.001);
		}

		@Override
		public void moveLinear(Transform target, WFrame externalTcp, double speed, double acc,
				double rotSpeed, double rotAcc, double jerkTime) {
			String externalTcpId = getFrameId(externalTcp);
			cmd.moveToLocationLinearSpeed(machine, new ExternalTcpTransform(machine, externalTcpId, target), speed,
					acc, rotSpeed, rotAcc, jerkTime * 0.001);
		}

		@Override
		public void moveDirect(int jointNumber, double value, double speed, double acc, IWConvertible units,
				WTimeUnit timeUnit) {
			// jointNumber is 1-based: 1 selects axisIds[0], while 0 or a value above the axis
			// count throws ArrayIndexOutOfBoundsException.
			cmd.moveJointSmooth(axisIds[jointNumber-1], value, true, speed,
					acc, units, timeUnit);
		}

		@Override
		public void home() {
			// All joints move together in one parallel block, each to its home value at its own
			// speed and acceleration limits, in radians for rotational joints and millimetres
			// otherwise, with seconds as time unit.
			cmd.startParallel();
			for (int i = 0; i < axisIds.length; i++) {
				String axisId = axisIds[i];
				AWJointVariable jv = cmd.getDriver().getJoint(axisId);
				IWConvertible o = jv.getType() == WJointVariableType.ROTATIONAL ? WAngleUnit.rad : WLengthUnit.mm;
				cmd.moveJointSmooth(jv, jv.home, true, jv.speedLimit, jv.accelerationLimit, o, WTimeUnit.s);
			}
			cmd.end();
		}

		@Override
		public void showTcp() {
			// Without a viewer nothing is queued; otherwise the frame is shown when the schedule
			// reaches this point among the queued motions.
			if (cmd.getDriver().getViewer() != null) {
				cmd.callFunction(() -> cmd.getDriver().showFrame(tcpFrameId));
			}
		}

		@Override
		public void hideTcp() {
			if (cmd.getDriver().getViewer() != null) {
				cmd.callFunction(() -> cmd.getDriver().hideFrame(tcpFrameId));
			}
		}

	}

	@Override
	public <T> T createSkill(Class<T> skillClass, AbstractModule m) {
		// Only IRobotCommands requests get a skill, built the same way as through the control
		// endpoint; every other class yields null.
		if (IRobotCommands.class.isAssignableFrom(skillClass)) {
			return skillClass.cast(create(m));
		} else {
			return null;
		}
	}

}
