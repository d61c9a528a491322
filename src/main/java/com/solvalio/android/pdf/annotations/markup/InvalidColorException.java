package com.solvalio.android.pdf.annotations.markup;

/** A colour array (/C, /IC, /MK /BC …) with a number of components that is no colour space's. */
public class InvalidColorException extends Exception {
	public InvalidColorException() {
		super("Invalid color");
	}
}
