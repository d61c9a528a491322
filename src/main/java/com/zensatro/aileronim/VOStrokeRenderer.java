/*
 * Draws one saved stroke onto a canvas fixed at construction. Each draw call rebuilds the outline
 * with a fresh BezierStroker using speed-based pressure and the stroke's width, then fills it with
 * an anti-aliased paint in the stroke's color. This matches the stroker setup AileronIM uses while
 * capturing ink.
 */
package com.zensatro.aileronim;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.zensatro.msat.common.VOStroke;
import com.zensatro.msat.pressure.SpeedPressureModel;
import com.zensatro.msat.stroke2.BezierStroker;

/**
 * This class allows to render a single {@link com.zensatro.msat.common.VOStroke} on a given {@link android.graphics.Canvas}.
 */
final public class VOStrokeRenderer {

	final private Canvas canvas;

	public VOStrokeRenderer(Canvas canvas) {
		// A null canvas is refused here, so draw never has to check it.
		if (canvas == null) {
			throw new NullPointerException();
		}

		this.canvas = canvas;
	}

	public void draw(VOStroke stroke) {
		// A new stroker per call means no width or pressure state carries over from one stroke to
		// the next.
		final BezierStroker strokeBuilder = new BezierStroker();
		strokeBuilder.setPressureModel(new SpeedPressureModel());
		strokeBuilder.setWidth(stroke.getWidth());
		final Path path = strokeBuilder.buildPath(stroke.getPoints());

		final Paint paint = new Paint();

		paint.setColor(stroke.getColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(stroke.getWidth());

		canvas.drawPath(path, paint);
	}
}
