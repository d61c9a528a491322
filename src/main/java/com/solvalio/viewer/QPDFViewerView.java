package com.solvalio.viewer;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.gesture.DocumentController;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.List;
import java.util.Vector;

/**
 * The PDF viewer a host embeds: a RelativeLayout holding the pages (in the chosen view mode), the
 * toolbar and the search bar, all run by its DocumentController. Open a document with
 * getDocumentController().openDocumentFromPath(path).
 */
public class QPDFViewerView extends RelativeLayout {
	/** How the pages are laid out: one column scrolled up and down, one page at a time, or one row. */
	public enum VIEW_MODE {
		VERTICAL_CONTINUOUS, HORIZONTAL_SINGLE, HORIZONTAL_CONTINUOUS
	}

	private final Activity activity;
	protected final DocumentController controller;
	private boolean nightMode;

	public QPDFViewerView(Activity activity) {
		this(activity, VIEW_MODE.VERTICAL_CONTINUOUS);
	}

	public QPDFViewerView(Activity activity, VIEW_MODE mode) {
		super(activity);
		this.activity = activity;
		controller = createController(mode);
	}

	/** Makes the controller; the annotating view makes one with notes enabled. */
	protected DocumentController createController(VIEW_MODE mode) {
		return new DocumentController(this, false, mode);
	}

	public DocumentController getDocumentController() {
		return controller;
	}

	public Activity getActivity() {
		return activity;
	}

	public PDFDocument getDocument() {
		return controller.getDocument2();
	}

	public Location getToolbarLocation() {
		return controller.getToolbar2().getToolbarLocation();
	}

	public View getToolbar() {
		return controller.getToolbar2().getToolbar();
	}

	/** Whether pages are drawn with their colours inverted (for reading in the dark). */
	public boolean isNightMode() {
		return nightMode;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		controller.refreshAllPages();
	}

	public PDFPageView getPageView(PDFPage page) {
		return controller.getDocumentView().getPageView(page);
	}

	/** The components of the selected annotations (at most one). */
	public Vector<AnnotComponent> getSelectedAnnotation() {
		return controller.getNotesManager().getSelectedComponents();
	}

	/** Unselects the selected annotation; true when one was selected. */
	public boolean clearAnnotationSelection() {
		return controller.getNotesManager().clearSelection();
	}

	/**
	 * Selects the annotation of the page: its component is put over it. Returns the component,
	 * or null when the annotation has none.
	 */
	public AnnotComponent selectAnnotation(ActionAnnotation annot, int pageIndex) {
		clearAnnotationSelection();
		PDFPageView pageView = controller.getDocumentView().getPageView(pageIndex);
		if (pageView == null)
			return null;
		AnnotComponent comp = controller.createAnnotComponent(annot, pageView);
		if (comp != null)
			controller.getNotesManager().select(comp);
		return comp;
	}

	public void handleActions(List<Action> actions) {
		for (Action action : actions)
			controller.handleAction(action);
	}

	public void open() {
		controller.showOpenDialog();
	}

	public void showHideSearch() {
		controller.getToolbar2().showHideSearch();
	}

	public void showHideToolbar() {
		controller.getToolbar2().showHideToolbar();
	}

	public void zoomIn(PointF pt) {
		controller.zoomIn(pt);
	}

	public void zoomOut(PointF pt) {
		controller.zoomOut(pt);
	}

	public void inputPage() {
		controller.showPageNumberDialog();
	}

	/** A swipe to the right shows the page before, unless the pages are zoomed in (or a pager pages itself). */
	public void onLeftToRightSwipe() {
		if (swipePages())
			controller.getToolbar2().prevPage();
	}

	public void onRightToLeftSwipe() {
		if (swipePages())
			controller.getToolbar2().nextPage();
	}

	private boolean swipePages() {
		return controller.getViewMode() == VIEW_MODE.VERTICAL_CONTINUOUS && controller.getZoomScale() <= controller.getFitScale() + 1e-4f;
	}

	/** A new size (the first layout, a turned screen): the pages are fitted to the width again. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			controller.onConfigurationChanged(getResources().getConfiguration());
	}
}
