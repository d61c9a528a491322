package com.solvalio.android.pdfViewer.images;

/**
 * Basic pixel writer used to indicate color key masks.
 */
public class ColorKeyMaskSource implements PixelWriter {
	/**
	 * Lower bounds of the pixel components to be masked.
	 */
	private int[] minBounds;
	
	/**
	 * Upper bounds of the pixel components to be masked.
	 */
	private int[] maxBounds;

	/**
	 * Creates a pixel writer to write color key masks. The lower and upper
	 * bounds of the color key mask must be provided.
	 * 
	 * @param minBounds
	 *            lower bound of the color key mask in component space.
	 * @param maxBounds
	 *            upper bound of the color key mask in component space.
	 */
	public ColorKeyMaskSource(int[] minBounds, int[] maxBounds) {
		this.minBounds = minBounds;
		this.maxBounds = maxBounds;
	}

	@Override
	public synchronized void writeRegion(int x1, int y1, int x2, int y2, int pitch, int[] pixels) {
		// No optimization for this type of mask.
	}

	@Override
	public synchronized void writeRow(int row, int[][] comps, int[] pixels) {
		int width = pixels.length;

		for (int x = 0; x < width; x++) {
			for (int s = 0; s < comps.length; s++) {
				if (comps[s][x] >= minBounds[s] && comps[s][x] <= maxBounds[s]) {
					pixels[x] &= 0x00ffffffL; // Set to transparent.
				} else {
					pixels[x] |= 0xff000000L; // Set to opaque.
					break;
				}
			}
		}
	}
}
