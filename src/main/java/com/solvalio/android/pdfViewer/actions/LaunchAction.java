/*
 * Launch action holding only a file name; the inherited perform passes it to Host.show, which
 * opens it.
 */
package com.solvalio.android.pdfViewer.actions;

/** Launch: opens a file. */
public class LaunchAction extends Action {
	private final String fileName;

	public LaunchAction(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String getActionType() {
		return "Launch";
	}

	public String getFileName() {
		return fileName;
	}
}
