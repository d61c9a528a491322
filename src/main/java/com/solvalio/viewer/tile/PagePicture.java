package com.solvalio.viewer.tile;

import android.graphics.Picture;

import com.solvalio.android.pdf.render.PDFPicture;
import com.solvalio.android.pdfProcess.PDFPage;

/** What a page's tiles are drawn from: the page itself, or a picture of the error that kept it from loading. */
public class PagePicture {
	final PDFPage page;
	final Object picture;

	public PagePicture(PDFPicture picture, PDFPage page) {
		this.picture = picture;
		this.page = page;
	}

	public PagePicture(Picture picture, PDFPage page) {
		this.picture = picture;
		this.page = page;
	}
}
