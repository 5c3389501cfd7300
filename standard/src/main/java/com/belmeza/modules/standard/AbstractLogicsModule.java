package com.belmeza.modules.standard;

import com.belmeza.heron.v5.Module;
import com.belmeza.heron.v5.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract module to implement back-end PLC's programmable logic
 *
 * @param <T> subclass of InternalCustomLogics used with this module
 * @see InternalCustomLogics
 */
public class AbstractLogicsModule<T extends InternalCustomLogics> extends Module {

	/**
	 * Class name of the custom logics
	 */
	@Parameter
	public String logicClassName;

	protected T logics;
	protected List<PLUtils.TempPar> temporaryParams = new ArrayList<>();

	@Override
	protected void init() {
		try {
			logics = PLUtils.createLogics(logicClassName, model, this, schedule, temporaryParams);
			// A null result means no logics were configured; the module then does nothing further.
			if (logics == null) {
				return;
			}

			// Order matters: wiring first, then subclass configuration, diagnostics and onInit,
			// with onStart queued last on the schedule.
			logics.wire();
			this.customLogicsConfig(logics);
			logics.diagnostic();
			logics.onInit();
			schedule.startSerial();
			schedule.callFunction(logics::onStart);
			schedule.end();

		} catch (Exception ex) {
			log.severe("Internal logics init failed: " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Invoked by init method after the InternalCustomLogics is created and wired,
	 * to configure it further
	 *
	 * @param lg the created logics
	 */
	protected void customLogicsConfig(T lg) {
		// nothing here: may be overridden
	}

	@Override
	public void setParameter(String name, String svalue, Map<String, Object> vars)
			throws IllegalArgumentException, IllegalAccessException {
		boolean fieldSet = false;
		try {
			// Parameters that match a field are set on the module; all others are kept so they can
			// be handed to the logics at creation.
			super.setParameter(name, svalue, vars); // try to set automatically if present
			fieldSet = true;
		} catch (IllegalArgumentException | IllegalAccessException e) {
		}
		if (!fieldSet) {
			// Unknown parameters are buffered here and passed to PLUtils.createLogics in init.
			temporaryParams.add(new PLUtils.TempPar(svalue, name, vars));
		}
	}

}
