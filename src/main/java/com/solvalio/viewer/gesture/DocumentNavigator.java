package com.solvalio.viewer.gesture;

/** Goes to a page (1 based): what the page number dialog hands the number to. */
public interface DocumentNavigator {
	void goToPage2(int pageNumber);
}
