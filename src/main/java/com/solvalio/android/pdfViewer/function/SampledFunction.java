package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.support.GeometryUtils;

public class SampledFunction extends BaseFunction
{
	/**
	 * The keys used to read the dictionary.
	 */
	private static final String decodeKey       = "Decode";
	private static final String orderKey        = "Order";
	private static final String bitsPerSampleKey = "BitsPerSample";
	private static final String encodeKey       = "Encode";
	private static final String sizeKey         = "Size";

	/**
	 * The precomputed data for the function.
	 */
	protected byte samples [];
	protected int  sizes   [];
	protected int  bitsPerSample;
	
	/**
	 * State we care about for the sampled function.
	 */
	protected int        maxSampleValue;
	private             int order;
	protected float encodeRanges[][];
	protected float decodeRanges[][];	

	
	/**********************************************************************************
	 * Instantiate a new PDF sampled function.
	 **********************************************************************************/
	public SampledFunction (PDFStream stream)
	throws PDFException
	{
		super (stream);
		
		// Load the data from the stream and convert it to bytes.
		samples = stream.getBytes();
			
		// Read the general sampled function parameters.
		PdfArray sizeArray = (PdfArray)stream.getResolved(sizeKey);
		sizes = new int [sizeArray.size()];
		for (int i = 0; i < sizeArray.size(); i++)
		{
			sizes [i] = GeometryUtils.toInt(sizeArray.resolveElement(i));
		}
		
		bitsPerSample = GeometryUtils.toInt(stream.getResolved(bitsPerSampleKey));
		maxSampleValue = (int) Math.pow (2, bitsPerSample) - 1;
		
		if (stream.getResolved(orderKey) != null)
		{
			order = GeometryUtils.toInt(stream.getResolved(orderKey));
		}
		else
		{
			order = 1;
		}

		
		// If the Encode or Decode arrays are missing, set reasonable defaults.
		encodeRanges = readPairs ( (PdfArray)stream.getResolved(encodeKey) );
		if (encodeRanges == null)
		{
			encodeRanges = new float [sizes.length][2];
			for (int i = 0; i < sizes.length; i++)
			{
				encodeRanges [i][0] = 0;
				encodeRanges [i][1] = sizes [i] - 1;
			}
		}
		
		decodeRanges = readPairs ( (PdfArray)stream.getResolved(decodeKey) );
		if (decodeRanges == null)
		{
			decodeRanges = range;
		}		
	}


	/**********************************************************************************
	 * Return an evaluator that can compute output for the given function.
	 *********************************************************************************/
	@Override
	public PdfFunction createEvaluator()
	{
		if (domain.length == 1)
		{
			return new SampledFunctionLinear (this);
		}
		else if (domain.length == 2)
		{
			return new BilinearSampledFunction (this);
		}
		else
		{
			return new MultilinearSampledFunction (this);
		}
	}


	/**********************************************************************************
	 * Return the order of the function.
	 *********************************************************************************/
	public int getOrder()
	{
		return order;
	}
}
