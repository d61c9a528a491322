package com.solvalio.android.codec.bitmap;

/** A segment of JBIG2 data, found by its number (ParseContext.findElement). */
public class Element {
	public int id;
}
