/*
 * Keeps the on-screen stroke views in step with stroke add and remove events. For each added
 * stroke, its points are scaled from the background image's intrinsic pixel size to the background
 * view's size and offset, turned into a Bezier path, wrapped in a StrokeItem and inserted into the
 * drawing view in weight order. A removed stroke is found by identity and its view is dropped.
 * When the background view resizes, every item's path is rebuilt at the new scale, and the ink
 * capture view's inking area is set to the background's bounds.
 */
package com.zensatro.msat.displaycontroller;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

import com.zensatro.msat.undo.StrokeListener;
import com.zensatro.msat.undo.StrokeStore;
import com.zensatro.msat.common.VOAbstractStroke;
import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;
import com.zensatro.msat.common.Weighted;
import com.zensatro.msat.inkcapture.InkCaptureView;
import com.zensatro.msat.pressure.NullPressureModel;
import com.zensatro.msat.pressure.PressureModel;
import com.zensatro.msat.stroke2.BezierStroker;
import com.zensatro.msat.stroke2.Stroker;

import java.util.ArrayList;
import java.util.List;

public final class StrokeController implements StrokeListener, BackgroundView.SizeListener {
	
	private Context context;
	
	private InkCaptureView inkView;
	
	private DrawingView drawingView;
	
	private BackgroundView backgroundView;

	/**
	 * Sorted by ascending weight. Positions in this list are also passed as child indices to
	 * drawingView.
	 */
	private final ArrayList<Weighted> strokeItems;
	
	private RectF dirtyRect;
	
	private final PressureModel pressureModel;
	
	public StrokeController(Context context, InkCaptureView inView, DrawingView drawingView, BackgroundView backgroundView) {
		
		this.context = context;
		this.inkView = inView;
		this.drawingView = drawingView;
		this.drawingView.setController(this);
		this.backgroundView = backgroundView;
		this.backgroundView.setSizeListener(this);
		this.pressureModel = new NullPressureModel();
		this.strokeItems = new ArrayList<Weighted>();
	}
	
	public final boolean isErasing() {
		return inkView.getMode() == InkCaptureView.InkMode.ERASING;
	}
	
	public final Path getInkPath() {
		return inkView.getInkPath();
	}
	
	public final RectF getDirtyRect() {
		return dirtyRect; 
	}
	
	/**
	 * Linear scan that compares strokes by reference, not equality. Entries that are not
	 * StrokeItem are skipped through the caught cast exception, and null is returned when nothing
	 * matches.
	 */
	private StrokeItem findItem(VOStroke stroke) {
		final int count = this.strokeItems.size();
		for (int i = 0; i < count; i++)
			try {
				StrokeItem item = (StrokeItem) this.strokeItems.get(i);
				
				if (item.getStroke() == stroke)
					return item;
			} catch (ClassCastException e) {}
		
		return null;
	}

	@Override
	public StrokeStore onStrokeAdded(VOAbstractStroke stroke) {
		// The cast assumes every added stroke is a VOStroke.
		final VOStroke voStroke = (VOStroke) stroke;

	
		/*
		 * Rescale points to the display coordinate system
		 */
		final List<VOPoint> pointsInViewCoordinates = new ArrayList<VOPoint>();
		final int bgdDrawableWidth = backgroundView.getDrawable().getIntrinsicWidth();
		final int bgdDrawableHeight = backgroundView.getDrawable().getIntrinsicHeight();
		// Example: a 1000-pixel-wide image shown in a 500-pixel-wide view gives a ratio of 0.5. An
		// image point at x = 200 then lands at 100 plus the view's left offset, in the parent's
		// coordinates.
		final float displayRatioX = 1f * backgroundView.getWidth() / bgdDrawableWidth;
		final float displayRatioY = 1f * backgroundView.getHeight() / bgdDrawableHeight;
		
		final float backgroundOffsetX = backgroundView.getLeft();
		final float backgroundOffsetY = backgroundView.getTop();
		
		for (VOPoint point : voStroke.getPoints()) {
			final float strokeXInView = point.x * displayRatioX + backgroundOffsetX;
			final float strokeYInView = point.y * displayRatioY + backgroundOffsetY;
			
			pointsInViewCoordinates.add(new VOPoint(strokeXInView, strokeYInView, point.pressure));
		}
		
		/*
		 * Build a path to be drawn
		 */
		final Stroker s = new BezierStroker();
		s.setColor(voStroke.getColor());
		s.setWidth(voStroke.getWidth());
		s.setPressureModel(pressureModel);
		
		// The path is built from the rescaled points, while the item keeps the stroke whose points
		// stay in image coordinates, so onResized can rescale them again.
		final Path p = s.buildPath(pointsInViewCoordinates);
		
		/*
		 * Create a new view which paints the given stroke 
		 */
		final StrokeItem item = new StrokeItem(context, voStroke, p, this);
		
		// insert before the first item with a greater weight
		final int count = strokeItems.size();
		final float weight = item.getWeight();
		int position;
		for (position = 0; position < count; position++)
			if (strokeItems.get(position).getWeight() > weight)
				break;

		// Add the view to the list.
		strokeItems.add(position, item);
		
		/*		
		 * Add the view to the view hierarchy
		 */
		if (drawingView != null)
			drawingView.addView(item.getView(), position);
		
		return null;
	}

	@Override
	public StrokeStore onStrokeRemoved(VOAbstractStroke stroke) {
		// The lookup is by identity, so the exact stroke instance passed to onStrokeAdded must be
		// given here. An unknown stroke is ignored.
		final StrokeItem item = findItem((VOStroke) stroke);
		if (item != null) {
			strokeItems.remove(item);
			
			if (drawingView != null)
				drawingView.removeView(item.getView());
		}
		
		return null;
	}
	
	@Override
	public void onResized() {
		/*
		 * Rebuild the path of all strokes
		 */
		int bgdDrawableWidth = backgroundView.getDrawable().getIntrinsicWidth();
		int bgdDrawableHeight = backgroundView.getDrawable().getIntrinsicHeight();
		float displayRatioX = 1f * backgroundView.getWidth() / bgdDrawableWidth;
		float displayRatioY = 1f * backgroundView.getHeight() / bgdDrawableHeight;
		
		// offsets of the background
		float backgroundOffsetX = backgroundView.getLeft();
		float backgroundOffsetY = backgroundView.getTop();
		float backgroundRight = backgroundView.getRight();
		float backgroundBottom = backgroundView.getBottom();
		
		// change each stroke
		for (Weighted item : strokeItems) {
			try {
				final StrokeItem strokeItem = (StrokeItem) item;
				
				final VOStroke stroke = strokeItem.getStroke();
				final List<VOPoint> points = new ArrayList<VOPoint>();
				for (VOPoint point : stroke.getPoints()) {
					float strokeXInView = point.x * displayRatioX + backgroundOffsetX;
					float strokeYInView = point.y * displayRatioY + backgroundOffsetY;
					
					points.add(new VOPoint(strokeXInView, strokeYInView, point.pressure));
				}

				/*
				 * Create new path using new and valid points
				 */
				final Stroker s = new BezierStroker();
				s.setColor(stroke.getColor());
				s.setWidth(stroke.getWidth());
				s.setPressureModel(pressureModel);
				
				// The new path is copied into the view's existing path, and the view redraws.
				strokeItem.setPath(s.buildPath(points));
				
			} catch (ClassCastException e) {}
			
		}
		
		// change the size of the inking area
		inkView.setInkingArea(backgroundOffsetX, backgroundOffsetY, backgroundRight, backgroundBottom);
		
	}

}
