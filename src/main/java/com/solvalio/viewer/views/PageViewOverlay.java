package com.solvalio.viewer.views;

import android.graphics.Canvas;

/**
 * A host's overlay on the pages: drawn over each page view after the page, in the view's pixels
 * (e.g. marks of its own over form fields).
 */
public interface PageViewOverlay {
	void drawOver(PDFPageView pageView, Canvas canvas);
}
