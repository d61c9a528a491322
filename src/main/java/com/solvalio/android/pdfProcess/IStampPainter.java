package com.solvalio.android.pdfProcess;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * An interface that provides a drawing canvas for stamp components.
 * 
 */
public interface IStampPainter {
	/**
	 * Draw the component on this canvas.
	 * 
	 * @param boundingRect bounding rectangle where component is to be drawn.
	 * @param canvas object that provides an interface for drawing graphics elements.
	 */
	public void draw(Canvas canvas, RectF boundingRect);
	

	/**
	 * Draw the component on this canvas.
	 * 
	 * @param boundingRect bounding rectangle where component is to be drawn.
	 * @param canvas object that provides an interface for drawing graphics elements.
	 */
	public void draw(PDFCanvas canvas, RectF boundingRect);
}
