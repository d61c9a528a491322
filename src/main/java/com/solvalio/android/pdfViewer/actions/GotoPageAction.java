package com.solvalio.android.pdfViewer.actions;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * GoTo: shows a page of the document. The zoom mode is as ActionUtil writes it: 1 Fit, 2 FitH
 * (y), 3 FitV (x), 4 XYZ (x, y, scale); x and y are in page space, top down.
 */
public class GotoPageAction extends Action {
	private final PDFPage page;
	private int x = -1, y = -1, zoomMode;
	private double scale;

	public GotoPageAction(PDFPage page) {
		this.page = page;
	}

	@Override
	public String getActionType() {
		return "GoTo";
	}

	public PDFPage getPage() {
		return page;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
	}
}
