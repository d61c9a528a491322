package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;

import java.io.IOException;

/**
 * A marker carrying a boolean flag. This object does not have any physical
 * representation: writing it produces no output and it has no tree node.
 */
public class PdfMarker extends PdfObject
{

	public boolean flag;

	public PdfMarker (boolean flag)
	{
		this.flag = flag;
	}

	public boolean getFlag ()
	{
		return flag;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#toNode(java.lang.String)
	 */
	@Override
	public PdfDict toNode (String keyClue) throws PDFException
	{
		return null;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#write(com.solvalio.android.pdf.support.CountingOutputStream, com.solvalio.android.pdf.security.SecurityContext, int, int)
	 */
	@Override
	public void write (CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException, PDFException
	{
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#isEqual(com.solvalio.android.pdf.objects.PdfObject)
	 */
	@Override
	public boolean isEqual (PdfObject obj)
	{
		return obj instanceof PdfMarker && ((PdfMarker) obj).flag == flag;
	}

}
