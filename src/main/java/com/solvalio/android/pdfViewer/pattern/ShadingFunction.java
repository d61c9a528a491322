/*
 * Resolves a shading's Function entry once into parsed functions. Each createFunction call then
 * builds fresh evaluators, giving every drawing its own evaluation state. With an array, the
 * colour's components come from separate one-output functions evaluated on the same input.
 */
package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.function.BaseFunction;
import com.solvalio.android.pdfViewer.function.ColorFunction;
import com.solvalio.android.pdfViewer.function.PdfFunction;

/**
 * The Function entry of a shading: one function giving all colour components, or an array of
 * one-output functions, one per component. createFunction gives an evaluator for one thread of
 * drawing.
 */
public abstract class ShadingFunction {
	public abstract ColorFunction createFunction();

	public static ShadingFunction create(PdfObject fn, GraphicsState ctx) throws PDFException {
		PdfObject f = fn.resolve();
		if (!(f instanceof PdfArray))
			return new ColorFunctionPattern(ctx.getFunctionFactory().getFunction(f));
		// An array holds one function per colour component, in component order.
		final BaseFunction[] parts = new BaseFunction[((PdfArray) f).size()];
		for (int i = 0; i < parts.length; i++)
			parts[i] = ctx.getFunctionFactory().getFunction(((PdfArray) f).resolveElement(i));
		return new ShadingFunction() {
			@Override
			public ColorFunction createFunction() {
				// New evaluators are made for each call, so evaluators are not shared between
				// separate drawings.
				final PdfFunction[] evaluators = new PdfFunction[parts.length];
				for (int i = 0; i < parts.length; i++)
					evaluators[i] = parts[i].createEvaluator();
				return new ColorFunction() {
					@Override
					public float[] evaluate(float[] t, float[] output) throws PDFException {
						// The caller's output array is reused only if its length matches the
						// component count.
						float[] out = output != null && output.length == evaluators.length ? output : new float[evaluators.length];
						for (int i = 0; i < evaluators.length; i++)
							out[i] = evaluators[i].evaluate(t, null)[0];
						return out;
					}
				};
			}
		};
	}
}
