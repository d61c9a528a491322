/*
 * Stores a page with an array of numbers read by position: index 0 as x, 1 as y, 3 as height, and
 * 2 as the height used when x is 0 or 7. It turns y into an integer origin that depends on the
 * page rotation.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdfProcess.PDFPage;

public class PageBounds {

	
	private double[] values;
	private PDFPage page;
	
	public PageBounds(PDFPage page, double[] values) {
		this.page = page;
		this.values = values;
	}
	
	public PDFPage getPage() {
		return page;
	}
	
	public int getY() {
		return (int)values[1];
	}

	/**
	 * Negative rotation is raised to zero or above; for example, -90 becomes 270. Multiples of 360
	 * subtract the chosen height from the crop box bottom, 270 measures y from the crop box right,
	 * 180 gives the chosen height, 90 keeps y, and any other angle gives 0.
	 */
	public int getRotatedOrigin() {
		double height = values[1];
		if (getX() == 0 || getX() == 7)
			height = values[2];
		
		int rotation = page.getPageRotation();		
		while (rotation < 0) rotation = rotation + 360;
		
		double rotatedY = values[1];
		
		if (rotation % 360 == 0)
			rotatedY = page.getCropBox().bottom - height;
		else if (rotation % 270 == 0)
			rotatedY = page.getCropBox().right - rotatedY;
		else if (rotation % 180 == 0)
			rotatedY = height;
		else if (rotation % 90 != 0)
			rotatedY = 0;
		
		
		return (int) rotatedY;
		
	}

	public double getHeight() {
		return values[3];
	}
	
	public double getX() {
		return values[0];
	}
}
