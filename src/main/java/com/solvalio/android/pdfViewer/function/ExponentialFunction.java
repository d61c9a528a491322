/*
 * Reads an exponential function from its dictionary: the base constructor reads Domain and Range,
 * then the exponent N and the optional C0 and C1 arrays are loaded as doubles.
 * ExponentialEvaluator reads these fields directly to compute each output from the first input.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;

public class ExponentialFunction extends BaseFunction
{	
	/**
	 * The keys used to read data from the dictionary.
	 */
	private static final String exponentKey = "N";
	private static final String c1Key       = "C1";
	private static final String c0Key       = "C0";

	/**
	 * The data in the function.
	 */
	double c0Values [];
	double c1Values [];
	double exponent;
	
	/**********************************************************************************
	 * Instantiate a new PDF exponential function.
	 **********************************************************************************/
	public ExponentialFunction (PdfDictionary dic) throws PDFException
	{
		super (dic);
		
		exponent    = GeometryUtils.toDouble (dic.getResolved(exponentKey));
		
		PdfArray cZeroArray = (PdfArray)dic.getResolved(c0Key);
		// C0 and C1 stay null when absent; the evaluator then uses 0 and 1 for every output.
		if (cZeroArray != null)
		{
			c0Values = new double [cZeroArray.size()];
			for (int i = 0; i < cZeroArray.size(); i++)
			{
				c0Values [i] = GeometryUtils.toDouble(cZeroArray.resolveElement(i));
			}
		}
					
		PdfArray cOneArray = (PdfArray)dic.getResolved(c1Key);
		if (cOneArray != null)
		{
			c1Values = new double [cOneArray.size()];
			for (int i = 0; i < cOneArray.size(); i++)
			{
				c1Values [i] = GeometryUtils.toDouble(cOneArray.resolveElement(i));
			}
		}
	}
	
	/**********************************************************************************
	 * Return an evaluator that can compute output for the given function.
	 *********************************************************************************/
	@Override
	public PdfFunction createEvaluator()
	{
		// Each call returns a new evaluator with its own input buffer, sharing only this
		// function's fields.
		return new ExponentialEvaluator (this);
	}
}
