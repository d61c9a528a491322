package com.solvalio.viewer.listeners;

/** Told when the viewer's current page changes. */
public interface PageChangedListener {
	/** @param page the page index given by the layout; currentPageNumber the current page, 1 based */
	void pageChanged(int page, int currentPageNumber);
}
