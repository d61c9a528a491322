package com.solvalio.viewer.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.tile.Tile;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.scroll.PageScrollView;

import java.util.Vector;

/**
 * The document's pages in their views: one PDFPageView a page, placed in a wrapper inside a
 * scrolled view. The continuous modes put all pages in one wrapper (a column, or a row), the
 * single page mode gives each page a scrolled view of its own (the pager's items). Pages are
 * placed by their size at the controller's zoom, so where a page lies is known before the views
 * are laid out.
 */
public class DocumentView {
	private final DocumentController controller;
	private final VIEW_MODE mode;
	private final Vector<PDFPageView> pageViews = new Vector<PDFPageView>();
	private final PageScrollView scroll;
	private final FrameLayout wrapper;
	/** HORIZONTAL_SINGLE: the scrolled view and wrapper of each page. */
	private final Vector<PageScrollView> pageScrolls = new Vector<PageScrollView>();
	private int currentPage;
	private float maximumScale = 10f;
	private float minimumScale = 0.1f;
	private final int gap;

	public DocumentView(DocumentController controller, VIEW_MODE mode) {
		this.controller = controller;
		this.mode = mode;
		Context ctx = controller.getViewer().getContext();
		gap = ViewUtils.dpToPx(8, ctx);
		scroll = new PageScrollView(ctx, controller);
		wrapper = new FrameLayout(ctx);
		scroll.addView(wrapper);
	}

	private boolean single() {
		return mode == VIEW_MODE.HORIZONTAL_SINGLE;
	}

	/** The scrolled view of the current page (the only one in the continuous modes). */
	public PageScrollView getCurrScrollView() {
		return single() && currentPage > 0 && currentPage <= pageScrolls.size() ? pageScrolls.get(currentPage - 1) : scroll;
	}

	/** The view the current page view lies in; drawing tools and annotation components are put there too. */
	public ViewGroup getCurrScrollWrapper() {
		return (ViewGroup) getCurrScrollView().getChildAt(0);
	}

	/** HORIZONTAL_SINGLE: the scrolled view of a page (0 based). */
	public PageScrollView getScrollView(int index) {
		return pageScrolls.get(index);
	}

	private PageScrollView scrollOf(PDFPageView view) {
		return single() ? pageScrolls.get(pageViews.indexOf(view)) : scroll;
	}

	public float getMaximumScale() {
		return maximumScale;
	}

	public void setMaximumScale(float scale) {
		maximumScale = scale;
	}

	public float getMinimumScale() {
		return minimumScale;
	}

	public void setMinimumScale(float scale) {
		minimumScale = scale;
	}

	public int getPageCount() {
		return pageViews.size();
	}

	public PDFPageView getPageView(int index) {
		return index >= 0 && index < pageViews.size() ? pageViews.get(index) : null;
	}

	public PDFPageView getPageView(PDFPage page) {
		for (PDFPageView v : pageViews)
			if (v.getPage() == page)
				return v;
		return page != null ? getPageView(page.getPageIndex()) : null;
	}

	public int getCurrentPageNumber() {
		return currentPage;
	}

	/** Makes the page (1 based) the current one: the toolbar shows it. */
	public void setCurrentPageNumber(int pageNumber) {
		currentPage = pageNumber;
		PDFDocument doc = controller.getDocument2();
		try {
			controller.getToolbar2().getTvPages().setText(doc == null || pageNumber < 1 ? "" : pageNumber + " / " + doc.getPageCount());
		} catch (Exception e) {
			ViewUtils.handleException(e);
		}
	}

	/** The page shown moved to pageNumber (by scrolling or paging): listeners are told. */
	void pageShown(int pageNumber) {
		if (pageNumber != currentPage && pageNumber >= 1 && pageNumber <= getPageCount()) {
			setCurrentPageNumber(pageNumber);
			controller.notifyPageChanged(pageNumber - 1);
		}
	}

	/** Puts a view of every page of the controller's document in place. */
	void loadDocument() {
		clearDoc();
		PDFDocument doc = controller.getDocument2();
		int current = Math.max(1, currentPage);
		try {
			for (int i = 0; i < doc.getPageCount(); i++)
				loadPageView(i);
		} catch (Exception e) {
			ViewUtils.showError(controller.getActivity(), e);
		}
		validate();
		currentPage = 0;
		goToPage(current);
	}

