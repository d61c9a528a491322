package com.solvalio.android.pdfViewer.fonts.encoding;

/** Encodes text strings of the document (PDFDocEncoding, PDF 1.7 7.9.2.2). */
public class FontTextEncoder {
	private static final FontTextEncoder INSTANCE = new FontTextEncoder();

	public static FontEncoding getDefault() {
		return FontEncoding.getEncoding("PDFDocEncoding");
	}

	public static FontTextEncoder getInstance() {
		return INSTANCE;
	}

	/** PDFDocEncoding codes of the text; see FontEncoding.encode. */
	public byte[] encode(String text, boolean strict) {
		return getDefault().encode(text, strict);
	}

	public byte[] toBytes(String text, boolean strict) {
		return encode(text, strict);
	}

	public static byte[] toBytes(String text) {
		return INSTANCE.encode(text, false);
	}
}
