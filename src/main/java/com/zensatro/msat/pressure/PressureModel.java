package com.zensatro.msat.pressure;

import com.zensatro.msat.common.VOPoint;

public interface PressureModel {

	/**
	 * Computes the pressure of a point.
	 * 
	 * @param point
	 *            The target point.
	 * @param distance
	 *            The value the pressure is derived from.
	 */
	public void computePressure(VOPoint point, double distance);

	/**
	 * Resets the pressure of the given point.
	 * 
	 * @param startPoint
	 *            The starting point.
	 */
	public void resetPressure(VOPoint startPoint);

}
