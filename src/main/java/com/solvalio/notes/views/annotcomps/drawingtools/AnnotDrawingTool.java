package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.notes.actions.DocumentHost;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A drawing tool: the first touch on a page starts it there (the gesture handler puts the tool
 * over the page view and hands it the page's touches, in the page view's pixels); it shows what
 * is being drawn and, when the gesture ends it, adds its annotation to the page, selects it and
 * (for those with a text) opens its properties. The tool is then put away.
 */
public abstract class AnnotDrawingTool extends View {
	/** A drag shorter than this (pixels) is a tap: the annotation gets a default size. */
	protected static final int TAP = 8;
	protected final Activity activity;
	protected PDFPageView pageView;
	protected PointF start = new PointF(), current = new PointF();
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AnnotDrawingTool(Activity activity) {
		super(activity);
		this.activity = activity;
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(51, 102, 255));
		paint.setStrokeWidth(ViewUtils.dpToPx(2, activity));
	}

	public PDFPageView getPageView() {
		return pageView;
	}

	/** The first touch on a page: the tool goes over it and starts there. */
	public void startDrawing(PointF point, PDFPageView pageView) {
		this.pageView = pageView;
		Rect b = pageView.getViewer().getDocumentController().getDocumentView().getPageBounds(pageView);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(b.width(), b.height());
		lp.leftMargin = b.left;
		lp.topMargin = b.top;
		setLayoutParams(lp);
		start.set(point);
		current.set(point);
		begin(point);
		invalidate();
	}

	/** A touch starts (the first one, or another for tools of several strokes or points). */
	protected void begin(PointF p) {
	}

	public void pressed(MotionEvent e) {
		start.set(e.getX(), e.getY());
		current.set(start);
		begin(new PointF(e.getX(), e.getY()));
		invalidate();
	}

	public void dragged(MotionEvent e) {
		current.set(e.getX(), e.getY());
		moved(new PointF(e.getX(), e.getY()));
		invalidate();
	}

	protected void moved(PointF p) {
	}

	public void released(MotionEvent e) {
		dragged(e);
		ActionAnnotation annot = create();
		if (annot != null)
			done(annot);
	}

	public void doubleTap(MotionEvent e) {
	}

	/** The annotation drawn by the gesture just ended; null while the tool goes on. */
	protected abstract ActionAnnotation create();

	/** Whether the annotation's properties open at once (to type its text). */
	protected boolean editsText() {
		return false;
	}

	protected float zoom() {
		return pageView.getViewer().getDocumentController().getZoomScale();
	}

	/** A point of the page view in the annotations' space. */
	protected PointF toPage(PointF p) {
		return pageView.getPage().convPoint(p.x / zoom(), p.y / zoom());
	}

	protected float pageHeight() {
		return pageView.getPage().getMediaBox().bottom;
	}

	/** The dragged rectangle in the annotations' space; a tap gives one of the default size at the point. */
	protected RectF dragRect(float defaultWidth, float defaultHeight) {
		PointF a = toPage(start), b = toPage(current);
		if (Math.hypot(current.x - start.x, current.y - start.y) < TAP)
			return new RectF(a.x, a.y, a.x + defaultWidth, a.y + defaultHeight);
		return new RectF(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(Math.min(start.x, current.x), Math.min(start.y, current.y), Math.max(start.x, current.x), Math.max(start.y, current.y), paint);
	}

	/**
	 * Puts the tool away and adds the annotation (if any) to the page: it is selected, and its
	 * properties open when it has a text to type.
	 */
	protected void done(ActionAnnotation annot) {
		PDFPageView pv = pageView;
		if (pv == null)
			return;
		pageView = null;
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		DocumentHost host = (DocumentHost) pv.getViewer();
		host.clearDrawingTool();
		if (annot == null)
			return;
		try {
			pv.getPage().addAnnotation(annot);
		} catch (PDFException e) {
			ViewUtils.showError(activity, e);
			return;
		}
		AnnotComponent comp = pv.getViewer().selectAnnotation(annot, pv.getPage().getPageIndex());
		if (editsText() && comp != null) {
			Dialog d = host.initAnnotPropsDialog(comp, true);
			if (d != null)
				d.show();
		}
	}
}
