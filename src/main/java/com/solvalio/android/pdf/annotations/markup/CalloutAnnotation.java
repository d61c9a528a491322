/*
 * Models a free-text box with a leader line of two or three points and optional arrow heads at its
 * ends. Points and textRect are kept relative to the annotation rectangle in flipped (y-down)
 * space. parseSpecific turns the dictionary's LE, RD and CL entries into startArrow/endArrow,
 * textRect and points, and updateDictionary writes CL and RD back through toPdfPoints and
 * computeMargins. The point and text-rect setters call normalizeToBounds before updateDictionary,
 * so the stored geometry is re-based on the new bounds before it is written out. Rendering has two
 * routes: getDrawingPicture records fill, border and leader onto a Canvas, and
 * buildAppearanceStream adds the leader to the PDF content stream after the superclass output.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Callout;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * A FreeText subtype that has pointers to a specific point marker
 */
public class CalloutAnnotation extends FreeTextBox implements Callout {

	/**
	 * Flat x,y pairs relative to the rectangle. Length 4 is a straight leader and length 6 is a
	 * bent one with the knee at indices 2-3. Any other length draws no leader.
	 */
	private float[] points = new float[0];
	/**
	 * Line-ending codes passed to createLineEndings and addLineEndings. When both are 0, no arrow
	 * heads are drawn.
	 */
	private int startArrow = 4;
	private RectF textRect;
	/**
	 * The getters never report these minimums below 10.
	 */
	private float minTextSize = 10.0f;
	private int endArrow;
	private double minWidth = 10.0;

	public CalloutAnnotation(float pageHeight) {
		super(pageHeight);
		initCallout();
	}

	public CalloutAnnotation(String contents) {
		super(contents);
		initCallout();
	}

	private Path makeBentPath(float p1x, float p1y, float p2x, float p2y, float p3x, float p3y) {
		Path p = new Path();
		p.moveTo(p1x, p1y);
		p.lineTo(p2x, p2y);
		p.lineTo(p3x, p3y);
		return p;
	}

	/**
	 * Expects insets ordered left, top, right, bottom in flipped space. For example, width 200
	 * with left 10 and right 20 gives x2 = 170, so the text rect spans 10 to 180. The clamp only
	 * applies when the insets add up to a negative value.
	 */
	private void computeTextRect(float[] floats) {
		float x1, x2, y1, y2;
		x1 = floats[0];
		y1 = floats[1];

		x2 = rectangle.width() - floats[2] - x1;
		x2 = x2 > rectangle.width() ? rectangle.width() : x2;

		y2 = rectangle.height() - floats[3] - y1;
		y2 = y2 > rectangle.height() ? rectangle.height() : y2;

		textRect = new RectF(x1, y1, x1 + x2, y1 + y2);
	}

	private Path makeLinePath(float a1, float b1, float a2, float b2) {
		Path p = new Path();
		p.moveTo(a1, b1);
		p.lineTo(a2, b2);
		return p;
	}

	/**
	 * Combines the text box with, when arrows is true, the leader and its arrow heads.
	 * normalizeToBounds uses this to measure the full extent. Arrow heads are computed from the
	 * first segment only, and the coordinates stay 0 when points has another length.
	 */
	private Path buildPath(boolean arrows) {
		float x1 = 0, x2 = 0, x3 = 0, y1 = 0, y2 = 0, y3 = 0;
		Path p = new Path();
		p.addRect(getTextBounds(), Path.Direction.CW);

		if (arrows) {
			// draw leader lines
			if (points != null) {
				if (points.length == 4) {
					x1 = points[0];
					y1 = points[1];
					x2 = points[2];
					y2 = points[3];
					Path p1 = makeLinePath(x1, y1, x2 + 0f, y2 + 0f);

					if (p1 != null) {
						p.addPath(p1);
					}

				} else if (points.length == 6) {
					x1 = points[0];
					y1 = points[1];
					x2 = points[2];
					y2 = points[3];
					x3 = points[4];
					y3 = points[5];

					Path p1 = makeBentPath(x1, y1, x2, y2, x3 + 0f, y3 + 0f);
					if (p1 != null) {
						p.addPath(p1);
					}
				}
			}

			if (startArrow != 0 || endArrow != 0) {
				Path[] arrowHeads = createLineEndings(startArrow, endArrow, x1, x2, y1, y2);
				if (arrowHeads[0] != null) {
					p.addPath(arrowHeads[0]);
				}

				if (arrowHeads[1] != null) {
					p.addPath(arrowHeads[1]);
				}
			}
		}

		return p;
	}

