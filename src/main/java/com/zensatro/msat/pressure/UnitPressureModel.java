package com.zensatro.msat.pressure;

import com.zensatro.msat.common.VOPoint;

/**
 * Pressure model that always sets a unit pressure, independent of the speed.
 */
public final class UnitPressureModel implements PressureModel {

	@Override
	public void computePressure(final VOPoint point, final double distance) {
		point.pressure = 1;
	}

	@Override
	public void resetPressure(VOPoint startPoint) {
		startPoint.pressure = 1;

	}

}
