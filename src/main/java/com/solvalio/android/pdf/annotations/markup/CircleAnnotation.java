/*
 * Draws a circle annotation in two ways, and both inset the ellipse by half the border width. The
 * PDF appearance stream is built from four Bezier quarter curves and drawn with the fill paint.
 * The on-screen picture is drawn with Android ovals. For XFDF, only the interior colour is
 * written.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.xml.PdfDict;

/** A circle annotation: the ellipse inscribed in its rectangle, like a square otherwise. */
public class CircleAnnotation extends SquareAnnotation {
	/** Bezier control distance of a quarter ellipse, as a part of its radius. */
	private static final float KAPPA = 0.5522848f;

	public CircleAnnotation(float pageHeight) {
		super(pageHeight);
	}

	protected static void fillDictionary(PdfDict atts, PdfDictionary dictionary) {
		// The square's entries are written first, and then the subtype is set to Circle.
		writeSquareDict(atts, dictionary);
		dictionary.put("Subtype", new PdfName("Circle"));
	}

	/** The ellipse within the border, as four Bezier curves. */
	@Override
	protected void buildAppearanceStream(ContentStreamWriter contentStream, ProcessOptions processProperties) {
		// The radii are cut by half the border width so the stroke stays inside the rectangle. For
		// example, a 100 by 60 rectangle with a border of 2 gives rx = 49 and ry = 29 around the
		// centre (50, 30).
		float w = getBorderWidth() / 2, rx = getRectangle().width() / 2 - w, ry = getRectangle().height() / 2 - w;
		float cx = getRectangle().width() / 2, cy = getRectangle().height() / 2, kx = rx * KAPPA, ky = ry * KAPPA;
		PDFPath p = new PDFPath(getRectangle().height());
		// The path starts at the rightmost point and goes through four quarters, each with control
		// points KAPPA times the radius out along the tangents, back to that same point.
		p.moveTo(cx + rx, cy);
		p.curveTo(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
		p.curveTo(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
		p.curveTo(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
		p.curveTo(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
		// getFillPaint fills with the interior colour when it is on, strokes when there is a
		// visible border, or does both.
		contentStream.drawBytes(p.getBytes(), getFillPaint());
	}

	@Override
	protected PdfDict toElement() throws com.solvalio.android.pdf.PDFException {
		PdfDict e = new PdfDict("circle");
		if (hasInteriorColor())
			AnnotationUtils.writeColorAttribute(e, "interior-color", getInternalColor());
		return e;
	}

	@Override
	public Picture getDrawingPicture() {
		// The picture is recorded only when none is cached.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
			float sw = getBorderWidth() / 2f;
			// The oval is inset by half the stroke width, like the appearance stream, so the
			// border is not clipped at the picture's edges.
			RectF oval = new RectF(sw, sw, getRectangle().width() - sw, getRectangle().height() - sw);
			Paint paint = createPaint();
			// The fill comes first so that the stroke is drawn over its edge.
			if (hasInteriorColor()) {
				paint.setColor(getInternalColor());
				paint.setStyle(Paint.Style.FILL);
				c.drawOval(oval, paint);
			}
			// isStroked needs a border width above 0 and a visible colour, so a zero-width border
			// draws only the fill.
			if (isStroked()) {
				paint.setColor(getColor());
				paint.setStyle(Paint.Style.STROKE);
				c.drawOval(oval, paint);
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Circle";
	}

	@Override
	public String getDefaultSubject() {
		return "Circle";
	}
}
