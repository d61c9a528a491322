/*
 * Reads an indirect object at a file offset once and caches it. The header at the offset must
 * repeat the reference's number, generation and obj keyword. The object is then parsed, decrypted
 * with its own number and generation when a handler is given, and tied to its reference.
 */
package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.security.SecurityHandler;

/** An object at a file offset ("n g obj ... endobj"). */
public class OffsetEntry extends XRefEntry {
	private final long offset;
	private PdfObject object;

	public OffsetEntry(long offset) {
		this.offset = offset;
	}

	public OffsetEntry(int offset) {
		this((long) offset);
	}

	@Override
	public void verify(XRefTable document, PdfReference ref) throws PDFException {
		ContentStream in = new ContentStream(document.getContent(), offset);
		if (Parser.nextToken(in).intValue() != ref.getObjectNumber() || !(Parser.nextToken(in).intValue() == ref.getGeneration())
				|| !Parser.nextToken(in).isName(PdfOperator.OBJ))
			throw new PDFException("Cross-reference entry does not point to object " + ref);
	}

	@Override
	public synchronized PdfObject readObject(XRefTable document, SecurityHandler security, PdfReference ref) throws PDFException {
		if (object == null) {
			verify(document, ref);
			ContentStream in = new ContentStream(document.getContent(), offset);
			PdfObject obj = Parser.readIndirectObject(in, document);
			// A null result is not cached, so the next call reads the file again.
			if (obj == null)
				return null;
			if (security != null)
				obj.decrypt(security, ref.getObjectNumber(), ref.getGeneration());
			// As parent, the reference lets markChanged reach the document.
			if (obj instanceof PdfCompositeObject)
				((PdfCompositeObject) obj).setReference(ref);
			object = obj;
		}
		return object;
	}
}