	/** Adds the view of the document's page (0 based) after the others. */
	public void loadPageView(int index) {
		PDFPage page;
		try {
			page = controller.getDocument2().getPage(index);
		} catch (Exception e) {
			ViewUtils.showError(controller.getActivity(), e);
			return;
		}
		PDFPageView view = new PDFPageView(controller, page);
		pageViews.add(view);
		if (single()) {
			PageScrollView pageScroll = new PageScrollView(scroll.getContext(), controller);
			FrameLayout pageWrapper = new FrameLayout(scroll.getContext());
			pageScroll.addView(pageWrapper);
			pageWrapper.addView(view);
			pageScrolls.add(pageScroll);
			if (controller.layout instanceof PagerController && ((PagerController) controller.layout).getPager().getAdapter() != null)
				((PagerController) controller.layout).getPager().getAdapter().notifyDataSetChanged();
		} else {
			wrapper.addView(view);
		}
	}

	/** Removes the view of a deleted page (0 based). */
	public void pageViewDeleted(int index) {
		PDFPageView view = getPageView(index);
		if (view == null)
			return;
		((ViewGroup) view.getParent()).removeView(view);
		pageViews.remove(index);
		if (single()) {
			pageScrolls.remove(index);
			if (controller.layout instanceof PagerController && ((PagerController) controller.layout).getPager().getAdapter() != null)
				((PagerController) controller.layout).getPager().getAdapter().notifyDataSetChanged();
		}
		validate();
	}

	/** Takes every page away. */
	public void clearDoc() {
		wrapper.removeAllViews();
		pageViews.clear();
		pageScrolls.clear();
		if (controller.layout instanceof PagerController)
			((PagerController) controller.layout).getPager().setAdapter(null);
		currentPage = 0;
	}

	/** Sizes and places the page views for the controller's zoom. */
	public void validate() {
		float zoom = controller.getZoomScale();
		int maxW = 0, maxH = 0;
		for (PDFPageView v : pageViews) {
			maxW = Math.max(maxW, Math.round(v.getPage().getDisplayWidth() * zoom));
			maxH = Math.max(maxH, Math.round(v.getPage().getDisplayHeight() * zoom));
		}
		int pos = gap;
		for (PDFPageView v : pageViews) {
			int w = Math.round(v.getPage().getDisplayWidth() * zoom);
			int h = Math.round(v.getPage().getDisplayHeight() * zoom);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			// pages are fitted to the view's width (height for a row): the gap is only between them
			if (mode == VIEW_MODE.HORIZONTAL_CONTINUOUS) {
				lp.setMargins(pos, (maxH - h) / 2, 0, 0);
				pos += w + gap;
			} else if (mode == VIEW_MODE.VERTICAL_CONTINUOUS) {
				lp.setMargins((maxW - w) / 2, pos, 0, 0);
				pos += h + gap;
			} else {
				scrollOf(v).setContentSize(w, h);
			}
			v.setLayoutParams(lp);
		}
		if (mode == VIEW_MODE.HORIZONTAL_CONTINUOUS)
			scroll.setContentSize(pos, maxH);
		else if (mode == VIEW_MODE.VERTICAL_CONTINUOUS)
			scroll.setContentSize(maxW, pos);
		controller.getNotesManager().updateLayout();
		for (PDFPageView v : pageViews)
			v.invalidate();
	}

