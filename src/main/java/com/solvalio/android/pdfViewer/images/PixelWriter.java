package com.solvalio.android.pdfViewer.images;

public interface PixelWriter {
	/**
	 * Writes values into a region of the destination raster.
	 */
	void writeRegion(int t_destLeft, int t_destTop, int t_destRight, int t_destBottom, int t_destStride, int[] t_destRaster);

	/**
	 * Writes values for the row at t_destY into t_destRaster.
	 */
	void writeRow(int t_destY, int[][] t_sourceData, int[] t_destRaster);
}
