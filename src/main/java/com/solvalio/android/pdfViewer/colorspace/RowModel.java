package com.solvalio.android.pdfViewer.colorspace;

/**
 * Converts rows of image samples into ARGB pixels through a colour space. The samples of
 * component c at column x are comps[c][x], 0 to 255 over the component's range.
 */
public class RowModel {
	private final ColorSpace space;
	private final float[] color;
	private final float[][] ranges;

	public RowModel(ColorSpace space) {
		this.space = space;
		int n = space.getComponentCount();
		color = new float[n];
		ranges = new float[n][];
		for (int i = 0; i < n; i++)
			ranges[i] = space.getRange(i);
	}

	public void convert(int[][] comps, int[] argb) {
		int n = Math.min(color.length, comps.length);
		int last = -1, lastColor = 0;
		for (int x = 0; x < argb.length; x++) {
			int key = comps[0][x];
			if (n == 1 && key == last) {
				argb[x] = lastColor;
				continue;
			}
			for (int c = 0; c < n; c++)
				color[c] = ranges[c][0] + comps[c][x] / 255f * (ranges[c][1] - ranges[c][0]);
			argb[x] = lastColor = space.toColor(color);
			last = key;
		}
	}
}
