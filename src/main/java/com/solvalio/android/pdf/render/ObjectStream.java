/*
 * Parses an object stream lazily. The first lookup fetches the stream as generation 0 of its
 * number, reads the number/offset table and keeps the decoded bytes. Each object is then parsed on
 * request and cached by object number. Lookups are synchronized, so one caller at a time fills the
 * table and the cache.
 */
package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PeekInputStream;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An object stream (/Type /ObjStm): N pairs "number offset" then the objects, offsets counted
 * from /First. Its objects are not encrypted one by one; the stream as a whole is.
 */
public class ObjectStream {
	private final Integer objectNumber;
	private final XRefTable document;
	private byte[] data;
	private int first;
	/**
	 * Object number to offset, counted from /First.
	 */
	private final Map<Integer, Integer> offsets = new HashMap<Integer, Integer>();
	private final Map<Integer, PdfObject> objects = new HashMap<Integer, PdfObject>();

	public ObjectStream(Integer objectNumber, XRefTable document) {
		this.objectNumber = objectNumber;
		this.document = document;
	}

	private void load() throws PDFException {
		PdfObject obj = document.getObject(new PdfReference(document, objectNumber, 0));
		if (!(obj instanceof PDFStream))
			throw new PDFException("Missing object stream " + objectNumber);
		PDFStream stream = (PDFStream) obj;
		byte[] bytes = stream.getBytes();
		first = GeometryUtils.toInt(stream.getResolved("First"));
		int n = GeometryUtils.toInt(stream.getResolved("N"));
		PeekInputStream in = new PeekInputStream(new ByteArrayInputStream(bytes));
		for (int i = 0; i < n; i++) {
			int num = Parser.nextToken(in).intValue();
			offsets.put(num, Parser.nextToken(in).intValue());
		}
		// data is assigned last, so a failed load leaves it null and the next lookup tries again.
		data = bytes;
	}

	public synchronized PdfObject getObject(PdfReference ref) throws PDFException {
		if (data == null)
			load();
		Integer num = ref.getObjectNumber();
		PdfObject obj = objects.get(num);
		Integer off = offsets.get(num);
		// A number absent from the table, or an offset at or past the end of the data, gives null.
		// With /First 40 and offset 15, parsing starts at byte 55.
		if (obj == null && off != null && first + off < data.length) {
			PeekInputStream in = new PeekInputStream(new ByteArrayInputStream(data, first + off, data.length - first - off));
			obj = Parser.nextObject(in, document);
			if (obj instanceof PdfCompositeObject)
				((PdfCompositeObject) obj).setReference(ref);
			objects.put(num, obj);
		}
		return obj;
	}
}
