package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.SecurityHandler;

/** An object held in memory: new, or changed since it was read. */
public class DirectEntry extends XRefEntry {
	private final PdfObject object;

	public DirectEntry(PdfObject object) {
		this.object = object;
	}

	@Override
	public PdfObject readObject(XRefTable document, SecurityHandler security, PdfReference ref) {
		return object;
	}
}
