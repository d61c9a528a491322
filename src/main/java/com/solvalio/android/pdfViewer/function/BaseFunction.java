package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;

public abstract class BaseFunction
{
	/**
	 * The keys used to read the dictionary.
	 */
	protected static final String domainKey = "Domain";
	private static final String rangeKey  = "Range";
	
	/**
	 * The parts of the function that are shared across all function types.
	 */
	protected float domain [][];
	protected float range  [][];	
	
	
	/**
	 * Read the domain and range shared by all function types.
	 * @param dic
	 * @throws PDFException 
	 */
	public BaseFunction (PdfDictionary dic) throws PDFException
	{
		PdfArray domainArray = (PdfArray)dic.getResolved(domainKey);
		
		domain = new float [domainArray.size() / 2][2];
		for (int i = 0; i < domainArray.size(); i += 2)
		{
			domain [i / 2][0] = GeometryUtils.toFloat (domainArray.resolveElement(i));
			domain [i / 2][1] = GeometryUtils.toFloat (domainArray.resolveElement(i + 1));
		}
		
		range = readPairs ((PdfArray)dic.getResolved(rangeKey));
	}
	
	/**********************************************************************************
	 * Return an evaluator that can compute output for the given function.
	 *********************************************************************************/
	public abstract PdfFunction createEvaluator();

	/**********************************************************************************
	 * Clamp each value to the matching pair in the given ranges.
	 *********************************************************************************/
	protected void clamp (float values [], float range [][])
	{
		for (int i = 0; i < values.length; i++)
		{
			values [i] = Math.max (values [i], range [i][0]);
			values [i] = Math.min (values [i], range [i][1]);
		}
	}
	
	/**********************************************************************************
	 * Read an array of paired points from the given PDF array.
	 * @throws PDFException 
	 *********************************************************************************/
	protected float[][] readPairs(PdfArray arr) throws PDFException 
	{
		float[][] pairs = null;
		if (arr != null)
		{
			pairs = new float [arr.size() / 2][2];
			for (int i = 0; i < arr.size(); i += 2)
			{
				pairs [i / 2][0] = GeometryUtils.toFloat (arr.resolveElement(i));
				pairs [i / 2][1] = GeometryUtils.toFloat (arr.resolveElement(i + 1));
			}
		}

		return pairs;
	}
}
