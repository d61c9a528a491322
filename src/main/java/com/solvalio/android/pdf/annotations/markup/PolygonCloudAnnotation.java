/*
 * Models a cloud-styled polygon annotation made of an ordered vertex list in top-down page
 * coordinates, a fixed intent written as IT, and a cloudy border effect (style C, intensity 2) set
 * by each constructor. Vertices are read from and written to the PDF Vertices array with y flipped
 * against pageHeight, and writeDictionary rewrites them only when the list is marked modified.
 * Drawing is delegated to PolylineAnnotation helpers, both for the cached Picture and for the
 * content-stream fill. The cloud geometry helpers step along an edge placing cubic Bézier bumps,
 * and use point-in-polygon ray casts to decide which side of the edge each bump bulges toward.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Polygon;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;

import java.util.Vector;

public class PolygonCloudAnnotation extends BaseAnnotation implements Polygon {
	/**
	 * A plain flag read and written through getCloudy and setCloudy; duplicate sets it to false.
	 */
	private boolean cloudy = false;
	
	/**
	 * Written to IT by writeDictionary and to the element form by toElement.
	 */
	private String intent="PolygonCloud";
	
	private VertexList vertices;

	public PolygonCloudAnnotation(float pageHeight) {
		super(pageHeight);

		// Stores C with intensity 2 as the BE entry through the overridden setBorderEffect.
		setBorderEffect("C", 2);

		vertices = new VertexList();
	}

	public PolygonCloudAnnotation(String subtype) {
		super(subtype);
		setBorderEffect("C", 2);
		vertices = new VertexList();
	}

	/**
	 * Creates a new PolygonCloudAnnotation from the given vertices.
	 */
	public PolygonCloudAnnotation(String subtype, Vector vertices) {
		super(subtype);
		
		setBorderEffect("C", 2);

		// Null or empty input gives an empty list, for which revalidateRectangle sets 20 by 20
		// bounds at (-10,-10).
		if (vertices != null && vertices.size() > 0) {
			this.vertices = new VertexList(vertices);
		} else {
			this.vertices = new VertexList();
		}
		revalidateRectangle();
	}

	/**
	 * Euclidean distance; note the argument order is x1, x2, y1, y2.
	 */
	private double distance(double x1, double x2, double y1, double y2) {

		double x = x2 - x1;
		double y = y2 - y1;

		return Math.sqrt((x * x + y * y));
	}

	/**
	 * Appends cloud bumps to path along the edge from (x1,y1) to (x2,y2). The edge is cut into n
	 * steps of length step, and each step ends in a cubicTo whose control points sit 9 units off
	 * the edge on the side chosen by d. When fixedArcInterval is false, step is stretched so the
	 * steps divide the edge evenly; for example, length 45 gives round(3) = 3 steps of 15. When it
	 * is true, step stays 15, so length 40 gives floor(40/15) = 2 steps. acx and acy shift the
	 * edge before the inside test.
	 */
	private void appendCloudArcs(float x1, float x2, float y1, float y2, Path path, float acx, float acy, boolean fixedArcInterval) {
		double slope;
		double angle;
		double px;
		double py;
		double stepX;
		double stepY;
		double x = x1;
		double y = y1;
		int n;
		int arcInterval = 15;
		double dist = distance(x1, x2, y1, y2);
		double step = (!fixedArcInterval) ? dist / Math.round(dist / arcInterval) : arcInterval;

		double dX = (x2 - x1);
		double dY = (y2 - y1);
		// Axis-aligned edges put the control offsets perpendicular to their direction: a downward
		// vertical edge offsets x by 9, and a rightward horizontal edge offsets y by -9.
		if (dX == 0) { // Vertical
			if (dY > 0) { // DOWN
				px = 9;
				py = 0;
				stepX = 0;
				stepY = step;
			} else { // UP
				px = -9;
				py = 0;
				stepX = 0;
				stepY = -step;
			}
		} else if (dY == 0) { // Horizontal
			if (dX > 0) { // Right
				px = 0;
				py = -9;
				stepX = step;
				stepY = 0;
			} else { // Left
				px = 0;
				py = 9;
				stepX = -step;
				stepY = 0;
			}
		} else {
			slope = (dY / dX);
			angle = (-1 * Math.atan(slope));

			// Keeps the step vector at length step along the slope, using stepX = step /
			// sqrt(slope² + 1). For slope 1 and step 15, stepX and stepY are both about 10.61,
			// with signs then set from dX and dY.
			stepX = Math.sqrt((step * step) / (slope * slope + 1));
			stepY = Math.abs(slope * stepX);

			// Control point offsets from the edge angle
			px = (Math.abs(Math.sin(angle)) * 9);
			double cosOffset = (Math.abs(Math.cos(angle)) * 9);

			if (dX < 0) {
				stepX = stepX * -1;
			}
			if (dY < 0) {
				stepY = stepY * -1;
				px = px * -1;
			}

			py = (dX > 0) ? cosOffset * -1 : cosOffset;
		}

		// d picks the bulge side. It is the winding-mode test of the shifted edge's midpoint,
		// inverted for upward edges. For near-horizontal edges (|dY| < 1) the even-odd test
		// replaces it, inverted for leftward edges.
		boolean d = isInsideWinding(x1, x2, y1, y2, acx, acy);
		
		if (dY < 0)
			d = !d;
		
		if (Math.abs(dY) < 1) {
			d = isInsideEvenOdd(x1, x2, y1, y2, acx, acy);
			if (dX < 0)
				d = !d;
		}
		
		PointF lastPoint = new PointF(0, 0);
		
		// n = floor(length / step) cubic segments; any remainder shorter than step gets no bump.
		n = (int) Math.floor(distance(x1, x2, y1, y2) / step);
		for (int a = 0; a < n; a++) {
			x = x + stepX;
			y = y + stepY;
			if (d) {
				path.cubicTo((float) (lastPoint.x - px), (float) (lastPoint.y - py), (float) (x - px), (float) (y - py), (float) x, (float) y);

			} else {
				path.cubicTo((float) (lastPoint.x + px), (float) (lastPoint.y + py), (float) (x + px), (float) (y + py), (float) x, (float) y);

			}
			lastPoint.set((float) x, (float) y);
		}
	}

	/** Whether the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) meet. */
	private static boolean segmentsIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		// Orientation test: each segment's endpoints must straddle or touch the other segment's
		// line, and the two bounding boxes must overlap. Collinear segments therefore meet only
		// when they overlap.
		double d1 = cross(x3, y3, x4, y4, x1, y1), d2 = cross(x3, y3, x4, y4, x2, y2);
		double d3 = cross(x1, y1, x2, y2, x3, y3), d4 = cross(x1, y1, x2, y2, x4, y4);
		return ((d1 > 0) != (d2 > 0) || d1 == 0 || d2 == 0) && ((d3 > 0) != (d4 > 0) || d3 == 0 || d4 == 0)
				&& Math.min(x1, x2) <= Math.max(x3, x4) && Math.min(x3, x4) <= Math.max(x1, x2) && Math.min(y1, y2) <= Math.max(y3, y4) && Math.min(y3, y4) <= Math.max(y1, y2);
	}

	/**
	 * The sign of this cross product of (b - a) and (p - a) tells which side of line ab the point
	 * p lies on; zero means collinear.
	 */
	private static double cross(double ax, double ay, double bx, double by, double px, double py) {
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	private boolean isInsideEvenOdd(double x1, double x2, double y1, double y2, double dX, double dY) {
		return isInside(x1, x2, y1, y2, dX, dY, false);
	}

	private boolean isInsideWinding(double x1, double x2, double y1, double y2, double dX, double dY) {
		return isInside(x1, x2, y1, y2, dX, dY, true);
	}

	/**
	 * Shifts the edge by (dX, dY), takes its midpoint, and toggles odd for each polygon edge
	 * between consecutive vertices that a ray from that midpoint crosses. windingOrder casts the
	 * ray toward positive x, with an extra toggle when the midpoint's y equals an edge's start y
	 * lying to its right; otherwise the ray goes toward negative y. Polygons with fewer than 3
	 * vertices return false.
	 */
	private boolean isInside(double x1, double x2, double y1, double y2, double dX, double dY, boolean windingOrder) {
		boolean odd = false;

		x1 = x1 + dX;
		y1 = y1 + dY;
		x2 = x2 + dX;
		y2 = y2 + dY;

		// Centroid of Line
		double x = ((x2 + (x1)) / 2);
		double y = ((y2 + (y1)) / 2);

		if (getVertices().getVertexCount() < 3)
			return false;

		for (int i = 0; i < getVertices().getVertexCount() - 1; i++) {

			x1 = getVertices().getVertex(i).x;
			y1 = getVertices().getVertex(i).y;
			x2 = getVertices().getVertex(i + 1).x;
			y2 = ((getVertices().getVertex(i + 1).y));

			boolean prettyDamnClose = false;

			// Skip the edge whose centroid lies within 1 unit of the tested point
			double x5 = x2 + x1;
			double y5 = y2 + y1;

			x5 /= 2;
			y5 /= 2;

			// An edge whose midpoint is within 1 unit in both x and y of the tested midpoint is
			// skipped, so the edge under test does not count against itself.
			if (Math.abs(x5 - x) < 1 && Math.abs(y5 - y) < 1) {
				prettyDamnClose = true;
			}

			if (prettyDamnClose) {
				continue;
			}

			if (windingOrder) {

				// Integer.MAX_VALUE as the far end makes the ray reach past any page coordinate.
				if (segmentsIntersect(getVertices().getVertex(i).x, getVertices().getVertex(i).y, getVertices().getVertex(i + 1).x, getVertices().getVertex(i + 1).y, x, y, x + Integer.MAX_VALUE, y)) { //Cast to positive x axis
					odd = !odd;
				}

				if (y == y1 && x1 > x) {
					odd = !odd;
				}

			} else {

				if (segmentsIntersect(getVertices().getVertex(i).x, getVertices().getVertex(i).y, getVertices().getVertex(i + 1).x, getVertices().getVertex(i + 1).y, x, y, x, y - Integer.MAX_VALUE)) { //Cast to negative y axis
					odd = !odd;
				}
			}
		}

		return odd;
	}

	/**
	 * Copies style into a new instance built with page height 0; vertices are not copied, and
	 * cloudy is set to false.
	 */
	public BaseAnnotation duplicate() {
		PolygonCloudAnnotation p = new PolygonCloudAnnotation(0);
		p.setCloudy(false);
		copyStyleTo(p);
		return p;
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter stream, ProcessOptions options) {
		// Fills the vertex outline, placed into rectangle space by PolylineAnnotation.addVertices,
		// with the fill paint.
		PDFPath path = new PDFPath(getRectangle().height());
		PolylineAnnotation.addVertices(vertices, getRectangle(), true, new Path(), path);
		stream.drawBytes(path.getBytes(), getFillPaint());
	}

	@Override
	public void drawContent(Canvas canvas, boolean printMode) {
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}
	}

	@Override
	public void writeDictionary(PdfDictionary ad) throws PDFException {
		super.writeDictionary(ad);

		// IT is written on every call, even when the vertices are skipped.
		ad.put("IT", new PdfName(intent));

		if (!vertices.isModified()) {
			return;
		}

		PdfArray verticesA = new PdfArray();
		PointF v;
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			v = vertices.getVertex(i);
			verticesA.addElement(new PDFNumber(v.x));
			// Flips y back into PDF coordinates; for example, pageHeight 792 and stored y 92 give
			// 700.
			verticesA.addElement(new PDFNumber((pageHeight - v.y)));
		}

		ad.put("Vertices", verticesA);

		vertices.setModified(false);
	}

	@Override
	protected void parseDictionary(PdfDictionary dict, GraphicsState state, PageResources resources, Destinations dests, float pageHeight) throws PDFException {
		// Reads flat x, y pairs and flips each y against pageHeight; an absent Vertices entry
		// gives an empty list. The list is replaced before the base parse runs.
		PdfArray varray = (PdfArray) dict.getResolved("Vertices");
		Vector<PointF> v = new Vector<PointF>();

		if (varray != null) {
			for (int i = 0; i < varray.size(); i += 2) {
				v.add(new PointF(GeometryUtils.toFloat(varray.resolveElement(i)), (pageHeight - GeometryUtils.toFloat(varray.resolveElement(i + 1)))));
			}
		}
		vertices = new VertexList(v);

		super.parseDictionary(dict, state, resources, dests, pageHeight);
	}

	@Override
	protected PdfDict toElement() throws PDFException{
		PdfDict polygonEl = new PdfDict("polygon");

		if (hasInteriorColor()) {
			AnnotationUtils.writeColorAttribute(polygonEl, "interior-color", getInternalColor());
		}

		// The attribute text comes from the dictionary's Vertices array in PDF coordinates, not
		// from the in-memory list. Each point is written as "x,y;" using
		// AnnotationUtils.DECIMAL_FORMAT, trailing semicolon included.
		if (dictionary.getResolved("Vertices") != null) {
			PdfArray vertices = (PdfArray) dictionary.getResolved("Vertices");
			String verticeStr = "";
			if (vertices != null) {
				for (int i = 0; i < vertices.size(); i += 2) {
					verticeStr += AnnotationUtils.DECIMAL_FORMAT.format(GeometryUtils.toDouble(vertices.resolveElement(i))) + "," + AnnotationUtils.DECIMAL_FORMAT.format(GeometryUtils.toDouble(vertices.resolveElement(i + 1))) + ";";
				}
			}
			AnnotationUtils.writeAttribute(polygonEl, "vertices", verticeStr);
		}

		polygonEl.put("IT",getIntent());
		
		// intensity and style are fixed values here, independent of the BE entry.
		polygonEl.put("intensity","2");
		polygonEl.put("style","cloudy");
		return polygonEl;
	}

	@Override
	public Picture getDrawingPicture() {
		// Built once and cached in drawingPicture.
		if (drawingPicture == null)
			drawingPicture = PolylineAnnotation.vertexPicture(this, vertices, true);
		return drawingPicture;
	}

	@Override
	public String getIntent() {
		return intent;
	}

	@Override
	public String getSubtype() {
		return "Polygon";
	}

	@Override
	public Vertices getVertices() {
		return vertices;
	}

	public boolean getCloudy() {
		return cloudy;
	}

	public void setCloudy(boolean cloudy) {
		this.cloudy = cloudy;
	}

	@Override
	public boolean isIntentDimension() {
		return false;
	}

	public void drawOutline(Canvas g) {

		// Draws the open outline between consecutive vertices, offset by the rectangle's top-left,
		// with a default Paint. The closing edge is not drawn, and at least one vertex must exist.
		float dx = rectangle.left;
		float dy = rectangle.top;

		PointF lastPoint = new PointF(vertices.getVertex(0).x, vertices.getVertex(0).y);
		Paint paint = new Paint();
		for (int i = 1; i < vertices.getVertexCount(); i++) {
			PointF currentPoint = new PointF(vertices.getVertex(i).x, vertices.getVertex(i).y);
			g.drawLine(lastPoint.x - dx, lastPoint.y - dy, currentPoint.x - dx, currentPoint.y - dy, paint);
			lastPoint = currentPoint;
		}
	}

	@Override
	public String getDefaultSubject() {

		return "Cloud";
	}

	@Override
	public void revalidateRectangle() {
		// Bounds are the vertex extents padded by 10 on each side, without the border width. For
		// example, vertices (100,50) and (200,150) give setBounds(90, 40, 120, 120).
		float x1 = 0;
		float y1 = 0;
		float x2 = 0;
		float y2 = 0;
		float w = 0;
		float h = 0;

		if (vertices.getVertexCount() > 0) {
			PointF v = vertices.getVertex(0);
			x1 = v.x;
			y1 = v.y;
			x2 = v.x;
			y2 = v.y;
		}

		for (int i = 0; i < vertices.getVertexCount(); i++) {
			PointF v = vertices.getVertex(i);
			x1 = Math.min(x1, v.x);
			y1 = Math.min(y1, v.y);
			x2 = Math.max(x2, v.x);
			y2 = Math.max(y2, v.y);
		}

		w = x2 - x1 + 20;
		h = y2 - y1 + 20;

		setBounds(x1 - 10, y1 - 10, w, h);
	}

	@Override
	public void setBorderEffect(String style, int intensity) {
		// Stored straight into the dictionary as the BE entry.
		dictionary.put("BE", AnnotationUtils.createBorderStyle(style, intensity));
	}

	@Override
	public void shiftRectangle(float shiftX, float shiftY) {
		super.shiftRectangle(shiftX, shiftY);

		// Vertices move by the same offset as the rectangle so the outline stays inside it.
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			PointF v = vertices.getVertex(i);
			v.set(v.x + shiftX, v.y + shiftY);
		}
	}
}
