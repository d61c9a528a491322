/*
 * Evaluates an exponential function read by ExponentialFunction: inputs are clamped to their
 * domain pairs, each output j is C0[j] + x^N * (C1[j] - C0[j]) from the first clamped input, and
 * outputs are clamped to Range when it is present.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;

public class ExponentialEvaluator implements PdfFunction
{
	private ExponentialFunction function;

	/**
	 * Kept between calls, so each evaluator carries per-call state.
	 */
	float clampedInputs [];
	
	private int outputCount = 1;
	
	ExponentialEvaluator (ExponentialFunction function)
	{
		this.function = function;
		
		// The output count comes from Range, else C0, else C1; with none of them it stays 1.
		if (this.function.range != null)
			outputCount = this.function.range.length;
		else if (this.function.c0Values != null)
			outputCount = this.function.c0Values.length;
		else if (this.function.c1Values != null)
			outputCount = this.function.c1Values.length;
	}

	@Override
	public float[] evaluate(float x[], float y[])
	throws PDFException 
	{
		if (clampedInputs == null || clampedInputs.length != x.length)
		{
			clampedInputs = new float [x.length];
		}
		
		// Check the domain of the inputs and clamp them if needed
		for (int i = 0; i < x.length; i++)
		{
			clampedInputs[i] = Math.min (Math.max (x[i], function.domain [i][0]), function.domain [i][1]);
		}

		float result[] = y == null || y.length != outputCount ? new float [outputCount] : y;
		for (int j = 0; j < outputCount; j++)
		{
			double c0 = 0;
			// A missing or short C0 or C1 falls back to 0 or 1, so with N = 2 and x = 0.5 the
			// output is 0.25.
			if (function.c0Values != null && function.c0Values.length > j)
				c0 = function.c0Values [j];
			
			double c1 = 1;
			if (function.c1Values != null && function.c1Values.length > j)
				c1 = function.c1Values [j];
			
			result [j] = (float) (c0 + ( Math.pow (clampedInputs [0], function.exponent) * (c1 - c0) ) );
		}
		
		if (function.range != null)
		{
			for (int i = 0; i < function.range.length; i++)
			{
				result [i] = Math.min (Math.max (result [i], function.range [i][0]), function.range [i][1]);
			}
		}
		
		return result;
	}
	
}
