/*
 * Layout that holds the stroke views. After its children are drawn, it paints the controller's
 * dirty rectangle over them in a translucent colour. setController must be called before the first
 * draw, because dispatchDraw reads the controller.
 */
package com.zensatro.msat.displaycontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class DrawingView extends RelativeLayout {

	
	private StrokeController controller;

	private final Paint highlightPaint = new Paint();

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// An ARGB colour with a low alpha, so strokes beneath the highlight stay visible.
		highlightPaint.setColor(0x550022dd);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the highlight rectangle lies on top of every stroke view.
		super.dispatchDraw(canvas);
		
		final RectF drawnRegion = controller.getDirtyRect();
		
		if (drawnRegion != null)
			canvas.drawRect(drawnRegion, highlightPaint);
	}
	
	public final void setController(StrokeController c) {
		this.controller = c;
	}
	
}
