/*
 * GoToR action that stores a target file and page; the inherited perform passes it to Host.show,
 * which does the navigation.
 */
package com.solvalio.android.pdfViewer.actions;

/** GoToR: shows a page (1-based) of another PDF file. */
public class GotoPageRemoteAction extends Action {
	private final String fileName;
	/**
	 * Stored as given; nothing here checks it against the other file's pages.
	 */
	private final int pageNumber;

	public GotoPageRemoteAction(String fileName, int pageNumber) {
		this.fileName = fileName;
		this.pageNumber = pageNumber;
	}

	@Override
	public String getActionType() {
		return "GoToR";
	}

	public String getFileName() {
		return fileName;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
