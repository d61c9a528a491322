/*
 * Outlines one search hit on a page as a closed path and draws it, always as a thin outline plus a
 * fill when selected. Both paints are static and shared by all highlights.
 */
package com.solvalio.viewer.tile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.viewer.gesture.DocumentController;

public class SearchHighlight {
	private static Paint fillPaint = new Paint();
	private static Paint strokePaint;

	static {
		// MULTIPLY tints what lies under the fill rather than covering it, so the hit's text stays
		// readable.
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		fillPaint.setColor(Color.rgb(153, 204, 255));
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint = new Paint();
		strokePaint.setColor(Color.rgb(51, 102, 255));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1);
	}
	
	private boolean selected = false;
	private Path path;
	private int pageIndex;
	
	public SearchHighlight (TextPosition result, DocumentController dc, int pageIndex) {
		// the hit's quadrilateral (lower left, lower right, upper left, upper right; points of the page as shown)
		PointF[] q = result.getQuadrilateral();
		path = new Path();
		path.moveTo(q[0].x, q[0].y);
		path.lineTo(q[1].x, q[1].y);
		// Corners are joined 0, 1, 3, 2, going lower right to upper right, so the path runs round
		// the edge instead of crossing itself.
		path.lineTo(q[3].x, q[3].y);
		path.lineTo(q[2].x, q[2].y);
		path.close();
		this.pageIndex = pageIndex;
	}
	
	public Path getPath () {
		return path;
	}
	
	public void draw (Canvas c) {
		if (selected)
			c.drawPath(path, fillPaint);
		
		c.drawPath(path, strokePaint);
	}

	public void setSelected (boolean selected) {
		this.selected = selected;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
