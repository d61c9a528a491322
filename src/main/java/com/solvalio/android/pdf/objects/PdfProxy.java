/*
 * Wraps a single object so that a container can hold it while queries, output and equality tests
 * go straight to that object. Copies keep the wrapping, except copyDeep, which hands back the
 * target's own mapped copy. As a container it offers exactly one value, the target, and the
 * reference slots of a composite target.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.xml.PdfDict;

import java.io.IOException;

/**
 * Stands in a container for an object of another document; importing (XRefTable) puts the
 * target itself in its place.
 */
public class PdfProxy extends PdfCompositeObject {
	private final PdfObject target;

	public PdfProxy(PdfObject target) {
		this.target = target;
	}

	public PdfObject getTarget() {
		return target;
	}

	@Override
	public PdfObject resolve() throws PDFException {
		return target.resolve();
	}

	@Override
	public PdfDict toNode(String keyClue) throws PDFException {
		return target.toNode(keyClue);
	}

	@Override
	public void write(CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException, PDFException {
		target.write(os, sc, n, g);
	}

	@Override
	public boolean isEqual(PdfObject obj) throws PDFException {
		// A proxy on the other side is unwrapped too, so two proxies compare by their targets.
		return target.isEqual(obj instanceof PdfProxy ? ((PdfProxy) obj).target : obj);
	}

	@Override
	public PdfObject shallowCopy() {
		return new PdfProxy(target);
	}

	@Override
	public PdfCompositeObject deepCopy() {
		return new PdfProxy(target instanceof PdfCompositeObject ? ((PdfCompositeObject) target).deepCopy() : target);
	}

	@Override
	public PdfResolvable copyDeep(java.util.Hashtable references, String collisionKey) throws PDFException {
		// A target that is not resolvable is not copied, and this same proxy is returned.
		return target instanceof PdfResolvable ? ((PdfResolvable) target).copyDeep(references, collisionKey) : this;
	}

	@Override
	public ElementCursor valueIterator() {
		// One-shot cursor: hasNext is true until next() has been called once.
		return new ElementCursor() {
			private boolean done;

			public boolean hasNext() {
				return !done;
			}

			public PdfObject next() {
				done = true;
				return target;
			}
		};
	}

	@Override
	public ReferenceCursor referenceIterator() {
		return target instanceof PdfCompositeObject ? ((PdfCompositeObject) target).referenceIterator()
				: new PdfArray().flatIterator();
	}
}
