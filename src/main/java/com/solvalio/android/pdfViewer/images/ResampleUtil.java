package com.solvalio.android.pdfViewer.images;

/**
 * Utilities for image resampling calculations.
 */
public abstract class ResampleUtil {
	/**
	 * Computes the scaling factor between the target length and the source
	 * length in real space. When calculating the scale, both lengths are
	 * reduced by 1 to take edge effects into account. A length of 1 is
	 * treated as a special case to avoid division by 0. The first source pixel
	 * is mapped to the first destination pixel, and the last source pixel is
	 * mapped to the last destination pixel.
	 * 
	 * @param src
	 *            length of the source buffer.
	 * @param dest
	 *            length of the destination buffer.
	 * @return the scale between source and destination.
	 */
	public static float computeScale(int src, int dest) {
		float scale;

		// Special case does not adjust length of source buffer.
		if (dest == 1 || src == 1) {
			scale = (float)src / (float)dest;
		} else {
			// Standard scaling by adjusting source buffer.
			scale = (float)(src - 1) / (float)(dest - 1);
		}

		return scale;
	}

	/**
	 * Creates a default filter to which to resample.
	 * 
	 * @return the default filter.
	 */
	protected static FilterKernel createDefaultFilter() {
		return new BoxFilter();
	}

	/**
	 * Creates a list of contributor runs used during the scaling operation.
	 * 
	 * @param scale
	 *            the scale between the source and the destination.
	 * @param dest
	 *            the length of the destination buffer.
	 * @param src
	 *            the length of the source buffer.
	 * @param filter
	 *            the filter kernel supplying radius and weights.
	 * @return the contributors, one per destination pixel.
	 */
	public static Contributor[] createContributors(float scale, int dest, int src, FilterKernel filter) {
		Contributor[] contributors = new Contributor[dest];

		// Initialize the contributors.
		float radius = filter.getRadius();

		if (scale < 1.0f) {
			int size = (int)((radius / scale) * 2.0f + 1.0f);

			for (int i = 0; i < contributors.length; i++) {
				contributors[i] = new Contributor(size);
				contributors[i].init(i, scale, src, filter);
			}
		} else {
			int size = (int)(radius * 2.0f + 1.0f);

			for (int i = 0; i < contributors.length; i++) {
				contributors[i] = new Contributor(size);
				contributors[i].init(i, scale, filter, src);
			}
		}

		return contributors;
	}
}
