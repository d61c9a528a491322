package com.solvalio.android.pdf.render;

/** Tests on single bytes of PDF syntax. */
public final class CharClassifier {
	private CharClassifier() {
	}

	public static boolean isWhitespace(byte b) {
		return DelimiterTable.CHAR_TYPES[b & 0xff] == 1;
	}

	/** White space or a delimiter: a byte that ends a token. */
	public static boolean isSeparator(byte b) {
		return DelimiterTable.CHAR_TYPES[b & 0xff] != 0;
	}
}
