/*
 * Builds the continuous layout. The constructor puts the DocumentView's one scrolled view into the
 * viewer, then registers a listener with the controller that loads every page when a document
 * opens and resizes the pages when the zoom changes.
 */
package com.solvalio.viewer.gesture;

import android.widget.RelativeLayout;

import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.listeners.DocumentListener;

/**
 * The continuous layouts: every page in one scrolled view, in a column (VERTICAL_CONTINUOUS) or
 * in a row (HORIZONTAL_CONTINUOUS).
 */
public class VerticalLayout extends ViewBase {

	public VerticalLayout(DocumentController documentController, VIEW_MODE viewMode) {
		super(documentController, viewMode);
		setupPager();
		createPagerListener();
		documentController.documentListeners.add(pagerListener);
	}

	@Override
	protected void createPagerListener() {
		pagerListener = new DocumentListener() {
			@Override
			public void documentOpened() {
				documentView.loadDocument();
			}

			@Override
			public void documentSaved(String path) {
			}

			@Override
			public void zoomChanged(float zoomScale) {
				documentView.validate();
			}
		};
	}

	@Override
	protected void setupPager() {
		// Index 0 makes it the viewer's first child, so later children draw over it.
		documentController.viewer.addView(documentView.getCurrScrollView(), 0,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		updateBackground();
	}

	@Override
	public void updateBackground() {
		// The scroll view and the viewer get the same colour, chosen by notes mode.
		int bkColor = documentController.isNotesMode() ? notesBackground : defaultBackground;
		documentView.getCurrScrollView().setBackgroundColor(bkColor);
		documentController.viewer.setBackgroundColor(bkColor);
	}
}
