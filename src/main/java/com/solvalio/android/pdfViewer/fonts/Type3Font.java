/*
 * Draws Type3 glyphs by running each glyph's content stream through PathRenderer on the caller's
 * canvas. The constructor resolves the CharProcs, the font matrix and the resources the glyph
 * streams use (the font's own chained to the page's, or the page's alone), and precomputes widths
 * for codes 0..255. names, indexed by code, links a code both to its CharProcs entry and to its
 * Unicode text.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.render.PathRenderer;
import com.solvalio.android.pdf.support.PeekInputStream;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphNames;

/**
 * A Type3 font (PDF 1.7, 9.6.5): each glyph is a content stream (CharProcs), drawn through
 * FontMatrix in the current fill colour.
 */
class Type3Font extends FontMetrics {
	private final PdfDictionary charProcs;
	private final String[] names;
	/**
	 * Advances in 1/1000 em for codes 0..255; codes without a Widths entry stay 0.
	 */
	private final float[] widths = new float[256];
	private final Matrix fontMatrix;
	private final PageResources resources;
	private final GraphicsState context;

	Type3Font(PdfDictionary font, String[] names, GraphicsState context, PageResources parent) throws PDFException {
		super("Type3");
		this.names = names;
		this.context = context;
		charProcs = (PdfDictionary) font.getResolved("CharProcs");
		fontMatrix = DrawingUtil.toMatrix((PdfArray) font.getResolved("FontMatrix"));
		PdfDictionary res = (PdfDictionary) font.getResolved("Resources");
		resources = res != null ? new PageResources(parent, res) : parent;
		float[] m = new float[9];
		fontMatrix.getValues(m);
		PdfArray w = (PdfArray) font.getResolved("Widths");
		int first = font.getResolved("FirstChar") != null ? font.getResolved("FirstChar").intValue() : 0;
		// Widths are in glyph space, so they are scaled by the font matrix's x scale and by 1000:
		// width 500 with a matrix scale of 0.001 gives 500. Entries whose code falls outside
		// 0..255 are dropped.
		for (int i = 0; w != null && i < w.size(); i++)
			if (first + i >= 0 && first + i < 256)
				widths[first + i] = (float) w.resolveElement(i).doubleValue() * m[0] * 1000;
	}

	@Override
	protected String codeText(int code) {
		char c = GlyphNames.toUnicode(names[code]);
		return c != 0 ? String.valueOf(c) : null;
	}

	@Override
	protected float getWidth(int code) {
		return widths[code];
	}

	@Override
	protected void drawGlyph(Canvas canvas, int code, Paint paint) {
		try {
			PdfObject proc = names[code] != null ? charProcs.getResolved(names[code]) : null;
			// A missing name, or an entry that is not a stream, draws nothing.
			if (!(proc instanceof PDFStream))
				return;
			int save = canvas.save();
			try {
				// Scaling by 1000 first lets the font matrix map glyph space into the same 1/1000
				// em units the widths use.
				canvas.scale(1000, 1000);
				canvas.concat(fontMatrix);
				PathRenderer glyph = new PathRenderer(resources, context, canvas, canvas.getMatrix());
				// The glyph stream starts from the fill colour of the text being drawn.
				glyph.setInitialColor(paint.getColor());
				glyph.drawStream(new PeekInputStream(((PDFStream) proc).getInputStream()));
			} finally {
				// restoreToCount also drops any saves the glyph stream left unbalanced.
				canvas.restoreToCount(save);
			}
		} catch (PDFException e) {
			// A failing glyph stream is logged and that glyph is skipped, so the rest of the text
			// still draws.
			ErrorLogger.log(e);
		}
	}
}
