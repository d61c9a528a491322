package com.solvalio.viewer.views.annotcomps;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.notes.actions.DocumentHost;
import com.solvalio.viewer.gesture.DocumentController;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The view put over a selected annotation, in the wrapper of its page view: it frames the
 * annotation and takes the taps on it. Annotations are drawn with the page; the component only
 * marks and handles them.
 */
public class AnnotComponent extends View {
	protected final ActionAnnotation annot;
	protected final PDFPageView pageView;
	protected final Paint framePaint = new Paint();
	/** Room around the annotation for the frame (and handles), in pixels. */
	protected final int margin;

	public AnnotComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(pageView.getContext());
		this.annot = annot;
		this.pageView = pageView;
		margin = ViewUtils.dpToPx(6, getContext());
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.rgb(51, 102, 255));
		framePaint.setStrokeWidth(ViewUtils.dpToPx(1, getContext()));
		framePaint.setPathEffect(new DashPathEffect(new float[] { 6, 4 }, 0));
	}

	public Annotation getAnnot() {
		return annot;
	}

	public PDFPageView getPageView() {
		return pageView;
	}

	protected DocumentController getController() {
		return pageView.getViewer().getDocumentController();
	}

	/** The annotation's rectangle in page view pixels (at the present zoom). */
	public RectF getViewRect() {
		RectF r = pageView.getPage().getAnnotationRect(annot);
		ViewUtils.convertToViewRect(r, pageView.getPage(), pageView.getViewer());
		return r;
	}

	/** Where the annotation lies in the wrapper of the page views, in pixels. */
	public RectF getScreenLocation() {
		RectF r = getViewRect();
		android.graphics.Rect b = getController().getDocumentView().getPageBounds(pageView);
		r.offset(b.left, b.top);
		return r;
	}

	/** Places the component over its annotation (after a zoom or a move). */
	public void updateLayout() {
		RectF r = getScreenLocation();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(r.width()) + 2 * margin, Math.round(r.height()) + 2 * margin);
		lp.leftMargin = Math.round(r.left) - margin;
		lp.topMargin = Math.round(r.top) - margin;
		setLayoutParams(lp);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, framePaint);
	}

	/** A tap on the selected annotation. */
	public void singleTap(MotionEvent e) {
	}

	/** A double tap: the annotation's properties. */
	public void doubleTap(MotionEvent e) {
		if (pageView.getViewer() instanceof DocumentHost) {
			Dialog d = ((DocumentHost) pageView.getViewer()).initAnnotPropsDialog(this, false);
			if (d != null)
				d.show();
		}
	}

	/** The annotation is no longer selected (the component is taken away). */
	public void deselected() {
	}

	/** A finger went down on the annotation. */
	public void pressed(MotionEvent e) {
	}

	/** Deletes the annotation from its page. */
	public void delete() {
		try {
			getController().getViewer().clearAnnotationSelection();
			pageView.getPage().removeAnnotation(annot);
		} catch (PDFException e) {
			ViewUtils.showError(getController().getActivity(), e);
		}
	}
}
