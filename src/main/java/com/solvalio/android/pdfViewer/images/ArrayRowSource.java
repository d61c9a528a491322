/*
 * Serves image samples from an in-memory table holding one int[] of component values per pixel,
 * addressed row-major by pixel position.
 */
package com.solvalio.android.pdfViewer.images;

/**
 * A row source for an array based pipeline.
 */
public class ArrayRowSource implements RowSource {
	private int[][]rows;
	private int rowStride;
	private int componentCount;
	
	public ArrayRowSource(int[][] t_rows, int t_width, int t_componentCount) {
		rows = t_rows;
		rowStride = t_width;
		componentCount = t_componentCount;
	}
	
	@Override
	public int getComponentCount() {
		return componentCount;
	}
	
	@Override
	public int[] readRow(int t_srcX, int t_srcY, int[] t_row) {
		// Converts (x, y) into a flat pixel index. For example, with width 10, x=3 and y=2 give
		// index 23.
		int rowOffset = t_srcY * rowStride + t_srcX;
		
		// Copies only componentCount values, so t_row needs at least that many slots; it is filled
		// in place and returned.
		for (int i = 0; i < componentCount; i++) {
			t_row[i] = rows[rowOffset][i];
		}
		
		return t_row;
	}
}
