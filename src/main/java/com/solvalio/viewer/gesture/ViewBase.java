package com.solvalio.viewer.gesture;

import android.graphics.Color;

import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.listeners.DocumentListener;

/**
 * A way of laying the pages out (the view mode): it makes the views that hold the pages, and a
 * listener that fills them when a document opens.
 */
public abstract class ViewBase {
	protected final DocumentController documentController;
	/** The pages of the document, in their views. */
	protected DocumentView documentView;
	/** Fills the page views when a document opens and fits them to a new zoom. */
	protected DocumentListener pagerListener;
	protected int notesBackground = Color.rgb(96, 104, 120);
	protected int defaultBackground = Color.GRAY;
	private final VIEW_MODE viewMode;

	protected ViewBase(DocumentController documentController, VIEW_MODE viewMode) {
		this.documentController = documentController;
		this.viewMode = viewMode;
		documentView = new DocumentView(documentController, viewMode);
	}

	public DocumentView getDocumentView() {
		return documentView;
	}

	public int getCurrentPageNumber() {
		return documentView.getCurrentPageNumber();
	}

	public VIEW_MODE getViewMode() {
		return viewMode;
	}

	/** Shows the background of the mode (notes mode has its own). */
	public void refresh() {
		updateBackground();
		documentView.validate();
	}

	protected abstract void createPagerListener();

	protected abstract void setupPager();

	public abstract void updateBackground();
}
