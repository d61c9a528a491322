package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.objects.PdfDictionary;

import java.util.Hashtable;

/** What a whole-file scan found: object offsets, the trailer and the last xref stream. */
public class ScanResult {
	public Hashtable entries = new Hashtable();
	public int maxObjectNumber;
	public long xrefOffset;
	public PdfDictionary trailer;
	public long xrefStreamOffset = -1;
}
