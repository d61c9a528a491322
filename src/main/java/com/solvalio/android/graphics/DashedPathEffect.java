package com.solvalio.android.graphics;

import android.graphics.DashPathEffect;

/** A dash effect that keeps its dash array and phase, so a border can be written back to PDF. */
public class DashedPathEffect extends DashPathEffect {
	private final float[] intervals;
	private final float phase;

	public DashedPathEffect(float[] intervals, float phase) {
		super(intervals, phase);
		this.intervals = intervals.clone();
		this.phase = phase;
	}

	public float[] getIntervals() {
		return intervals.clone();
	}

	public int getPhase() {
		return (int) phase;
	}
}
