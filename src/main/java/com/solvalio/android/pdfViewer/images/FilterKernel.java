package com.solvalio.android.pdfViewer.images;

/**
 * Filter kernel used to obtain and compute filter weights.
 */
public abstract class FilterKernel {
	/**
	 * Sampling radius of the filter.
	 */
	private float radius;
	
	/**
	 * Default constructor. Sets the sampling radius to its default.
	 * 
	 * @see #getDefaultRadius()
	 */
	public FilterKernel() {
		setRadius(getDefaultRadius());
	}
	
	/**
	 * Returns the default sampling radius for this kernel.
	 * 
	 * @return default sampling radius.
	 */
	public abstract float getDefaultRadius();
	
	/**
	 * Calculates the kernel weight for the given value.
	 * 
	 * @param x
	 *            value to calculate.
	 * @return the kernel weight at the given x
	 */
	public abstract float weight(float x);
	
	/**
	 * Returns the name of the kernel.
	 * 
	 * @return kernel name.
	 */
	public abstract String getName();

	/**
	 * Sets the sampling radius of the filter.
	 * 
	 * @param radius
	 *            new sampling radius.
	 */
	public void setRadius(float radius) {
		if (radius <= 0.0f) {
			throw new IllegalArgumentException("Sampling radius must be larger than 0.0f.");
		}

		this.radius = radius;
	}

	/**
	 * Returns the sampling radius of the filter.
	 * 
	 * @return sampling radius.
	 */
	public float getRadius() {
		return radius;
	}
}
