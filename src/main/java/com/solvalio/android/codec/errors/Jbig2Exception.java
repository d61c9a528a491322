package com.solvalio.android.codec.errors;

/** JBIG2 data that cannot be decoded. */
public class Jbig2Exception extends Exception {
	public Jbig2Exception(String message) {
		super(message);
	}
}
