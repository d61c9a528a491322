/*
 * Pairs one stroke with the StrokeView that paints it, using a filled, antialiased paint in the
 * stroke's colour and width. The weight the controller orders by comes from the stroke, and
 * compareTo reports every pair as equal.
 */
package com.zensatro.msat.displaycontroller;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.zensatro.msat.common.VOStroke;
import com.zensatro.msat.common.Weighted;

public final class StrokeItem implements Weighted {
	
	private final VOStroke stroke;
	
	private final StrokeView view;
	
	private boolean dirty;
	
	
	public StrokeItem(Context context, VOStroke s, Path path, StrokeController controller) {
		stroke = s;
		
		Paint paint = new Paint();
		paint.setColor(s.getColor());
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(s.getWidth());
		
		// The view receives the path object as given, and later setPath calls copy into it.
		view = new StrokeView(context, paint, path, this, controller);
	}
	
	@Override
	public int compareTo(Weighted another) {
		return 0;
	}
	
	public VOStroke getStroke() {
		return this.stroke;
	}
	
	public void setPath(Path path) {
		view.setPath(path);
	}
	
	/**
	 * 
	 * Returns the weight of the stroke
	 */
	@Override
	public float getWeight() {
		return stroke.getWeight();
	}
	
	/**
	 * Retrieve the view
	 * 
	 * @return Returns the view 
	 */
	public View getView() {
		return view;
	}
	
	
	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * Called by StrokeView on each draw while the controller is erasing.
	 */
	public void finishStroke() {
		stroke.finish();
	}
}
