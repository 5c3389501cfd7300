/*
 * Sets up a WRayPicker with the fixed gap tolerance GAP and, optionally, the acceptNegative
 * setting, then aims its ray tester from a point along a direction given as x, y and z components.
 */
package com.belmeza.modules.standard;

import com.belmeza.matrix.W3Vector;
import com.belmeza.viewer.picking.WRayPicker;

public class RaySensorUtil extends WRayPicker {
	
	private static final float GAP = 0.00012207031f;
	
	public RaySensorUtil() {
		gapUtils.init(GAP);
	}

	public RaySensorUtil(boolean acceptNegative) {
		
		gapUtils.init(GAP);
		setAcceptNegative(acceptNegative);
	}

	public void initRaySensorUtil(W3Vector point, double xn, double yn, double zn) {
		// Double.MAX_VALUE as maxDist leaves the ray effectively unbounded when no range is given.
		initRaySensorUtil(point, xn, yn, zn, Double.MAX_VALUE);
	}
	
	public void initRaySensorUtil(W3Vector point, double xn, double yn, double zn, double maxDist) {
		rayTester.init(point, xn, yn, zn, maxDist);
	}
}
