package com.solvalio.android.codec.common;

/** A 1-bit image: rows of getRowStride() bytes, the first pixel in the high bit. */
public class Bitmap {
	public final byte[] data;
	private final int width;
	private final int height;

	public Bitmap(int width, int height) {
		this.width = width;
		this.height = height;
		this.data = new byte[getRowStride() * height];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRowStride() {
		return (width + 7) / 8;
	}
}
