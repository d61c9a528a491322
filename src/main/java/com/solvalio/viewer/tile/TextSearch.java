/*
 * Finds a string page by page, one background task per page, and keeps the hits as highlights the
 * user can step through. search starts at the current page. Each finished page stores its hits on
 * its page view and appends them to mSearchResults; the first page with hits also selects one. It
 * then starts the task for the next page in the chosen direction, wrapping at the document's ends.
 * The chain stops on coming back to the start page, or once cancel or clearSearch sets the
 * cancelled flag. Subclasses can change how hits are found and wrapped, and hook the end of the
 * search.
 */
package com.solvalio.viewer.tile;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.gesture.DocumentController;
import com.solvalio.viewer.views.PDFPageView;

import java.util.List;
import java.util.Vector;

public abstract class TextSearch implements OnCancelListener {
	public enum Direction {
		FORWARD,
		BACKWARD
	}
	protected DocumentController mController;
	protected Vector<SearchHighlight> mSearchResults = new Vector<SearchHighlight>();
	/**
	 * Index into mSearchResults of the selected hit; -1 means none has been selected.
	 */
	protected int mCurrentlyHighlightedResult = -1;
	private String searchText;
	private Direction direction;
	private boolean cancelled = false;
	private PDFDocument document;
	private int lastPage;
	protected Rect mObscuredArea;
	
	public TextSearch (DocumentController controller, String searchText, Direction direction) {
		mController = controller;
		this.searchText = searchText;
		this.direction = direction;
		document = mController.getDocument2();
		mObscuredArea = new Rect ();
	}

	/**
	 * Wraps at both ends: with 5 pages, forward from index 4 gives 0 and backward from 0 gives 4.
	 */
	private int getAdjacentPage (int startAt) {
		if (startAt == 0 && direction == Direction.BACKWARD)
			return mController.getDocumentView().getPageCount() - 1;
		
		if (startAt == mController.getDocumentView().getPageCount() - 1 && direction == Direction.FORWARD)
			return 0;
		
		return direction == Direction.FORWARD ? startAt + 1 : startAt - 1;
	}
	
	private void showSearchComplete() {
		String s = StringLookup.getString("searchcomplete");
		ViewUtils.showMessage(mController.getActivity(), s);
	}

	private void redrawResult(SearchHighlight result) {
		RectF r = new RectF();
		Path p = result.getPath();
		p.computeBounds(r, true);
		mController.getDocumentView().redrawPDFRect(result.getPageIndex(), r);
	}
	
	private void unhighlight(SearchHighlight result) {
		result.setSelected(false);
		redrawResult(result);
	}

	public void cancel() {
		cancelled = true;
	}
	
	public void clearSearch () {
		// Setting the flag first makes any page task still running drop its results instead of
		// adding them back.
		cancelled = true;
		PDFPageView pv = null;
		
		for (SearchHighlight item : mSearchResults) {
			int pageIndex = item.getPageIndex();
			
			// Hits are appended one page at a time, so one lookup per run of same-page hits
			// reaches each page view.
			if (pv == null || pv.getPage().getPageIndex() != pageIndex) {
				pv = mController.getDocumentView().getPageView(pageIndex);
				pv.getTextSearchResults().clear();
			}
			
			redrawResult(item);
		}
	}

	protected List<? extends TextPosition> findOccurances(PDFPage page, String text) throws PDFException {
		return page.findTextOccurrences(text);
	}

	public PDFDocument getDocument () {
		return document;
	}
	
	public String getTextSearchStr () {
		return searchText;
	}
	
	protected SearchHighlight initTextResult(TextPosition result, int pageIndex) {
		return new SearchHighlight(result, mController, pageIndex);
	}

