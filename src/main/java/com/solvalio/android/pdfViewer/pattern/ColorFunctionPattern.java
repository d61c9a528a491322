/*
 * Adapts a BaseFunction to a ShadingFunction: each createFunction call builds a new ColorFunction
 * holding its own evaluator from the source, and evaluate forwards straight to it.
 */
package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.function.BaseFunction;
import com.solvalio.android.pdfViewer.function.ColorFunction;
import com.solvalio.android.pdfViewer.function.PdfFunction;

public class ColorFunctionPattern extends ShadingFunction {
	
	private BaseFunction colorSource;
	
	public ColorFunctionPattern(BaseFunction colorSource) {
		this.colorSource = colorSource;
	}
	
	@Override
	public ColorFunction createFunction() {
		return new DelegatingColorFunction();
	}
	
	/**
	 * Each instance creates its evaluator once in the constructor and then reuses it for every
	 * evaluate call.
	 */
	class DelegatingColorFunction implements ColorFunction {
		
		PdfFunction delegate;
		
		public DelegatingColorFunction() {
			delegate = colorSource.createEvaluator();
		}

		@Override
		public float[] evaluate(float[] t, float[] output) throws PDFException {
			return delegate.evaluate(t, output);
		}
	}
}
