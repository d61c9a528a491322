/*
 * Child view that fills one stroke's path. In erasing mode it clips out the controller's current
 * ink path so the covered part is hidden, and it asks the item to finish its stroke on each such
 * draw. Otherwise it draws the path, and for a dirty item it draws the path again in opaque yellow
 * on top.
 */
package com.zensatro.msat.displaycontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.view.View;

public final class StrokeView extends View {
	
	private final Paint paint;

	private final Path path;
	
	private final StrokeItem item;
	
	private final StrokeController controller;
	
	
	public StrokeView(Context context, Paint paint, Path path, StrokeItem item, StrokeController controller) {
		super(context);
		
		this.paint = paint;
		this.path = path;
		this.item = item;
		this.controller = controller;
	}
	
	public void setPath(Path input) {
		// Copies the contours of input into the view's own path, so the caller may reuse input
		// afterwards. invalidate schedules the redraw.
		path.set(input);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint highlightPaint = new Paint();
		
		if (controller.isErasing()) {
			canvas.save();
			// DIFFERENCE keeps only the area outside the ink path. save and restore confine this
			// clip to the one drawPath call.
			canvas.clipPath(controller.getInkPath(), Region.Op.DIFFERENCE);
			
			canvas.drawPath(path, paint);
			item.finishStroke();
			
			canvas.restore();
		}
		else {
			if (item.isDirty()) {
				highlightPaint.setColor(0xffffff00);
				
				float strokeWidth = paint.getStrokeWidth();
				
				highlightPaint.setAntiAlias(true);
				highlightPaint.setStrokeWidth(strokeWidth);
				highlightPaint.setStyle(Paint.Style.FILL);
				
				canvas.drawPath(path, paint);
				canvas.drawPath(path, highlightPaint);
			}
			else
				canvas.drawPath(path, paint);
		}
	}
	
}
