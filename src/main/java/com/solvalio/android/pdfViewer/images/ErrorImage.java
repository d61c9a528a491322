/*
 * Stands in for an image that could not be read. Drawing it only paints the placeholder, and it
 * reports null for its source, mask, decode array and colour space, keeping only the size it was
 * given.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;

/** An image that could not be read: drawn as the placeholder. */
public class ErrorImage extends BaseImage {
	private final int width, height;

	public ErrorImage(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		drawPlaceholder(canvas);
	}

	/**
	 * Returns null because draw is overridden and never asks for a source.
	 */
	@Override
	public ImageData createSource() {
		return null;
	}

	@Override
	public SoftMask getMask() {
		return null;
	}

	@Override
	public double[] getDecode() {
		return null;
	}

	@Override
	public ColorSpace getColorSpace() {
		return null;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
