package com.solvalio.android.xml;

/** XML data (XFDF, XDP, XFA) that cannot be read. */
public class XfdfException extends Exception {
	public XfdfException(String message, Throwable cause) {
		super(message, cause);
	}
}
