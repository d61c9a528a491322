/*
 * A reference that points straight at an in-memory object instead of an object number in a
 * document. PdfReference.createReference returns one when the owner has no document, and copyDeep
 * returns one for each copied target. Resolving goes through the held target, and equality and
 * hashing use that target.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.render.XRefTable;
import com.solvalio.android.pdf.support.CountingOutputStream;

import java.io.IOException;

public class PdfHeadlessReference extends PdfReference
{

	private PdfObject target;

	public PdfHeadlessReference (PdfObject target)
	{
		// Passes a null document with number and generation 0, because no cross-reference entry
		// exists for this reference.
		super(null, 0, 0);
		this.target = target;
		// Makes this reference the parent of a composite target, so createReferenceFor can find
		// this reference through the target's getParent and reuse it.
		if (this.target instanceof PdfCompositeObject)
			((PdfCompositeObject) this.target).setParent(this);
	}

	@Override
	public void write (CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException
	{
		// There is no object number to print as "n g R", so writing fails instead of producing a
		// broken reference.
		throw new IOException("Headless references can not be written."); //$NON-NLS-1$
	}
	
	/**
	 * Left empty, so the target only changes through the package-private setTarget.
	 */
	@Override
	public void setObject(PdfObject obj) {}

	@Override
	public PdfObject resolve() throws PDFException {
		// Resolves the target too, so a chain of references ends at the final object.
		return target.resolve();
	}

	@Override
	public boolean equals (Object obj)
	{
		// Two headless references are equal only when they hold the very same target instance, and
		// hashCode follows from that target.
		return obj instanceof PdfHeadlessReference && target == ((PdfHeadlessReference)obj).target;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfReference#getDocument()
	 */
	@Override
	public XRefTable getDocument ()
	{
		return null;
	}

	void setTarget (PdfObject target)
	{
		this.target = target;
	}

	@Override
	public int hashCode ()
	{
		return target.hashCode();
	}

	@Override
	public String toString ()
	{
		return "HRef ->" + target.toString(); //$NON-NLS-1$
	}

}
