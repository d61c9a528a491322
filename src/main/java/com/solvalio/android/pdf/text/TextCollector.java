package com.solvalio.android.pdf.text;

import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.render.ContentStreamProcessor;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PeekInputStream;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.pattern.ClipDrawer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Reads the text a content stream shows (PDF 1.7, 9.4): each string a text operator shows
 * becomes a TextSpan. Its TextContent holds the string's characters (through the font's
 * ToUnicode map, else its encoding) with the offset of each along the baseline, in text space
 * at the font's size; its matrix puts that run on the page: the CTM, the text matrix, the text
 * position with the rise, and the horizontal scaling. Form XObjects are read with their matrix
 * and resources; paths, images and shadings are passed over.
 */
public class TextCollector extends ContentStreamProcessor {
	private final List<TextSpan> spans = new ArrayList<TextSpan>();

	public TextCollector(PageResources resources, GraphicsState renderFactories) {
		super(resources, renderFactories);
	}

	/** The spans read so far, in the order the content shows them. */
	public List<TextSpan> getSpans() {
		return spans;
	}

	@Override
	protected void showText(char[] chars) {
		FontMetrics font = graphicsState.font;
		Matrix m = new Matrix(graphicsState.textMatrix);
		m.preTranslate((float) graphicsState.textX, (float) (graphicsState.textY + graphicsState.textRise));
		m.preScale((float) graphicsState.horizontalScale, 1);
		m.postConcat(graphicsState.ctm);
		StringBuilder text = new StringBuilder();
		Vector<Double> offsets = new Vector<Double>();
		float x = 0;
		for (int code : font.getCodes(chars)) {
			String u = font.getUnicode(code);
			if (u == null || u.isEmpty())
				u = String.valueOf(code >= 32 && code < 127 ? (char) code : '\ufffd');
			float advance = font.getAdvance(code, graphicsState);
			// a glyph standing for several characters (a ligature) shares its advance among them
			for (int i = 0; i < u.length(); i++)
				offsets.add((double) (x + advance * i / u.length()));
			text.append(u);
			x += advance;
		}
		graphicsState.textX += x * graphicsState.horizontalScale;
		if (text.length() == 0 || (optionalContent != null && !optionalContent.isVisible()))
			return;
		TextContent content = new TextContent(text.toString(), x, x, offsets, (float) font.getAscent(),
				(float) Math.abs(font.getDescent()), font.getSize());
		spans.add(new TextSpan(content, m));
	}

	/** Strings are read one by one; a number moves the text position back by thousandths of an em. */
	@Override
	protected void showTextArray(PdfArray array) throws PDFException {
		for (int i = 0; i < array.size(); i++) {
			PdfObject obj = array.resolveElement(i);
			if (obj instanceof PdfString)
				showText(((PdfString) obj).getChars());
			else
				graphicsState.textX -= GeometryUtils.toDouble(obj) / 1000.0 * graphicsState.font.getSize()
						* graphicsState.horizontalScale;
		}
	}

	@Override
	protected void concatenateMatrix(Matrix m) {
		graphicsState.ctm.preConcat(m);
	}

	@Override
	protected Matrix getCurrentMatrix() {
		return graphicsState.ctm;
	}

	/** A form's content is read in a saved state, its matrix concatenated, with its resources. */
	@Override
	protected void drawForm(AppearanceDrawable form) throws PDFException {
		if (!form.isVisible())
			return;
		PageResources outer = resources;
		saveGraphicsState();
		graphicsState.ctm.preConcat(form.getMatrix());
		resources = form.getResources();
		try {
			processContent(new PeekInputStream(form.getStream().getInputStream()));
		} finally {
			resources = outer;
			restoreGraphicsState();
		}
	}

	@Override
	protected void paintPath(PdfOperator op, Stack stack) {
		stack.clear();
	}

	@Override
	protected void handleOperator(PdfOperator op, Stack stack) {
		stack.clear();
	}

	@Override
	protected void beginMarkedContent(String name) {
	}

	@Override
	protected void endMarkedContent() {
	}

	@Override
	protected void endText() {
	}

	@Override
	protected void fillShading(ClipDrawer paint) {
	}

	@Override
	protected void drawImageData(BaseImage img) {
	}
}