	public void nextResult() {
		try {
			if (mSearchResults.size() == 0) {
				showNoMatchMessage();
			} else if (mSearchResults.size() == 1 && mCurrentlyHighlightedResult == 0) {
				showSearchComplete();
			} else {
				// Wraps past the last hit: with 3 hits and hit 2 selected, the next is 0.
				int next = mCurrentlyHighlightedResult + 1;
				if (next == mSearchResults.size())
					next = 0;
				selectResult(mSearchResults.get(next));
				mCurrentlyHighlightedResult = next;
			}
		} catch (Exception e) {
			ViewUtils.showError(mController.getActivity(), e);
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		cancel();
	}
	
	protected void pageFinishedSearch (Vector<SearchHighlight> results, int pageIndex) {
		mController.getDocumentView().getPageView(pageIndex).setTextSearchResults(results);
		int adjacentPage = getAdjacentPage(pageIndex);
		
		RectF pageBounds = new RectF ();
		
		for (SearchHighlight sh : results) {
			RectF rect = new RectF ();
			sh.getPath().computeBounds(rect, false);
			pageBounds.union(rect);
		}
		
		// This is taken before the append, so it is true only when no earlier page had any hit.
		boolean isFirst = mSearchResults.size() == 0;
		
		mSearchResults.addAll(results);
		
		if (!pageBounds.isEmpty()) {
			// On the first page with hits, forward selects its first hit and backward its last:
			// from -1, prevResult computes -2 and wraps to size - 1.
			if (isFirst)
				if (direction == Direction.FORWARD)
					nextResult();
				else {
					prevResult();
				}
			
			mController.getDocumentView().redrawPDFRect(pageIndex, pageBounds);
		}
		
		// The start page is searched first, so stopping when the next page would be that page
		// searches each page once. From index 3 of 5 going forward, the order is 3, 4, 0, 1, 2.
		// With a single page the adjacent page is the page itself, so the search ends after it.
		if (adjacentPage != lastPage) {
			new PageSearchTask(adjacentPage).execute();
		} else {
			if (mSearchResults.size() == 0) {
				showNoMatchMessage();
			}
			
			searchComplete ();
		}
	}
	
	public void prevResult() {
		try {
			if (mSearchResults.size() == 0) {
				showNoMatchMessage();
			} else if (mSearchResults.size() == 1 && mCurrentlyHighlightedResult == 0) {
				showSearchComplete();
			} else {
				int newIndex = mCurrentlyHighlightedResult - 1;
				if (newIndex < 0)
					newIndex = mSearchResults.size() - 1;
				selectResult(mSearchResults.get(newIndex));
				mCurrentlyHighlightedResult = newIndex;
			}
		} catch (Exception e) {
			ViewUtils.showError(mController.getActivity(), e);
		}
	}
	
	public void search () {
		mSearchResults = new Vector<SearchHighlight> ();
		// The start index, one less than getCurrentPageNumber, is also stored as lastPage, the
		// index at which the chain of page tasks stops.
		lastPage = mController.getCurrentPageNumber() - 1;
		new PageSearchTask(lastPage).execute();
	}

	protected void searchComplete () {
		
	}
	
	protected void selectResult(SearchHighlight result) {
		if (mCurrentlyHighlightedResult != -1)
			unhighlight(mSearchResults.get(mCurrentlyHighlightedResult));
		result.setSelected(true);

		RectF r = new RectF();
		Path p = result.getPath();
		p.computeBounds(r, true);
		
		// The scroll gets a copy, so r stays as computed for the redraw below.
		mController.getDocumentView().scrollToPDFRectVisible(result.getPageIndex(), new RectF (r), mObscuredArea);
		mController.getDocumentView().redrawPDFRect(result.getPageIndex(), r);
	}

	protected void showNoMatchMessage() {
		String s = StringLookup.getString("nomatchesfound");
		ViewUtils.showMessage(mController.getActivity(), s);
	}

	private class PageSearchTask extends AsyncTask<Void, Void, Void> {
		private int pageIndex;
		private Vector<TextPosition> results;
		private Throwable error;

		public PageSearchTask(int pageIndex) {
			this.pageIndex = pageIndex;
			results = new Vector<TextPosition>();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This runs off the UI thread; any Throwable is stored rather than thrown, so
			// onPostExecute can report it on the UI thread.
			try {
				PDFDocument document = mController.getDocument2();
				List<? extends TextPosition> pageResults = findOccurances(document.getPage(pageIndex), searchText);
				results.addAll(pageResults);
			} catch (Throwable t) {
				error = t;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			// A cancelled search never calls pageFinishedSearch, so no further page task starts
			// and the chain ends here.
			if (cancelled) {
				// a cancelled search shows nothing
			} else if (error != null) {
				ViewUtils.showError(mController.getActivity(), error);
			} else {
				try {
					Vector<SearchHighlight> highlights = new Vector<SearchHighlight>();
					for (TextPosition result : results)
						highlights.add(initTextResult(result, pageIndex));
					pageFinishedSearch(highlights, pageIndex);
				} catch (Exception e) {
					ViewUtils.showError(mController.getActivity(), e);
				}
			}
		}
	}
}
