/*
 * Evaluates a stitching function by picking the sub-function whose interval holds the first input,
 * mapping that input linearly from the interval onto the matching Encode pair, and handing the
 * result to that sub-function's evaluator.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

public class StitchingEvaluator implements PdfFunction
{
	private StitchingFunction function;
	private PdfFunction evaluators [];
	private float[] outputBuffer;
	
	/**********************************************************************************************
	 * Create a new stitching evaluator.
	 * @param pFunction
	 *********************************************************************************************/
	StitchingEvaluator (StitchingFunction pFunction)
	{
		function   = pFunction;
		evaluators = new PdfFunction[function.subFunctions.size()];
	}

	
	/**********************************************************************************************
	 * Evaluate the function for the specified input.
	 *********************************************************************************************/
	@Override
	public float [] evaluate (float x [], float y []) throws PDFException
	{		
		double i_at   = function.domain [0][0];
		double i_next = function.domain [0][1];
		int k;
		// k stops at the first bound above x, or at bounds.length if there is none; with Domain [0
		// 1], Bounds [0.5] and x = 0.7, the interval is [0.5, 1] and k = 1.
		for (k = 0; k < function.bounds.length; k++)
		{
			if (x [0] < function.bounds [k] )
			{
				i_next = function.bounds [k];
				break;
			}
			i_at = function.bounds [k];
		}
		if (evaluators [k] == null)
			evaluators [k] = function.subFunctions.get(k).createEvaluator();
		
		double e_at   = function.encode [k * 2    ];
		double e_next = function.encode [k * 2 + 1];
		// Continuing that example with Encode [0 1 1 0], k = 1 gives 1 + (0.2 / 0.5) * (0 - 1) =
		// 0.6.
		double xx = e_at + ( ( (double)x [0] - i_at) / (i_next - i_at) ) * (e_next - e_at);
		
		if (outputBuffer == null)
			outputBuffer = new float [] { (float) xx };
		else
			outputBuffer [0] = (float)xx;
	
		return function.subFunctions.get(k).createEvaluator().evaluate(outputBuffer, y);
	}
}
