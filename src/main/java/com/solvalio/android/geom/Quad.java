package com.solvalio.android.geom;

import android.graphics.PointF;

/**
 * A text run's baseline from its origin (the lower left corner of its first glyph) to its end
 * (the lower right corner of its last glyph).
 */
public class Quad {
	private final PointF origin;
	private final PointF end;

	public Quad(PointF origin, PointF end) {
		this.origin = origin;
		this.end = end;
	}

	public PointF getOrigin() {
		return origin;
	}

	public PointF getEnd() {
		return end;
	}

	public PointF getLowerLeft() {
		return origin;
	}

	public PointF getLowerRight() {
		return end;
	}
}
