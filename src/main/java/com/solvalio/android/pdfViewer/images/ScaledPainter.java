package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RowModel;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

import java.lang.reflect.Array;

/**
 * Renders pixel rows from a color space to RGB, then scales them to
 * a bounding rectangle.
 */
public class ScaledPainter implements ImageRenderer {

	/**
	 * Color space to paint the image with.
	 */
	private ColorSpace colorSpace;
	
	/**
	 * Painter that draws the scaled RGB rows.
	 */
	private ImageRenderer innerPainter;
	
	/**
	 * RowModel used by the innerPainter
	 */
	private RowModel innerColorModel;
	
	/**
	 * Width that the image will appear on the page.
	 */
	private int targetWidth;
	
	/**
	 * Height that the image will appear on the page.
	 */
	private int targetHeight;
	
	/**
	 * X direction scale
	 */
	private float scaleX;
	
	/**
	 * Y direction scale
	 */
	private float scaleY;
	
	/**
	 * Buffer for rows scaled to the target width.
	 */
	private int[][] channelRows;
	
	/**
	 * Buffer for the row converted from the source colorspace to RGB.
	 */
	private int[] sourceRow;
	
	/**
	 * Constructor. Creates a new painter with the given color space and alpha source.
	 * 
	 * @param colorSpace
	 *            colorspace.
	 * @param alphaSource
	 *            alpha source.
	 * @param sourceWidth
	 *            width of the image.
	 * @param sourceHeight
	 * 			  height of the image
	 * @param targetWidth
	 * 			  width that the image will appear on the page
	 * @param targetHeight
	 * 			  height that the image will appear on the page
	 */
	public ScaledPainter(ColorSpace colorSpace, PixelWriter alphaSource, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
		this.colorSpace = colorSpace;
		this.innerPainter = new RowPainter(RgbColorSpace.getDefault(), alphaSource, targetWidth);
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.scaleX = (float) targetWidth / (float) sourceWidth;
		this.scaleY = (float) targetHeight / (float) sourceHeight;
		this.channelRows = (int[][]) Array.newInstance(int.class, new int[] {3, targetWidth});
		this.sourceRow = new int[sourceWidth];
	}
	
	@Override
	public RowModel getColorMap() {
		innerColorModel = innerPainter.getColorMap();
		
		return colorSpace.getRowModel();
	}

	@Override
	public void paintRow(int rowNumber, int[][] rows, Canvas rasterGraphics, Paint paint, RowModel rowModel) {
		// Convert image to RGB row
		rowModel.convert(rows, sourceRow);
		
		// Scale RGB independently
		for (int x = 0; x < targetWidth; x++) {
			int sourceX = (int) ((float) x / scaleX);
			
			channelRows[0][x] = ((sourceRow[sourceX] >> 16) & 0xff);
			channelRows[1][x] = ((sourceRow[sourceX] >> 8) & 0xff);
			channelRows[2][x] = ((sourceRow[sourceX] >> 0) & 0xff);
		}
		
		// Destination rows covered by this source row, clamped to the target height
		int firstRow = (int) ((float) rowNumber * scaleY);
		int lastRow = (int) ((float) (rowNumber + 1) * scaleY);
		lastRow = lastRow >= targetHeight ? targetHeight - 1 : lastRow;
		
		for (int i = firstRow; i <= lastRow; i++) {
			innerPainter.paintRow(i, channelRows, rasterGraphics, paint, innerColorModel);
		}
	}
}
