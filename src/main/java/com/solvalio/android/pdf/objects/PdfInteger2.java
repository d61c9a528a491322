/*
 * Holds a Java int as a PDF integer object. write prints it in decimal, and toNode builds an INT
 * tree node. The numeric accessors let callers read it through the PdfObject API without casting,
 * and isEqual matches only other PdfInteger2 instances with the same value.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.io.IOException;

public class PdfInteger2 extends PdfObject
{

	private int value;

	public PdfInteger2 (int value)
	{
		this.value = value;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#toNode(java.lang.String)
	 */
	@Override
	public PdfDict toNode (String keyClue)
	{
		PdfDict node = new PdfDict("INT"); //$NON-NLS-1$
		// The KEY entry is left out when keyClue is blank, so an unnamed integer gives a node that
		// has only VAL.
		if (!GeometryUtils.isBlank(keyClue))
			node.put("KEY", keyClue); //$NON-NLS-1$
		// The value is stored boxed as an Integer.
		node.put("VAL", new Integer(value)); //$NON-NLS-1$
		return node;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#write(com.solvalio.android.pdf.support.CountingOutputStream, com.solvalio.android.pdf.security.SecurityContext, int, int)
	 */
	@Override
	public void write (CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException, PDFException
	{
		// Prints in plain decimal with a leading minus sign when negative, so -42 is written as
		// "-42". Integers are not encrypted, so sc, n and g are not used.
		os.writeString(Integer.toString(value));
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#isEqual(com.solvalio.android.pdf.objects.PdfObject)
	 */
	@Override
	public boolean isEqual (PdfObject obj)
	{
		// Matching is by exact type and value. A reference to an equal integer, or another numeric
		// object type holding 5, is not equal to a PdfInteger2 holding 5.
		return obj instanceof PdfInteger2 && value == ((PdfInteger2) obj).value;
	}

	public int getValue ()
	{
		return value;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#doubleValue()
	 */
	@Override
	public double doubleValue ()
	{
		// The conversion to double is exact for every int value.
		return value;
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#intValue()
	 */
	@Override
	public int intValue ()
	{
		// Gives back the stored value unchanged, so this number is read without a reference
		// lookup.
		return value;
	}

	@Override
	public String toString ()
	{
		return Integer.toString(value);
	}

}
