package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.render.XRefTable;

import java.util.Hashtable;
import java.util.Set;

/**
 * An object that lives in a document: it knows its parent (the container holding it, or the
 * reference of an indirect object) and can be copied with its references mapped.
 */
public abstract class PdfResolvable extends PdfObject {
	protected PdfResolvable parent;

	public PdfResolvable getParent() {
		return parent;
	}

	public void setParent(PdfResolvable parent) {
		this.parent = parent;
	}

	@Override
	public XRefTable getDocument() {
		return parent != null ? parent.getDocument() : null;
	}

	/** The reference of this indirect object, or null. */
	public PdfReference asReference() {
		return parent instanceof PdfReference ? (PdfReference) parent : null;
	}

	/** Replace the object behind this one (for references). */
	public void setObject(PdfObject obj) {
	}

	/**
	 * Copy this object, mapping references through the table (old reference to new one).
	 */
	public abstract PdfResolvable copyDeep(Hashtable references, String collisionKey) throws PDFException;

	public PdfResolvable copy(Hashtable references) throws PDFException {
		return copyDeep(references, "");
	}

	public PdfResolvable resolveWith(Hashtable mappings) throws PDFException {
		return resolveWithPrefix(mappings, "");
	}

	public PdfResolvable resolveWithPrefix(Hashtable mappings, String prefix) throws PDFException {
		return copyDeep(mappings, prefix);
	}

	/** Adds the references reachable from this object to the collector. */
	protected void collectReferences(Set collector) throws PDFException {
	}
}
