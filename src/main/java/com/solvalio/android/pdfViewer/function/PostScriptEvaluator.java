package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.util.Stack;

public class PostScriptEvaluator implements PdfFunction
{
	private PostScriptFunction  function;
	private float clampedInputs [];
	
	PostScriptEvaluator (PostScriptFunction function)
	{
		this.function       = function;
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
		
		Stack<Object> stack = new Stack<Object>();
		
		// Add the input onto the stack
		for (int i = 0; i < x.length; i++)
		{
			stack.push (Double.valueOf(clampedInputs[i]));
		}
		
		// Run the program
		function.program.execute (stack);
		
		float result [] = y == null || y.length != stack.size() ? 
				new float [stack.size()] : y;
		
		// Pop the result off the stack into the output array
		for (int i = stack.size() - 1; stack.size() > 0; i--)
		{
			result [i] = GeometryUtils.toFloat(stack.pop());
			result [i] = Math.min (Math.max (result [i], function.range [i][0]), function.range [i][1]);
		}
		return result;
	}
	
}
