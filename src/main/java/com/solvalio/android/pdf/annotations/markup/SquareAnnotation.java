/*
 * Represents a square (rectangle) annotation drawn as a rectangle inset by half the border width,
 * filled with the interior colour when one is set and stroked when isStroked is true.
 * writeSquareDict maps an interior-color hex attribute to IC, and toElement writes it back.
 * Rendering depends on hasInteriorColor, not on the fillInterior flag, which is only stored and
 * copied between annotations.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Square;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * This class is a representation of the square(rect) annotation.
 */
public class SquareAnnotation extends BaseAnnotation implements Square {
	private boolean fillInterior = false;

	public SquareAnnotation(float pageHeight) {
		super(pageHeight);
	}

	public SquareAnnotation(String subtype) {
		super(subtype);
	}

	protected static void writeSquareDict(PdfDict atts, PdfDictionary dictionary) {
		dictionary.put("Subtype", new PdfName("Square"));

		if (atts.get("interior-color") != null) {
			dictionary.put("IC", AnnotationUtils.hexToRgbArray(atts.get("interior-color")));
		}
	}

	@Override
	public void copyStyleTo(ActionAnnotation dest) {
		// dest must be a SquareAnnotation, otherwise the cast throws ClassCastException.
		super.copyStyleTo(dest);
		((SquareAnnotation) dest).setFilled(isFilled());
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter contentStream, ProcessOptions processProperties) {
		// Insets by half the border width on each side so the stroke stays inside the rectangle.
		// For example, a border of 4 on 100x50 gives origin 2,2 and size 96x46.
		contentStream.fillRect(getFillPaint(), getBorderWidth() / 2, getBorderWidth() / 2, getRectangle().width() - getBorderWidth(), getRectangle().height()
				- getBorderWidth());
	}

	@Override
	protected void parseSpecific(PdfDictionary annotDictionary, GraphicsState graphicsState, PageResources pageResources, Destinations dests, float pageHeight)
			throws PDFException {
		super.parseSpecific(annotDictionary, graphicsState, pageResources, dests, pageHeight);
	}

	@Override
	protected PdfDict toElement() throws PDFException {
		PdfDict propertyDict = new PdfDict("square");

		if (hasInteriorColor()) {
			AnnotationUtils.writeColorAttribute(propertyDict, "interior-color", getInternalColor());
		}

		return propertyDict;
	}

	public void setFilled(boolean filled) {
		fillInterior = filled;
	}

	@Override
	public Picture getDrawingPicture() {
		// Cached after the first recording. The fill is drawn before the stroke, so the border
		// sits over the fill's edge.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());

			Path p = new Path();
			float sw = getBorderWidth() / 2f;
			// Uses the same half-border inset as the appearance stream. Here the rectangle is
			// given as left, top, right, bottom.
			p.addRect(sw, sw, getRectangle().width() - sw, getRectangle().height() - sw, Path.Direction.CW);

			Paint paint = createPaint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(getBorderWidth());
			if (hasInteriorColor()) {
				paint.setColor(getInternalColor());
				paint.setStrokeWidth(getBorderWidth());
				paint.setStyle(Paint.Style.FILL);
				c.drawPath(p, paint);
			}

			// With no interior colour and no stroke, an empty picture is recorded.
			if (isStroked()) {
				paint.setColor(getColor());
				paint.setStyle(Paint.Style.STROKE);
				c.drawPath(p, paint);
			}

			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Square";
	}

	@Override
	public boolean hasFillColor() {
		return hasInteriorColor();
	}

	@Override
	public String getDefaultSubject() {
		return "Square";
	}

	@Override
	public void setHasFillColor(boolean b) {
		setInteriorColorEnabled(b);
	}

	public boolean isFilled() {
		return fillInterior;
	}

}
