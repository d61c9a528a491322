package com.zensatro.msat.pressure;

import com.zensatro.msat.common.VOPoint;

/**
 * No pressure is put in the point objects
 */
public final class NullPressureModel implements PressureModel {

	@Override
	public final void computePressure(final VOPoint point, final double distance) {
		// no operation
	}

	@Override
	public final void resetPressure(VOPoint startPoint) {
		// no operation
	}

}
