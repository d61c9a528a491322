/*
 * Derives a point's pressure from the distance argument and the point's stored step length.
 */
package com.zensatro.msat.pressure;

import com.zensatro.msat.common.VOPoint;

public final class SpeedPressureModel implements PressureModel {

	private static final float MIN_VALUE = (float) 0.2;

	public SpeedPressureModel() {
		super();
	}

	@Override
	public final void computePressure(final VOPoint point, final double distance) {
		final double sm = .1;
		final double c1 = .2;
		final double ex = .4;
		final double distScale = .1;
		// Example: distance 5 gives v = 0.2 + 0.5^0.4 ≈ 0.96, and point.distance 25 gives np =
		// 0.5, so pressure ≈ 0.48. np is floored at 0.1 once point.distance reaches 81.
		final double v = (distance < 10) ? c1 + Math.pow(distance * sm, ex) : 1;
		final double np = 1 - Math.sqrt(point.distance) * distScale;
		point.pressure = (float) (v * Math.max(0.1, np));
	}

	@Override
	public void resetPressure(VOPoint startPoint) {
		startPoint.pressure = MIN_VALUE;
	}

}
