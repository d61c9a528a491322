/*
 * Decodes the whole file as ISO-8859-1, so each character index equals its byte offset. It records
 * an offset entry for each "number generation obj" header and keeps the last trailer dictionary
 * that has a Root entry. A header whose dictionary reads /Type /XRef also sets the offset of the
 * cross-reference stream.
 */
package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rebuilds the cross-reference information of a damaged file by finding every "n g obj" and
 * every trailer; later ones (incremental updates) win.
 */
public class DocumentScanner {
	/**
	 * The lookbehind stops a match from starting inside a longer number. Ten digits may still
	 * overflow int, and the parse below skips those matches.
	 */
	private static final Pattern OBJ = Pattern.compile("(?<![0-9])(\\d{1,10})[ \\t\\r\\n\\f\\x00]+(\\d{1,5})[ \\t\\r\\n\\f\\x00]+obj\\b");
	private static final Pattern XREF_TYPE = Pattern.compile("/Type\\s*/XRef\\b");

	public ScanResult scan(XRefTable document, ContentStream start) throws IOException, PDFException {
		int length = (int) start.getContent().length();
		byte[] bytes = new byte[length];
		int done = 0;
		while (done < length) {
			int n = start.getContent().read(done, bytes, done, length - done);
			if (n <= 0)
				break;
			done += n;
		}
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		ScanResult result = new ScanResult();
		Matcher m = OBJ.matcher(text);
		while (m.find()) {
			int num;
			try {
				num = Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				continue; // object number out of range: not a usable match
			}
			int gen = Integer.parseInt(m.group(2));
			// For "12 0 obj" at offset 500, the entry is object 12, generation 0,
			// OffsetEntry(500), the offset where the number starts.
			result.entries.put(new PdfReference(document, num, gen), new OffsetEntry((long) m.start()));
			result.maxObjectNumber = Math.max(result.maxObjectNumber, num);
			int end = text.indexOf("stream", m.end());
			// The dictionary is sought up to the next "stream" keyword, at most 4096 characters
			// on, or within 1024 characters when no keyword follows.
			String head = text.substring(m.end(), end < 0 ? Math.min(text.length(), m.end() + 1024) : Math.min(end, m.end() + 4096));
			if (XREF_TYPE.matcher(head).find())
				result.xrefStreamOffset = m.start();
		}
		for (int t = text.indexOf("trailer"); t >= 0; t = text.indexOf("trailer", t + 7)) {
			try {
				// Parsing starts after the seven letters of "trailer", while xrefOffset records
				// the keyword's own offset.
				PdfObject dict = Parser.nextObject(new ContentStream(start.getContent(), t + 7), document);
				if (dict instanceof PdfDictionary && ((PdfDictionary) dict).getRaw("Root") != null) {
					result.trailer = (PdfDictionary) dict;
					result.xrefOffset = t;
				}
			} catch (PDFException e) {
				// a damaged trailer: keep looking
			}
		}
		return result;
	}
}
