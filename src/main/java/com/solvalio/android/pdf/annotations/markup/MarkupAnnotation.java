/*
 * Draws text markup (highlight, underline, strike out, squiggly) over quadrilaterals.
 * setQuadrilaterals and parseSpecific both fill quads with coordinates relative to the rectangle.
 * buildMarks turns quads into paths, filled outlines for a highlight and lines for the other
 * kinds. Those paths feed both the PDF appearance stream and the cached on-screen picture, with
 * multiply blending for highlights. The kind is read from /Subtype each time it is needed.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;

/**
 * A text markup annotation (PDF 1.7, 12.5.6.10): Highlight, Underline, StrikeOut or Squiggly
 * over the quadrilaterals of /QuadPoints (each upper left, upper right, lower left, lower right).
 */
public class MarkupAnnotation extends ActionAnnotation {
	/**
	 * TYPES[0] (Highlight) is the fallback kind wherever none is found.
	 */
	private static final String[] TYPES = { "Highlight", "Underline", "StrikeOut", "Squiggly" };

	private final String intent;
	/** The quadrilaterals in the rectangle's space (y down): 8 numbers each. */
	private float[] quads = new float[0];

	public MarkupAnnotation(float pageHeight, String intent) {
		super(pageHeight);
		this.intent = intent;
	}

	/**
	 * Makes the annotation a mark of the kind (Highlight, Underline, StrikeOut, Squiggly) over the
	 * quadrilaterals given in the annotations' space (y down; upper left, upper right, lower left,
	 * lower right: 8 numbers each); its rectangle is made to hold them.
	 */
	public void setQuadrilaterals(String type, float[] points) {
		// The bounding box grows from the first point, so points needs at least two numbers.
		RectF r = new RectF(points[0], points[1], points[0], points[1]);
		for (int i = 2; i + 1 < points.length; i += 2)
			r.union(points[i], points[i + 1]);
		setRectangle(r);
		dictionary.put("Subtype", new PdfName(type));
		PdfArray q = new PdfArray();
		// Only whole groups of 8 are kept. For example, 20 numbers give 16, which is two
		// quadrilaterals.
		quads = new float[points.length / 8 * 8];
		for (int i = 0; i < quads.length; i++) {
			// Even indexes are x and odd ones are y, so each is made relative to the rectangle's
			// left or top.
			quads[i] = points[i] - (i % 2 == 0 ? r.left : r.top);
			// /QuadPoints keeps absolute page coordinates with y up, so y is flipped. With a page
			// height of 792, y = 100 is written as 692.
			q.addElement(new PDFNumber(i % 2 == 0 ? points[i] : pageHeight - points[i]));
		}
		dictionary.put("QuadPoints", q);
		invalidateAppearance();
	}

	/** The kind (the /Subtype): Highlight, Underline, StrikeOut or Squiggly. */
	public String getMarkupType() {
		PdfObject t = null;
		try {
			t = dictionary != null ? dictionary.getResolved("Subtype") : null;
		} catch (PDFException e) {
			t = null;
		}
		// A missing or unreadable /Subtype falls back to Highlight.
		return t != null ? t.getText() : TYPES[0];
	}

	/** XFDF: the element's name is the kind, its coords the quadrilaterals. */
	protected static void fillDictionary(PdfDict element, PdfDictionary dict) {
		String type = TYPES[0];
		// Names match without regard to case, and an unknown element name keeps Highlight.
		for (String t : TYPES)
			if (t.equalsIgnoreCase(element.getName()))
				type = t;
		dict.put("Subtype", new PdfName(type));
		dict.put("QuadPoints", AnnotationUtils.parseNumberArray(element.getAttribute("coords")));
	}

	@Override
	protected void parseSpecific(PdfDictionary a, GraphicsState gs, PageResources resources, Destinations dests, float pageHeight) throws PDFException {
		PdfObject qp = a.getResolved("QuadPoints");
		if (!(qp instanceof PdfArray))
			return;
		PdfArray q = (PdfArray) qp;
		// This reverses setQuadrilaterals: y is flipped back with pageHeight and both coordinates
		// are made relative to the current rectangle.
		quads = new float[q.size() / 8 * 8];
		for (int i = 0; i < quads.length; i++) {
			float v = GeometryUtils.toFloat(q.resolveElement(i));
			quads[i] = i % 2 == 0 ? v - getRectangle().left : this.pageHeight - v - getRectangle().top;
		}
	}

