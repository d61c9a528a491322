package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.render.XRefTable;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

public class PdfReference extends PdfResolvable
{
	private int objectNumber;
	private int generation;
	private XRefTable document;

	public PdfReference (XRefTable doc, int objectNumber, int generation)
	{
		this.objectNumber = objectNumber;
		this.generation = generation;
		document = doc;
	}

	/**
	 * Create a reference from a owning PdfResolvable to the referencing
	 * PdfObject. If the owning resolvable is not attached to a document, a
	 * headless reference is returned.
	 * 
	 * @param resolvable
	 *            The object which acts as the parent of the new reference.
	 * @param obj
	 *            The object to reference from the resolvable.
	 * @return A PdfReference to be added as an element of the existing object
	 * @throws PDFException
	 */
	public static PdfReference createReference(PdfResolvable resolvable, PdfObject obj) throws PDFException {
		XRefTable document = resolvable.getDocument();
		if ( document == null ) {
			return new PdfHeadlessReference(obj);
		} else if ( obj instanceof PdfResolvable ) {
			return createReferenceFor(document, (PdfResolvable)obj);
		} else {
			return document.registerObject(obj);
		}
	}

	/**
	 * Create a reference from the referencing document to the resolvable
	 * object. A resolvable from another document is registered directly. A
	 * resolvable of the same document whose parent is already a reference
	 * reuses that reference; otherwise the resolvable (a shallow copy for
	 * composite objects) is registered.
	 */
	private static PdfReference createReferenceFor(XRefTable document, PdfResolvable or) throws PDFException {
		if ( or.getDocument() != document ) {
			return document.registerObject(or);
		} else {
			if ( or.getParent() instanceof PdfReference ) {
				return (PdfReference) or.getParent();
			} else {
				PdfResolvable newOR = or instanceof PdfCompositeObject ?
						(PdfResolvable) ((PdfCompositeObject) or).shallowCopy() :
						or;
				return document.registerObject(newOR);
			}
		}
	}

	@Override
	public PdfDict toNode(String keyClue) {
		return null;
	}

	@Override
	public PdfResolvable copy(Hashtable references) throws PDFException {
		return copyDeep(references, "");
	}

	@Override
	public PdfResolvable copyDeep(Hashtable references, String collisionKey) throws PDFException {
		PdfReference newRef = (PdfReference) references.get(this);
		if (newRef == null) {
			PdfObject obj = resolve();
			if ( obj != null ) {

				if (obj instanceof PdfCompositeObject) {
					obj = ((PdfCompositeObject) obj).shallowCopy();
				}

				newRef = new PdfHeadlessReference(obj);
				references.put(this, newRef);

				if (obj instanceof PdfCompositeObject) {
					((PdfCompositeObject) obj).resolveReferences(references, collisionKey);
				}
			}
		}
		return newRef;
	}
	
	@Override
	protected void collectReferences ( Set collector ) throws PDFException {
		PdfObject obj = resolve();
		if (obj != null) {
			if (obj instanceof PdfCompositeObject) {
				((PdfCompositeObject) obj).collectReferences(collector);
			}
		}
	}

	@Override
	public void write (CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException
	{
		os.writeString(objectNumber + " " + generation + " R"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Attach this reference to an existing document. For a reference that
	 * already belongs to a document this does nothing.
	 * @throws PDFException
	 */
	public void attach(XRefTable doc) throws PDFException {
	}

	public void writeReference (ContentStreamWriter os)
	{
		os.writeString(objectNumber + " " + generation + " R"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean isEqual (PdfObject obj) throws PDFException
	{
		if (obj instanceof PdfReference)
			obj = obj.resolve();
		PdfObject resolved = resolve();
		return resolved != null && resolved.isEqual (obj);
	}

	@Override
	public double doubleValue () 
	{
		try {
			PdfObject obj = resolve();
			if (obj != null)
				return obj.doubleValue();
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
		return 0;
	}
	
	@Override
	public void setObject(PdfObject obj) {
		document.setObject(this, obj);
	}
	
	@Override
	public int intValue () 
	{
		try {
			PdfObject obj = resolve();
			if (obj != null)
				return obj.intValue();
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
		return 0;
	}

	@Override
	public PdfObject resolve() throws PDFException {
		PdfObject obj = document.getObject (this);
		if ( obj == null ) {
			return null;
		} else {
			return obj.resolve();
		}
	}

	@Override
	public boolean equals (Object obj)
	{
		if (obj instanceof PdfReference)
		{
			PdfReference pr = (PdfReference) obj;
			return (pr.objectNumber == objectNumber && pr.generation == generation && pr.document == document);
		}
		return false;
	}

	/**
	 * Return the document this reference belongs to
	 */
	@Override
	public XRefTable getDocument() {
		return document;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfResolvable#asReference()
	 */
	@Override
	public PdfReference asReference ()
	{
		return this;
	}

	@Override
	public int hashCode ()
	{
		int hash = objectNumber ^ generation;
		hash = hash ^ document.hashCode();
		return hash;
	}
	
	@Override
	public PdfResolvable getParent() {
		return null;
	}

	@Override
	public String toString ()
	{
		return objectNumber + " " + generation + " R"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the generation
	 */
	public int getGeneration ()
	{
		return generation;
	}

	/**
	 * @return the objectNumber
	 */
	public int getObjectNumber ()
	{
		return objectNumber;
	}

}