	/**
	 * Writes the same geometry as drawLeader into a PDF content stream, stroke only, using the
	 * border width and colour.
	 */
	private void drawLeaderToPdf(ContentStreamWriter contentStream, ProcessOptions processProperties) {

		PDFPaint paint = new PDFPaint();
		paint.setStrokeWidth(getBorderWidth());
		paint.setStrokeColor(getBorderColor());
		paint.setStyle(PDFPaint.Style.STROKE);

		float x1 = 0, x2 = 0, x3 = 0, y1 = 0, y2 = 0, y3 = 0;
		PDFPath path = new PDFPath(getRectangle().height());

		// draw leader lines
		if (points != null) {
			if (points.length == 4) {
				x1 = points[0];
				y1 = points[1];
				x2 = points[2];
				y2 = points[3];

				path.addLine(x1, y1, x2, y2);

			} else if (points.length == 6) {
				x1 = points[0];
				y1 = points[1];
				x2 = points[2];
				y2 = points[3];

				x3 = points[4];
				y3 = points[5];

				path.addLine(x1, y1, x2, y2);
				path.addLine(x2, y2, x3, y3);
			}
		}

		if (startArrow != 0 || endArrow != 0) {
			addLineEndings(startArrow, endArrow, x1, x2, y1, y2, path);
		}

		contentStream.drawBytes(path.getBytes(), paint);

	}

	/**
	 * Canvas counterpart of drawLeaderToPdf. It strokes the leader and arrow heads in one path
	 * with an anti-aliased border paint.
	 */
	private void drawLeader(Canvas canvas) {

		Paint paint = new Paint();
		paint.setStrokeWidth(getBorderWidth());
		paint.setColor(getBorderColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);

		float x1 = 0, x2 = 0, x3 = 0, y1 = 0, y2 = 0, y3 = 0;
		Path path = new Path();

		// draw leader lines
		if (points != null) {
			if (points.length == 4) {
				x1 = points[0];
				y1 = points[1];
				x2 = points[2];
				y2 = points[3];
				Path p = makeLinePath(x1, y1, x2, y2);

				if (p != null) {
					path.addPath(p);
				}

			} else if (points.length == 6) {
				x1 = points[0];
				y1 = points[1];
				x2 = points[2];
				y2 = points[3];
				x3 = points[4];
				y3 = points[5];

				Path p = makeBentPath(x1, y1, x2, y2, x3, y3);
				if (p != null) {
					path.addPath(p);
				}
			}
		}

		if (startArrow != 0 || endArrow != 0) {
			Path[] arrowHeads = createLineEndings(startArrow, endArrow, x1, x2, y1, y2);
			if (arrowHeads[0] != null) {
				path.addPath(arrowHeads[0]);
			}

			if (arrowHeads[1] != null) {
				path.addPath(arrowHeads[1]);
			}
		}
		canvas.drawPath(path, paint);
	}

	private void initCallout() {
		// Sets OpenArrow as the default LE entry. parseSpecific replaces startArrow and endArrow
		// when the parsed dictionary carries its own LE.
		setIntent("FreeTextCallout");
		// default line ending
		dictionary.put("LE", new PdfName("OpenArrow"));
	}

	/**
	 * Moves the bounds by the path's top-left offset and subtracts that offset from every point
	 * and from textRect, so absolute positions stay put. For example, a leader reaching 15 units
	 * left of the box gives pathBounds.left = -15: the rectangle left drops by 15 and every point
	 * x grows by 15. points must not be null here.
	 */
	private void normalizeToBounds() {
		RectF pathBounds = new RectF();
		Path path = buildPath(true);
		path.computeBounds(pathBounds, true);

		setBounds(rectangle.left + pathBounds.left, rectangle.top + pathBounds.top, pathBounds.width(), pathBounds.height());

		for (int i = 0; i < points.length; i += 2) {
			points[i] -= pathBounds.left;
			points[i + 1] -= pathBounds.top;
		}

		if (textRect != null) {
			float x1 = textRect.left - pathBounds.left;
			float y1 = textRect.top - pathBounds.top;

			textRect.set(x1, y1, x1 + textRect.width(), y1 + textRect.height());
		}

	}