	/** Where the page view lies in its wrapper (known before layout). */
	public Rect getPageBounds(PDFPageView view) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
		if (lp == null)
			return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		return new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height);
	}

	/** The part of the page view its scrolled view shows, in the page view's pixels; the whole page before layout. */
	public Rect getVisibleRect(PDFPageView view) {
		Rect page = getPageBounds(view);
		PageScrollView s = scrollOf(view);
		Rect shown = new Rect(0, 0, page.width(), page.height());
		if (s.getWidth() == 0 || s.getHeight() == 0)
			return shown;
		View w = s.getChildAt(0);
		Rect window = new Rect(s.getScrollX(), s.getScrollY(), s.getScrollX() + s.getWidth(), s.getScrollY() + s.getHeight());
		window.offset(-w.getLeft() - page.left, -w.getTop() - page.top);
		return shown.intersect(window) ? shown : new Rect();
	}

	/** Whether the tile is of the page view's present zoom and in sight. */
	public boolean isTileVisible(PDFPageView view, Tile tile) {
		return pageViews.contains(view) && tile.scale == controller.getZoomScale() && Rect.intersects(getVisibleRect(view), tile.bounds);
	}

	/** Shows the page (1 based) from its top left corner. */
	public void goToPage(int pageNumber) {
		int n = Math.max(1, Math.min(pageNumber, getPageCount()));
		if (getPageCount() == 0)
			return;
		if (single()) {
			if (controller.layout instanceof PagerController)
				((PagerController) controller.layout).getPager().setCurrentItem(n - 1, false);
			pageShown(n);
			return;
		}
		Rect b = getPageBounds(pageViews.get(n - 1));
		if (mode == VIEW_MODE.HORIZONTAL_CONTINUOUS)
			scroll.scrollTo(b.left - gap, scroll.getScrollY());
		else
			scroll.scrollTo(scroll.getScrollX(), b.top - gap);
		pageShown(n);
	}

	/** Shows the point x, y of the page (PDF space, y upwards) at the top left corner. */
	public void goToPage(int pageNumber, int x, int y) {
		goToPage(pageNumber);
		PDFPageView view = getPageView(currentPage - 1);
		if (view == null)
			return;
		float[] p = { x, view.getPage().getMediaBox().bottom - y };
		Matrix m = view.getPage().getAnnotationMatrix();
		m.postScale(controller.getZoomScale(), controller.getZoomScale());
		m.mapPoints(p);
		Rect b = getPageBounds(view);
		getCurrScrollView().scrollTo(Math.round(b.left + p[0]), Math.round(b.top + p[1]));
	}

	/** Called as the continuous view scrolls: the page across the middle of the view becomes the current one. */
	public void scrolled(PageScrollView view) {
		if (single() || view != scroll || pageViews.isEmpty())
			return;
		boolean row = mode == VIEW_MODE.HORIZONTAL_CONTINUOUS;
		int middle = row ? view.getScrollX() + view.getWidth() / 2 : view.getScrollY() + view.getHeight() / 2;
		for (int i = 0; i < pageViews.size(); i++) {
			Rect b = getPageBounds(pageViews.get(i));
			if ((row ? b.right : b.bottom) + gap > middle) {
				pageShown(i + 1);
				return;
			}
		}
		pageShown(pageViews.size());
	}

	private RectF toWrapper(int pageIndex, RectF pdfRect) {
		RectF r = new RectF(pdfRect);
		float zoom = controller.getZoomScale();
		r.set(r.left * zoom, r.top * zoom, r.right * zoom, r.bottom * zoom);
		Rect b = getPageBounds(pageViews.get(pageIndex));
		r.offset(b.left, b.top);
		return r;
	}

	/** Draws again a rectangle of the page (points of the page as shown). */
	public void redrawPDFRect(int pageIndex, RectF pdfRect) {
		PDFPageView view = getPageView(pageIndex);
		if (view == null)
			return;
		RectF r = toWrapper(pageIndex, pdfRect);
		Rect b = getPageBounds(view);
		r.offset(-b.left, -b.top);
		Rect dirty = ViewUtils.toRect(r);
		view.postInvalidate(dirty.left - 2, dirty.top - 2, dirty.right + 2, dirty.bottom + 2);
	}

	/** Scrolls so that the rectangle of the page (points as shown) is in sight, clear of the obscured area at the view's bottom. */
	public void scrollToPDFRectVisible(int pageIndex, RectF pdfRect, Rect obscured) {
		if (getPageView(pageIndex) == null)
			return;
		if (single() && pageIndex != currentPage - 1)
			goToPage(pageIndex + 1);
		PageScrollView s = getCurrScrollView();
		RectF r = toWrapper(pageIndex, pdfRect);
		int height = s.getHeight() - (obscured != null ? obscured.height() : 0);
		View w = s.getChildAt(0);
		r.offset(w.getLeft(), w.getTop());
		if (s.getHeight() == 0 || r.top < s.getScrollY() || r.bottom > s.getScrollY() + height || r.left < s.getScrollX() || r.right > s.getScrollX() + s.getWidth())
			s.scrollTo(Math.round(r.centerX() - s.getWidth() / 2f), Math.round(r.centerY() - height / 2f));
	}
}
