/*
 * Reads a stitching function: after the base constructor reads Domain and Range, each entry of
 * Functions is built through the shared FunctionFactory, and Bounds and Encode are copied into
 * doubles. StitchingEvaluator reads these fields directly, using bounds to choose a sub-function
 * and the encode pairs to remap the input.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.util.Vector;

public class StitchingFunction extends BaseFunction
{
	/**
	 * The keys used to read data from the dictionary.
	 */
	private static final String encodeKey    = "Encode";
	private static final String boundsKey    = "Bounds";
	private static final String functionsKey = "Functions";
	
	/**
	 * The data in the function.
	 */
	Vector<BaseFunction> subFunctions = new Vector<BaseFunction>();
	double bounds [];
	double encode [];
	
	/**********************************************************************************
	 * Instantiate a new PDF stitching function.
	 **********************************************************************************/
	public StitchingFunction(PdfDictionary dic, FunctionFactory factory)
			throws PDFException 
	{
		super (dic);
		
		PdfArray funcArray    = (PdfArray)dic.getResolved(functionsKey);
		
		for (int i = 0; i < funcArray.size(); i++)
		{
			// Going through the factory lets sub-functions of any supported type be built,
			// including other stitching functions, and lets its cache return an existing instance.
			subFunctions.add (factory.getFunction(funcArray.resolveElement(i)));
		}
		
		PdfArray boundsArray = (PdfArray)dic.getResolved(boundsKey);
		bounds = new double [boundsArray.size()];
		for (int i = 0; i < boundsArray.size(); i++)
		{
			bounds [i] = GeometryUtils.toDouble(boundsArray.resolveElement(i));
		}
			
		PdfArray encodeArray = (PdfArray)dic.getResolved(encodeKey); 
		// Encode is read as two numbers per sub-function, at indices k*2 and k*2+1.
		encode = new double [encodeArray.size()];
		for (int i = 0; i < encodeArray.size(); i++)
		{
			encode [i] = GeometryUtils.toDouble(encodeArray.resolveElement(i));
		}
	}

	/**********************************************************************************
	 * Return an evaluator that can compute output for the given function.
	 *********************************************************************************/
	@Override
	public PdfFunction createEvaluator()
	{
		return new StitchingEvaluator (this);
	}
}
