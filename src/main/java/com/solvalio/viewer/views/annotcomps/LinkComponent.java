package com.solvalio.viewer.views.annotcomps;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

import java.util.List;

/** A link: a tap carries out its actions (go to a page, open a URI or a file, ...). It draws no frame. */
public class LinkComponent extends AnnotComponent {
	public LinkComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		try {
			List<Action> actions = annot.getActions(pageView.getPage());
			if (actions != null)
				pageView.getViewer().handleActions(actions);
		} catch (PDFException ex) {
			ViewUtils.showError(getController().getActivity(), ex);
		}
	}

	@Override
	public void doubleTap(MotionEvent e) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
	}
}