	/**
	 * Returns insets in the order [left, bottom, right, top] in flipped space. parseSpecific
	 * reverses this ordering when it reads RD. All four are 0 when there is no textRect.
	 */
	private double[] computeMargins() {
		double[] margins = { 0, 0, 0, 0 };

		if (textRect != null) {
			margins[0] = textRect.left;
			margins[3] = textRect.top;
			margins[2] = rectangle.width() - textRect.width() - textRect.left;
			margins[1] = rectangle.height() - textRect.height() - textRect.top;
		}

		return margins;
	}

	@Override
	public void setBorderWidth(float borderWidth) {
		super.setBorderWidth(borderWidth);
		updateDictionary();
	}

	/**
	 * Moves the last leader point only. CL in the dictionary keeps its old value until
	 * updateDictionary runs.
	 */
	public void setHeadPoint(PointF point) {
		if (points != null) {

			if (points.length == 4) {
				points[2] = point.x;
				points[3] = point.y;

			} else if (points.length == 6) {
				points[4] = point.x;
				points[5] = point.y;
			}
		}
	}

	public void setTextRect(RectF textRect) {
		this.textRect = textRect;
		normalizeToBounds();
		updateDictionary();
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter contentStream, ProcessOptions processProperties) {

		super.buildAppearanceStream(contentStream, processProperties);

		/*
		 * Draw the leader lines to the pdf xForm.
		 */
		drawLeaderToPdf(contentStream, processProperties);
	}

	public void setPoints(float[] points) {
		this.points = points;
		normalizeToBounds();
		updateDictionary();
	}

	/**
	 * Assigns both values before one normalizeToBounds call, so points and text rect are re-based
	 * against the same path.
	 */
	public void setPointsAndTextRect(float[] points, RectF rect) {
		this.textRect = rect;
		this.points = points;
		normalizeToBounds();
		updateDictionary();
	}

	@Override
	protected void parseSpecific(PdfDictionary annotDictionary, GraphicsState graphicsState, PageResources pageResources, Destinations dests, float pageHeight)
			throws PDFException {

		PdfObject leObj = annotDictionary.getResolved("LE");

		if (leObj instanceof PdfName) {
			// A single LE name sets only the start ending. An unknown name gives indexOf -1, which
			// becomes 0.
			startArrow = Math.max(0, java.util.Arrays.asList(lineStyleNames).indexOf(((PdfName) leObj).getValue()));

		} else if (leObj instanceof PdfArray) {
			// The first parsed entry goes to endArrow and the second to startArrow.
			int tails[] = parseLineEndings((PdfArray) leObj);
			endArrow = tails[0];
			startArrow = tails[1];
		}

		/*
		 * RD Array of Numbers used to inset the rectangle used in the bounding
		 * box
		 */
		PdfObject rdObj = dictionary.getResolved("RD");
		if (rdObj instanceof PdfArray) {
			PdfArray rdArray = (PdfArray) rdObj;
			// Reorders RD so that RD[3] becomes the top inset and RD[1] the bottom. This matches
			// what computeMargins wrote.
			float[] floats = new float[rdArray.size()];
			floats[0] = (float) rdArray.resolveElement(0).doubleValue();
			floats[1] = (float) rdArray.resolveElement(3).doubleValue();
			floats[2] = (float) rdArray.resolveElement(2).doubleValue();
			floats[3] = (float) rdArray.resolveElement(1).doubleValue();
			computeTextRect(floats);
		}
		/*
		 * The line coordinates
		 */
		PdfObject clObj = dictionary.getResolved("CL");
		if (clObj instanceof PdfArray) {
			PdfArray clArray = (PdfArray) clObj;
			// CL conversion uses rectangle, so the rectangle must already be set before this runs.
			// superclass parsing only happens afterwards.
			points = new float[clArray.size()];

			double clDouble;
			for (int i = 0; i < clArray.size(); i++) {
				/*
				 * Y points are at odd index, so adjust from standard default
				 * user space to flipped android user space
				 */
				if (i % 2 == 1) {
					clDouble = clArray.resolveElement(i).doubleValue();
					// For example, pageHeight 800, rectangle.top 100 and a CL y of 650 give a
					// local y of 50. An x of 120 with left 100 gives 20.
					points[i] = (float) (this.pageHeight - clDouble - rectangle.top);
				} else {
					clDouble = clArray.resolveElement(i).doubleValue();
					points[i] = (float) (clDouble - rectangle.left);
				}
			}
		}

		// move up to compute the draw rect
		super.parseSpecific(annotDictionary, graphicsState, pageResources, dests, pageHeight);
	}

