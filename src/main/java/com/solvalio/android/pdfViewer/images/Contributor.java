package com.solvalio.android.pdfViewer.images;

/**
 * The source pixels that make up one destination pixel in resampling, and their weights
 * (normalized to add up to 1).
 */
public class Contributor {
	public final int[] pixels;
	public final float[] weights;
	public int count;

	public Contributor(int size) {
		pixels = new int[size];
		weights = new float[size];
	}

	/** Downscaling (scale below 1): the filter is widened to cover 1 / scale source pixels. */
	public void init(int dest, float scale, int srcLength, FilterKernel filter) {
		fill(dest / scale, filter.getRadius() / scale, scale, srcLength, filter);
	}

	/** Upscaling: the filter keeps its radius in source pixels. */
	public void init(int dest, float scale, FilterKernel filter, int srcLength) {
		fill(dest * scale, filter.getRadius(), 1, srcLength, filter);
	}

	private void fill(float center, float radius, float weightScale, int srcLength, FilterKernel filter) {
		count = 0;
		float total = 0;
		for (int i = (int) Math.ceil(center - radius); i <= (int) Math.floor(center + radius) && count < pixels.length; i++) {
			float w = filter.weight((center - i) * weightScale);
			if (w == 0)
				continue;
			pixels[count] = i < 0 ? 0 : i >= srcLength ? srcLength - 1 : i;
			weights[count++] = w;
			total += w;
		}
		for (int i = 0; i < count && total != 0; i++)
			weights[i] /= total;
	}
}
