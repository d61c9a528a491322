package com.solvalio.android.geom;

import android.graphics.PointF;

/** Plane geometry helpers. */
public final class GeomUtil {
	private GeomUtil() {
	}

	/** The distance between (x1, y1) and (x2, y2). */
	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	public static float distance(PointF a, PointF b) {
		return distance(a.x, a.y, b.x, b.y);
	}
}
