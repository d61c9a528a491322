package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;

/**
 * The base of the drawn markup annotations (line, square, polyline, polygon, free text): an
 * interior colour (/IC), line endings (/LE, PDF 1.7 table 176) and a measure (/Measure, 12.9)
 * that turns lengths in points into a unit. Annotations of this kind are drawn on screen from
 * their drawing picture.
 */
public abstract class BaseAnnotation extends ActionAnnotation {
	/** The line ending names of /LE, by the index that startStyle and endStyle hold. */
	public static final String[] lineStyleNames = { "None", "Square", "Circle", "Diamond", "OpenArrow", "ClosedArrow", "Butt", "ROpenArrow", "RClosedArrow", "Slash" };

	protected int startStyle;
	protected int endStyle;
	/** How far the start and end endings reach past the line's end points. */
	protected float startOffset;
	protected float endOffset;
	protected Path startArrowPath;
	protected Path endArrowPath;
	/** Units per point of the measure, and the last measured length (in points). */
	protected double measureScale = 1;
	protected double measuredLength;
	protected float length;
	private String measureUnit = "pt";
	private int interiorColor = Color.TRANSPARENT;
	private boolean interiorColorEnabled;

	public BaseAnnotation(float pageHeight) {
		super(pageHeight);
	}

	/** A new annotation made away from a page: its page height is 0 until setScale gives it one. */
	public BaseAnnotation(String subtype) {
		this(0);
	}

	protected static int sign(float v) {
		return (int) Math.signum(v);
	}

	protected static float distance(PointF a, PointF b) {
		return PointF.length(b.x - a.x, b.y - a.y);
	}

	/** The ending styles of an /LE array: [start, end] indexes into lineStyleNames (0 if unknown). */
	protected static int[] parseLineEndings(PdfArray le) throws PDFException {
		int[] styles = new int[2];
		for (int i = 0; i < 2 && i < le.size(); i++) {
			String name = le.resolveElement(i).getText();
			for (int j = 0; j < lineStyleNames.length; j++)
				if (lineStyleNames[j].equals(name))
					styles[i] = j;
		}
		return styles;
	}

	/** Writes the XFDF attributes head and tail (the line endings) as /LE. */
	protected static void fillBaseDictionary(PdfDict element, PdfDictionary dict) {
		String head = element.getAttribute("head"), tail = element.getAttribute("tail");
		if (head != null || tail != null) {
			PdfArray le = new PdfArray();
			le.addElement(new PdfName(head != null ? head : "None"));
			le.addElement(new PdfName(tail != null ? tail : "None"));
			dict.put("LE", le);
		}
	}

	/** Where the shapes of the line endings go: an Android path or a PDF path. */
	private interface Sink {
		void moveTo(float x, float y);

		void lineTo(float x, float y);

		void circle(float x, float y, float r);
	}

	/** The size of an ending: three times the line width, at least 6. */
	private float endingSize() {
		return Math.max(6, 3 * getBorderWidth());
	}

	/**
	 * Adds the shape of an ending at (px, py), for a line coming from (qx, qy). The outward
	 * direction is d, its normal n.
	 */
	private void addEnding(Sink s, int style, float px, float py, float qx, float qy) {
		float len = PointF.length(px - qx, py - qy);
		if (style <= 0 || style >= lineStyleNames.length || len == 0)
			return;
		float h = endingSize() / 2, dx = (px - qx) / len, dy = (py - qy) / len, nx = -dy, ny = dx;
		String name = lineStyleNames[style];
		if (name.equals("Square")) {
			s.moveTo(px + (dx + nx) * h, py + (dy + ny) * h);
			s.lineTo(px + (dx - nx) * h, py + (dy - ny) * h);
			s.lineTo(px - (dx + nx) * h, py - (dy + ny) * h);
			s.lineTo(px - (dx - nx) * h, py - (dy - ny) * h);
			s.lineTo(px + (dx + nx) * h, py + (dy + ny) * h);
		} else if (name.equals("Circle")) {
			s.circle(px, py, h);
		} else if (name.equals("Diamond")) {
			s.moveTo(px + dx * h, py + dy * h);
			s.lineTo(px + nx * h, py + ny * h);
			s.lineTo(px - dx * h, py - dy * h);
			s.lineTo(px - nx * h, py - ny * h);
			s.lineTo(px + dx * h, py + dy * h);
		} else if (name.equals("Butt")) {
			s.moveTo(px + nx * h, py + ny * h);
			s.lineTo(px - nx * h, py - ny * h);
		} else if (name.equals("Slash")) {
			// the butt turned by 30 degrees
			float sx = (float) (nx * Math.cos(Math.PI / 6) - ny * Math.sin(Math.PI / 6)), sy = (float) (nx * Math.sin(Math.PI / 6) + ny * Math.cos(Math.PI / 6));
			s.moveTo(px + sx * h, py + sy * h);
			s.lineTo(px - sx * h, py - sy * h);
		} else {
			// arrows: the tip at the end point, or (R...) pointing back into the line
			boolean reverse = name.startsWith("R");
			float tipX = px, tipY = py;
			float baseX = reverse ? px + dx * 2 * h : px - dx * 2 * h, baseY = reverse ? py + dy * 2 * h : py - dy * 2 * h;
			s.moveTo(baseX + nx * h, baseY + ny * h);
			s.lineTo(tipX, tipY);
			s.lineTo(baseX - nx * h, baseY - ny * h);
			if (name.endsWith("ClosedArrow"))
				s.lineTo(baseX + nx * h, baseY + ny * h);
		}
	}

