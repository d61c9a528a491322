package com.solvalio.android.pdfProcess;

/** How PDFCanvas.drawBitmap stores an image: lossless (Flate) or as JPEG. */
public class ImageParam {
	public static final int COMPRESSION_FLATE = 0;
	public static final int COMPRESSION_JPEG = 1;

	private final int compression;
	private int jpegQuality = 90;

	public ImageParam() {
		this(COMPRESSION_FLATE);
	}

	public ImageParam(int compression) {
		this.compression = compression;
	}

	public int getCompression() {
		return compression;
	}

	public int getJpegQuality() {
		return jpegQuality;
	}
}
