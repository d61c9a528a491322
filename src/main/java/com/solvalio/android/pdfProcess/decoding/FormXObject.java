package com.solvalio.android.pdfProcess.decoding;

/** An XObject (form or image) as a content stream draws it: by its resource name. */
public class FormXObject {
	public final String resourceName;

	public FormXObject(String resourceName) {
		this.resourceName = resourceName;
	}
}
