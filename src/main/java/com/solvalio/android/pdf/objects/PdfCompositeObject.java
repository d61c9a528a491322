package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.render.XRefTable;

import java.util.Hashtable;
import java.util.Set;

/**
 * A container object (dictionary, array, stream). Dictionaries and arrays name the same
 * operations differently (valueIterator/elementIterator, referenceIterator/flatIterator,
 * resolveInPlace/resolveReferences, markChanged/markModified): each name here falls back on
 * the other, and each subclass implements one of them.
 */
public abstract class PdfCompositeObject extends PdfResolvable {
	/** Walks the direct values of the container. */
	public interface ElementCursor {
		boolean hasNext();

		PdfObject next();
	}

	/** Data derived from the object (decoded stream data, parsed content), dropped on copy. */
	protected Object cache;
	private boolean changed;

	public abstract PdfObject shallowCopy();

	public abstract PdfCompositeObject deepCopy();

	/** The indirect object gets its reference as parent. */
	public void setReference(PdfReference ref) {
		setParent(ref);
	}

	/**
	 * Tells the document that the indirect object holding this container changed, so that it is
	 * written on saving.
	 */
	public void markChanged() {
		cache = null;
		if (changed)
			return;
		PdfResolvable top = this;
		while (top.getParent() != null && !(top.getParent() instanceof PdfReference))
			top = top.getParent();
		PdfReference ref = top.asReference();
		XRefTable doc = ref != null ? ref.getDocument() : null;
		if (doc != null) {
			changed = true;
			doc.setObject(ref, top);
		}
	}

	public void markModified() {
		markChanged();
	}

	@Override
	public PdfResolvable copyDeep(Hashtable references, String collisionKey) throws PDFException {
		return resolveWithPrefix(references, collisionKey);
	}

	public void resolveInPlace(Hashtable mappings) throws PDFException {
		resolveInPlaceWithPrefix(mappings, "");
	}

	public void resolveInPlaceWithPrefix(Hashtable mappings, String prefix) throws PDFException {
		resolveReferences(mappings, prefix);
	}

	public void resolveReferences(Hashtable mappings) throws PDFException {
		resolveInPlace(mappings);
	}

	public void resolveReferences(Hashtable mappings, String prefix) throws PDFException {
		resolveInPlaceWithPrefix(mappings, prefix);
	}

	public ElementCursor cursor() {
		return valueIterator();
	}

	public ElementCursor valueIterator() {
		return elementIterator();
	}

	public ElementCursor elementIterator() {
		return valueIterator();
	}

	public ReferenceCursor referenceIterator() {
		return flatIterator();
	}

	public ReferenceCursor flatIterator() {
		return referenceIterator();
	}

	@Override
	protected void collectReferences(Set collector) throws PDFException {
		for (ReferenceCursor c = referenceIterator(); c.hasNext();) {
			PdfReference ref = c.next().getValue();
			if (ref != null && collector.add(ref))
				ref.collectReferences(collector);
		}
	}
}
