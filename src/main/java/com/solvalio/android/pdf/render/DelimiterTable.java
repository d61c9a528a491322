package com.solvalio.android.pdf.render;

/** Character classes of PDF syntax: 0 regular, 1 white space, 2 delimiter. */
public final class DelimiterTable {
	public static final int[] CHAR_TYPES = new int[256];
	static {
		for (char c : new char[] { 0, '\t', '\n', '\f', '\r', ' ' })
			CHAR_TYPES[c] = 1;
		for (char c : "()<>[]{}/%".toCharArray())
			CHAR_TYPES[c] = 2;
	}

	private DelimiterTable() {
	}
}
