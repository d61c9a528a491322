/*
 * Holds per-decode fields: a four-byte scratch array, columns, height and flags.
 */
package com.solvalio.android.codec.bitmap;

import com.solvalio.android.codec.common.Bitmap;

public class DecodeContext {
	boolean eolPresent;
	byte scratch[] = new byte[4];
	int columns;
	int height;
	Bitmap tables;
	boolean blackFirst;
}
