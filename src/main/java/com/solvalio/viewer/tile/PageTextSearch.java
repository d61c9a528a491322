/*
 * Adds a progress dialog to TextSearch: search() starts the inherited search, then creates and
 * shows a dialog whose cancel is handled by this object. The dialog closes once the first page
 * adds results or the no-match message is shown. Both of those overrides depend on search() having
 * already assigned mDialog.
 */
package com.solvalio.viewer.tile;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.solvalio.android.util.StringLookup;
import com.solvalio.viewer.gesture.DocumentController;

import java.util.Vector;

/**
 * Text search that shows a progress dialog while searching.
 */
public class PageTextSearch extends TextSearch {

	protected ProgressDialog mDialog;
	
	/**
	 * Constructor.
	 * @param controller The controller to perform the search with.
	 * @param term Search term.
	 * @param direction Search direction.
	 * @param obscuredArea Layout whose hit rectangle is taken as the obscured area.
	 */
	public PageTextSearch(DocumentController controller, String term,
			Direction direction, View obscuredArea) {
		super(controller, term, direction);
		// A non-null view must be a LinearLayout, and its hit rectangle is written into the
		// inherited mObscuredArea.
		if (obscuredArea != null) {
			((LinearLayout)obscuredArea).getHitRect(mObscuredArea);
		}
	}

	/**
	 * Called when a page has completed its search.
	 * @param results Results from the search of the page.
	 * @param page Page that search is terminated on.
	 */
	@Override
	protected void pageFinishedSearch(Vector<SearchHighlight> results, int page) {
		super.pageFinishedSearch(results, page);
		
		// This checks the running total of results, so the dialog closes at the first page that
		// leaves any results.
		if (mSearchResults.size() != 0 && mDialog.isShowing()) { 
			mDialog.dismiss();
		}
	}
	
	/**
	 * Begin search.
	 */
	@Override
	public void search() {
		super.search();
		mDialog = new ProgressDialog(mController.getActivity());
		mDialog.setOnCancelListener(this);
		mDialog.setMessage(StringLookup.getString("searching"));
		mDialog.show();
	}
	
	/**
	 * Override the "no match found" handling.
	 */
	@Override
	protected void showNoMatchMessage() {
		super.showNoMatchMessage();
		
		if (mDialog.isShowing())
			mDialog.dismiss();
	}
	
}
