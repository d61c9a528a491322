package com.solvalio.android.pdf.render;

import android.graphics.Canvas;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A page ready to be drawn again and again (the viewer's tiles each draw a piece of it): its
 * content with the appearances of its annotations, in points from the top left corner of the
 * page as shown.
 */
public class PDFPicture {
	private final PDFPage page;

	public PDFPicture(PDFPage page) {
		this.page = page;
	}

	public PDFPage getPage() {
		return page;
	}

	public void draw(Canvas canvas) throws PDFException {
		int w = Math.max(1, Math.round(page.getDisplayWidth()));
		int h = Math.max(1, Math.round(page.getDisplayHeight()));
		int save = canvas.save();
		canvas.scale(page.getDisplayWidth() / w, page.getDisplayHeight() / h);
		page.draw(canvas, w, h, true);
		canvas.restoreToCount(save);
	}
}