	private static Sink sink(final PDFPath p) {
		return new Sink() {
			public void moveTo(float x, float y) {
				p.moveTo(x, y);
			}

			public void lineTo(float x, float y) {
				p.lineTo(x, y);
			}

			public void circle(float x, float y, float r) {
				p.addCircle(x, y, r);
			}
		};
	}

	private static Sink sink(final Path p) {
		return new Sink() {
			public void moveTo(float x, float y) {
				p.moveTo(x, y);
			}

			public void lineTo(float x, float y) {
				p.lineTo(x, y);
			}

			public void circle(float x, float y, float r) {
				p.addCircle(x, y, r, Path.Direction.CW);
			}
		};
	}

	/** The paths of the endings of the line (x1, y1)-(x2, y2): [start, end], null for none. */
	protected Path[] createLineEndings(int start, int end, float x1, float x2, float y1, float y2) {
		Path[] p = { start != 0 ? new Path() : null, end != 0 ? new Path() : null };
		if (p[0] != null)
			addEnding(sink(p[0]), start, x1, y1, x2, y2);
		if (p[1] != null)
			addEnding(sink(p[1]), end, x2, y2, x1, y1);
		return p;
	}

	protected void addLineEndings(int start, int end, float x1, float x2, float y1, float y2, PDFPath path) {
		addStartEnding(start, x1, x2, y1, y2, path);
		addEndEnding(end, x1, x2, y1, y2, path);
	}

	protected void addStartEnding(int style, float x1, float x2, float y1, float y2, PDFPath path) {
		addEnding(sink(path), style, x1, y1, x2, y2);
	}

	protected void addEndEnding(int style, float x1, float x2, float y1, float y2, PDFPath path) {
		addEnding(sink(path), style, x2, y2, x1, y1);
	}

	/** How far the endings of the segment (x0, y0)-(x1, y1) reach past its end points: [start, end]. */
	protected float[] computeEndingOffsets(int start, int end, float x0, float x1, float y0, float y1) {
		return new float[] { endingReach(start), endingReach(end) };
	}

	private float endingReach(int style) {
		String name = style > 0 && style < lineStyleNames.length ? lineStyleNames[style] : "None";
		return name.equals("Square") || name.equals("Circle") || name.equals("Diamond") ? endingSize() / 2 : name.startsWith("R") ? endingSize() : 0;
	}

	/** A stroke paint of the border (width, dashes) in the annotation's colour. */
	protected Paint createPaint() {
		Paint p = new Paint(getBorderPaint());
		p.setColor(getColor());
		return p;
	}

	protected Paint getPaint() {
		return createPaint();
	}

	/** The border as a PDF stroke paint, with the interior colour as its fill colour. */
	protected PDFPaint getPdfPaint() {
		PDFPaint p = new PDFPaint();
		p.setStrokeWidth(getBorderWidth());
		p.setStrokeColor(getColor());
		p.setFillColor(getInternalColor());
		p.setStyle(PDFPaint.Style.STROKE);
		if (getBorderStyle() == 'D')
			p.setDashStyle(getDashPattern(), 0);
		return p;
	}

