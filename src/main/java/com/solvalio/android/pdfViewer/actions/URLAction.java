package com.solvalio.android.pdfViewer.actions;

/** URI: opens a web address (or mailto:). */
public class URLAction extends Action {
	private final String url;

	public URLAction(String url) {
		this.url = url;
	}

	@Override
	public String getActionType() {
		return "URI";
	}

	public String getURL() {
		return url;
	}
}
