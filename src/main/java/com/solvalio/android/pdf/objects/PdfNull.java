package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.xml.PdfDict;

import java.io.IOException;

/** The null object. It resolves to nothing, so a dictionary entry holding it counts as absent. */
public class PdfNull extends PdfObject {
	@Override
	public PdfDict toNode(String keyClue) {
		return null;
	}

	@Override
	public void write(CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException {
		os.writeString("null");
	}

	@Override
	public boolean isEqual(PdfObject obj) {
		return obj instanceof PdfNull;
	}

	@Override
	public PdfObject resolve() {
		return null;
	}

	@Override
	public String toString() {
		return "null";
	}
}