	@Override
	protected PdfDict toElement() throws PDFException {
		PdfDict properties = super.toElement();

		// Serialises CL as comma-separated formatted numbers under "callout", with the trailing
		// comma removed, and LE as "head".
		PdfArray clArray = (PdfArray) dictionary.getResolved("CL");
		if (clArray != null) {
			StringBuffer s = new StringBuffer();
			double value;
			for (int i = 0; i < clArray.size(); i++) {
				value = clArray.resolveElement(i).doubleValue();
				s.append(AnnotationUtils.DECIMAL_FORMAT.format(value) + ",");
			}
			if (s.length() > 0) {
				s.deleteCharAt(s.length() - 1);
			}
			properties.put("callout", s.toString());
		}

		PdfObject leObj = dictionary.getResolved("LE");
		if (leObj != null) {
			properties.put("head", leObj);
		}

		return properties;
	};

	@Override
	public Picture getDrawingPicture() {
		// The recording is cached, so it is reused unchanged while drawingPicture stays non-null.
		// Drawing order is fill, then border, then leader on top.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());

			drawFill(c);
			drawBorder(c);
			drawLeader(c);

			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	RectF getInnerBounds() {
		// Returns a copy, so callers cannot change textRect through it.
		return textRect != null ? new RectF(textRect) : super.getInnerBounds();
	}

	public float[] getPoints() {
		return points;
	}

	@Override
	public String getDefaultSubject() {
		return "Callout";
	}

	public void updateDictionary() {
		// Skipped entirely when there is no dictionary or no points.
		if (dictionary != null && points != null) {
			dictionary.put("CL", toPdfPoints());

			PdfArray rdArray = new PdfArray();
			double[] margins = computeMargins();
			for (int i = 0; i < margins.length; i++) {
				rdArray.addElement(new PDFNumber(margins[i]));
			}

			dictionary.put("RD", rdArray);
		}
	}

	/**
	 * Returns textRect itself rather than a copy when it is set.
	 */
	public RectF getTextBounds() {
		if (textRect == null) {
			return getInnerBounds();
		} else {
			return textRect;
		}
	}

	public RectF getAbsoluteRect() {
		// Converts to page coordinates and truncates each value to int. For example, 10.7 + 100.2
		// becomes 110. Returns null when there is no textRect.
		if (textRect != null) {
			int x1 = (int) (textRect.left + rectangle.left);
			int y1 = (int) (textRect.top + rectangle.top);
			int width = (int) textRect.width();
			int height = (int) textRect.height();

			return new RectF(x1, y1, x1 + width, y1 + height);

		} else {
			return null;
		}
	}

	public double getMinimumWidth() {
		if (minWidth > 10.0) {
			return minWidth;
		} else {
			return 10.0;
		}
	}

	public PointF getEndPoint() {
		if (points != null) {
			if (points.length == 4) {
				return new PointF(points[2], points[3]);
			} else if (points.length == 6) {
				return new PointF(points[4], points[5]);
			}
		}

		return null;
	}

	/**
	 * Line count of the contents after wrapText.
	 */
	public int getLineCount() {
		return wrapText(getContents()).size();
	}

	@Override
	public void setBorderStyle(char style) {
		super.setBorderStyle(style);
		// Re-bases the geometry only when a text rect exists. The dictionary is not rewritten
		// here.
		if (textRect != null) {
			normalizeToBounds();
		}
	}

	/**
	 * Move this markup by the offset specified.
	 * 
	 * @param deltaX
	 *            The x offset.
	 * @param deltaY
	 *            The y offset.
	 */
	@Override
	public void shiftRectangle(float deltaX, float deltaY) {
		// Points and textRect are relative to the rectangle, so they move with it without being
		// adjusted.
		super.shiftRectangle(deltaX, deltaY);
	}

	public PdfArray toPdfPoints() {
		PdfArray array = new PdfArray();
		for (int i = 0; i < points.length; i++) {
			// Inverse of the CL parsing. Local y 50 with pageHeight 800 and top 100 gives 650, and
			// local x 20 with left 100 gives 120.
			array.addElement(i % 2 == 1 ? new PDFNumber(pageHeight - points[i] - rectangle.top) : new PDFNumber(points[i] + rectangle.left));
		}
		return array;
	}

	public float getMinTextSize() {
		if (minTextSize > 10.0f) {
			return minTextSize;
		} else {
			return 10.0f;
		}
	}

	/**
	 * Only a three-point leader has a knee. Otherwise this returns null.
	 */
	public PointF getKneePoint() {
		if (points != null) {
			if (points.length == 6) { return new PointF(points[2], points[3]); }
		}

		return null;
	}
}
