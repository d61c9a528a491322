/*
 * Holds an eight-byte buffer, a width and three boolean decoding flags.
 */
package com.solvalio.android.codec.bitmap;

public class DecodeState {
	byte			buffer[]	= new byte[8];
	int				width;
	boolean			byteAligned;
	boolean			encodedByteAlign;
	boolean			inverted;
}