	/** The paint of a filled and stroked shape: fill with the interior colour, stroke with the border. */
	protected PDFPaint getFillPaint() {
		PDFPaint p = getPdfPaint();
		p.setStyle(hasInteriorColor() ? (isStroked() ? PDFPaint.Style.FILLANDSTROKE : PDFPaint.Style.FILL) : PDFPaint.Style.STROKE);
		return p;
	}

	protected boolean hasBorder() {
		return getBorderWidth() > 0;
	}

	protected boolean isStroked() {
		return hasBorder() && isColorVisible();
	}

	public int getInternalColor() {
		return interiorColor;
	}

	public boolean hasInteriorColor() {
		return interiorColorEnabled;
	}

	/** Sets the interior colour (/IC) and turns it on. */
	public void setInternalColor(int color) {
		interiorColor = color;
		setInteriorColorEnabled(true);
	}

	public void setInteriorColorEnabled(boolean enabled) {
		interiorColorEnabled = enabled;
		if (enabled)
			dictionary.put("IC", AnnotationUtils.colorToArray(interiorColor));
		else
			dictionary.removeKey("IC");
		invalidateAppearance();
	}

	public boolean isFilled() {
		return hasInteriorColor();
	}

	public void setFilled(boolean filled) {
		setInteriorColorEnabled(filled);
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	/** Gives the annotation a measure (/Measure) in points, unless it has one. */
	protected void initMeasurement() {
		if (dictionary.getIgnoreCase("Measure") != null)
			return;
		PdfDictionary unit = new PdfDictionary();
		unit.put("U", new PdfString(measureUnit));
		unit.put("C", new PDFNumber(measureScale));
		PdfArray units = new PdfArray();
		units.addElement(unit);
		PdfDictionary measure = new PdfDictionary();
		measure.put("Type", new PdfName("Measure"));
		measure.put("R", new PdfString("1 pt = 1 " + measureUnit));
		measure.put("X", units);
		measure.put("D", units);
		dictionary.put("Measure", measure);
	}

	protected String formatMeasurement(double value, String unit) {
		return AnnotationUtils.DECIMAL_FORMAT.format(value) + " " + unit;
	}

	@Override
	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
		if (contents != null)
			dictionary.put("Contents", new PdfString(contents));
		else
			dictionary.removeKey("Contents");
		invalidateAppearance();
	}

	/** Reads the contents, the interior colour, the line endings and the measure. */
	@Override
	protected void parseSpecific(PdfDictionary a, GraphicsState gs, PageResources resources, Destinations dests, float pageHeight) throws PDFException {
		PdfObject text = a.getResolved("Contents");
		if (text != null)
			contents = text.getText();

		PdfObject ic = a.getResolved("IC");
		if (ic instanceof PdfArray && ((PdfArray) ic).size() > 0) {
			try {
				interiorColor = AnnotationUtils.toColor((PdfArray) ic);
				interiorColorEnabled = true;
			} catch (InvalidColorException e) {
				interiorColorEnabled = false;
			}
		}
		PdfObject le = a.getResolved("LE");
		if (le instanceof PdfArray) {
			int[] ends = parseLineEndings((PdfArray) le);
			startStyle = ends[0];
			endStyle = ends[1];
		}
		PdfObject measure = a.getResolved("Measure");
		PdfObject d = measure instanceof PdfDictionary ? ((PdfDictionary) measure).getResolved("D") : null;
		PdfObject unit = d instanceof PdfArray && ((PdfArray) d).size() > 0 ? ((PdfArray) d).resolveElement(0) : null;
		if (unit instanceof PdfDictionary) {
			measureScale = GeometryUtils.toDouble(((PdfDictionary) unit).getResolved("C"));
			PdfObject u = ((PdfDictionary) unit).getResolved("U");
			if (u != null)
				measureUnit = u.getText();
		}
	}

	/** Writes entries the annotation keeps in its fields into its dictionary; called before its appearance is made. */
	public void writeDictionary(PdfDictionary dict) throws PDFException {
	}

	@Override
	public PdfDictionary generateAppearance(PDFDocument pdfDocument, boolean modifyDictionary) {
		try {
			writeDictionary(getDictionary());
		} catch (PDFException e) {
			com.solvalio.android.logging.ErrorLogger.log(e);
		}
		return super.generateAppearance(pdfDocument, modifyDictionary);
	}

	/** Draws the drawing picture, in the annotation's rectangle's space. */
	@Override
	public void drawContent(Canvas c, boolean printMode) {
		Picture p = getDrawingPicture();
		if (p != null)
			c.drawPicture(p);
	}
}
