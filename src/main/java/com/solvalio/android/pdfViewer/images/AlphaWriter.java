/*
 * Overwrites the alpha byte of packed ARGB pixels with values read row by row from a RasterBitmap,
 * leaving the color bytes untouched. Both write methods fill one shared row buffer and then merge
 * it into the destination, so they are synchronized.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.raster.RasterBitmap;

public class AlphaWriter implements PixelWriter {
	private int[] rowBuffer;
	
	private RasterBitmap source;
	
	public AlphaWriter(RasterBitmap t_raster) {
		source = t_raster;
		// Sized to the source width, so readRow can fill one full source row and any x below that
		// width can be indexed.
		rowBuffer = new int[source.getWidth()];
	}
	
	@Override
	public synchronized void writeRegion(int t_destLeft, int t_destTop, int t_destRight, int t_destBottom, int t_destStride, 
			int[] t_destRaster) {
		for (int y = t_destTop; y < t_destBottom; ++y) {
			source.readRow(y, rowBuffer);
			
			// Destination rows start at t_destTop, so the first written row lands at offset 0.
			int yOffset = (y - t_destTop) * t_destStride;
			
			for (int x = t_destLeft; x < t_destRight; ++x) {
				int offset = yOffset + x;
				
				// Clears the alpha byte and then ORs in the source value shifted into the top
				// byte. For example, 128 gives 0x80000000 in the alpha position.
				t_destRaster[offset] &= 0x00FFFFFF;
				t_destRaster[offset] |= rowBuffer[x] << 24;
			}
		}
	}

	@Override
	public synchronized void writeRow(int t_destY, int[][] t_sourceData, int[] t_destRaster) {
		source.readRow(t_destY, rowBuffer);
		
		// Walks the whole destination row, so rowBuffer must hold at least t_destRaster.length
		// entries.
		for (int x = 0; x < t_destRaster.length; ++x) {
			t_destRaster[x] &= 0x00FFFFFF;
			t_destRaster[x] |= (rowBuffer[x] << 24);
		}
	}
}