	/** The marks of the quadrilaterals: filled areas for a highlight, lines for the others. */
	private void buildMarks(Path fill, PDFPath pdfFill, Path lines, PDFPath pdfLines) {
		String type = getMarkupType();
		for (int i = 0; i + 8 <= quads.length; i += 8) {
			float ulx = quads[i], uly = quads[i + 1], urx = quads[i + 2], ury = quads[i + 3];
			float llx = quads[i + 4], lly = quads[i + 5], lrx = quads[i + 6], lry = quads[i + 7];
			if (type.equals("Highlight")) {
				float[] xs = { ulx, urx, lrx, llx }, ys = { uly, ury, lry, lly };
				// Five steps visit ul, ur, lr, ll and then ul again. The lower corners are swapped
				// from their stored order so the outline goes around the quadrilateral instead of
				// crossing itself.
				for (int k = 0; k < 5; k++) {
					if (k == 0) {
						fill.moveTo(xs[0], ys[0]);
						pdfFill.moveTo(xs[0], ys[0]);
					} else {
						fill.lineTo(xs[k % 4], ys[k % 4]);
						pdfFill.lineTo(xs[k % 4], ys[k % 4]);
					}
				}
				continue;
			}
			// lines: underline near the bottom, strike out through the middle, squiggly as a zigzag at the bottom
			float t = type.equals("StrikeOut") ? 0.5f : 0.9f;
			// The points are taken at fraction t along the left and right edges. For example, ul
			// (0, 0) and ll (0, 10) with t = 0.9 give y1 = 9.
			float x1 = ulx + (llx - ulx) * t, y1 = uly + (lly - uly) * t, x2 = urx + (lrx - urx) * t, y2 = ury + (lry - ury) * t;
			lines.moveTo(x1, y1);
			pdfLines.moveTo(x1, y1);
			if (type.equals("Squiggly")) {
				float len = PointFLength(x2 - x1, y2 - y1), step = Math.max(2, Math.abs(lly - uly) / 6);
				int n = Math.max(1, (int) (len / step));
				for (int k = 1; k <= n; k++) {
					// Odd points lie step/2 below the line and even points step/2 above it (y
					// down), so with a step of 2 the line swings by ±1.
					float f = (float) k / n, dy = (k % 2 == 0 ? -step : step) / 2;
					lines.lineTo(x1 + (x2 - x1) * f, y1 + (y2 - y1) * f + dy);
					pdfLines.lineTo(x1 + (x2 - x1) * f, y1 + (y2 - y1) * f + dy);
				}
			} else {
				lines.lineTo(x2, y2);
				pdfLines.lineTo(x2, y2);
			}
		}
	}

	private static float PointFLength(float dx, float dy) {
		return (float) Math.hypot(dx, dy);
	}

	private float lineWidth() {
		// The width comes from the first quad only: its lower-left y minus its upper-left y, over
		// 14, at least 1. A height of 28 gives 2.
		return quads.length >= 8 ? Math.max(1, Math.abs(quads[5] - quads[1]) / 14) : 1;
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ProcessOptions pro) throws PDFException {
		PDFPath fill = new PDFPath(getRectangle().height()), lines = new PDFPath(getRectangle().height());
		// Only the PDF paths are used here, and the Android paths are thrown away.
		buildMarks(new Path(), fill, new Path(), lines);
		// the colour opaque: the annotation's /CA makes it transparent
		PDFPaint p = new PDFPaint();
		p.setFillColor(getColor() | 0xFF000000);
		p.setStrokeColor(getColor() | 0xFF000000);
		p.setStrokeWidth(lineWidth());
		if (getMarkupType().equals("Highlight")) {
			// Multiply blending darkens what lies underneath without hiding it, so highlighted
			// text stays readable.
			p.setComposite(PDFPaint.Composite.MULTIPLY);
			p.setStyle(PDFPaint.Style.FILL);
			writer.drawBytes(fill.getBytes(), p);
		} else {
			p.setStyle(PDFPaint.Style.STROKE);
			writer.drawBytes(lines.getBytes(), p);
		}
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
			Path fill = new Path(), lines = new Path();
			// The PDF paths are thrown away here, and only the Android paths are drawn.
			buildMarks(fill, new PDFPath(0), lines, new PDFPath(0));
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(getColor());
			p.setStrokeWidth(lineWidth());
			if (getMarkupType().equals("Highlight")) {
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
				c.drawPath(fill, p);
			} else {
				p.setStyle(Paint.Style.STROKE);
				c.drawPath(lines, p);
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public void drawContent(Canvas c, boolean printMode) {
		c.drawPicture(getDrawingPicture());
	}

	@Override
	protected PdfDict toElement() throws PDFException {
		PdfDict e = new PdfDict(getMarkupType().toLowerCase());
		// The coords are taken from /QuadPoints in the dictionary, so they stay in absolute page
		// space with y up, not relative to the rectangle like quads.
		PdfArray q = (PdfArray) dictionary.getResolved("QuadPoints");
		StringBuilder coords = new StringBuilder();
		for (int i = 0; q != null && i < q.size(); i++)
			coords.append(i > 0 ? "," : "").append(AnnotationUtils.DECIMAL_FORMAT.format(GeometryUtils.toDouble(q.resolveElement(i))));
		e.setAttribute("coords", coords.toString());
		return e;
	}

	@Override
	public String getSubtype() {
		return getMarkupType();
	}

	@Override
	public String getDefaultSubject() {
		return getMarkupType();
	}

	@Override
	public String getIntent() {
		// The intent given to the constructor wins, and the inherited one is used only when it is
		// null.
		return intent != null ? intent : super.getIntent();
	}
}
