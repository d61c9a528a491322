package com.solvalio.notes.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A selected annotation that can be dragged to another place on its page and, when resizable,
 * made bigger or smaller by its corner handle (bottom right). The component follows the finger;
 * when it is let go the annotation is moved (or resized) and its page drawn again.
 */
public class AnnotComponentMovable extends AnnotComponent implements AnnotComponentHideable {
	private static final int NONE = 0, MOVE = 1, RESIZE = 2;
	private final boolean resizable;
	private final Paint handlePaint = new Paint();
	private int mode = NONE;
	private float startX, startY, dx, dy;

	public AnnotComponentMovable(ActionAnnotation annot, PDFPageView pageView, boolean resizable) {
		super(annot, pageView);
		this.resizable = resizable;
		handlePaint.setColor(framePaint.getColor());
	}

	private int handleSize() {
		return 3 * margin;
	}

	@Override
	public void pressed(MotionEvent e) {
		RectF r = getViewRect();
		boolean onHandle = resizable && Math.abs(e.getX() - r.right) < handleSize() && Math.abs(e.getY() - r.bottom) < handleSize();
		mode = onHandle ? RESIZE : MOVE;
		startX = e.getX();
		startY = e.getY();
		dx = dy = 0;
	}

	public void dragged(MotionEvent e) {
		if (mode == NONE)
			return;
		dx = e.getX() - startX;
		dy = e.getY() - startY;
		if (mode == MOVE) {
			setTranslationX(dx);
			setTranslationY(dy);
		} else {
			getLayoutParams().width = Math.max(handleSize(), Math.round(getViewRect().width() + dx)) + 2 * margin;
			getLayoutParams().height = Math.max(handleSize(), Math.round(getViewRect().height() + dy)) + 2 * margin;
			requestLayout();
		}
	}

	public void released(MotionEvent e) {
		if (mode == NONE)
			return;
		dragged(e);
		int was = mode;
		mode = NONE;
		setTranslationX(0);
		setTranslationY(0);
		if (Math.abs(dx) < 1 && Math.abs(dy) < 1) {
			updateLayout();
			return;
		}
		// the drag in the annotation's space (pixels of the page view at the zoom, then the page turned back)
		float zoom = getController().getZoomScale();
		PointF from = pageView.getPage().convPoint(startX / zoom, startY / zoom);
		PointF to = pageView.getPage().convPoint((startX + dx) / zoom, (startY + dy) / zoom);
		if (was == MOVE)
			moveBy(to.x - from.x, to.y - from.y);
		else
			resizeBy(to.x - from.x, to.y - from.y);
		updateLayout();
		getController().refreshPageView(pageView);
	}

	/** Moves the annotation (its points too) by dx, dy of its space. */
	protected void moveBy(float dx, float dy) {
		annot.shiftRectangle(dx, dy);
		annot.getDictionary().put("Rect", PdfValues.flippedRectToPdfArray(annot.getRectangle(), pageView.getPage().getMediaBox().bottom));
	}

	/** Moves the annotation's bottom right corner by dx, dy of its space. */
	protected void resizeBy(float dx, float dy) {
		RectF r = new RectF(annot.getRectangle());
		r.right = Math.max(r.left + 4, r.right + dx);
		r.bottom = Math.max(r.top + 4, r.bottom + dy);
		annot.setRectangle(r);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (resizable)
			canvas.drawRect(getWidth() - 2 * margin, getHeight() - 2 * margin, getWidth(), getHeight(), handlePaint);
	}
}
