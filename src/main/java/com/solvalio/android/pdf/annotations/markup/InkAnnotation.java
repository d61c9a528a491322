/*
 * Keeps freehand ink strokes as a collection of gestures, each an ordered list of points in
 * top-down page coordinates, and converts them to and from the PDF InkList array by flipping y
 * against pageHeight. parseDictionary fills the collection from a loaded dictionary and marks it
 * unmodified. Edits through setRectangle, shiftRectangle or setStrokeWidth mark it modified, and
 * writeDictionary rewrites InkList only then. revalidateRectangle derives the bounding rectangle
 * from the points, pads it by the border width and pushes it into Rect. getDrawingPicture records
 * a cached Android Picture, while buildAppearanceStream emits one stroked path per gesture into a
 * content stream.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Ink;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The ink annotation allows the user to create free hand drawings. It contains a collection of vertices, each representing a gesture.
 */
public class InkAnnotation extends BaseAnnotation implements Ink {

	public InkAnnotation(float pageHeight) {
		super(pageHeight);
	}

	public InkAnnotation(String subtype) {
		super(subtype);
	}

	/**
	 * Converts the element form into an InkList array. Each "gesture" child under "inklist" holds
	 * points separated by ';', which AnnotationUtils.parsePoint parses and which are flattened to
	 * x, y numbers with no y flip. A missing inklist element or no gestures yields an empty array.
	 */
	private static PdfArray parseInkList(PdfDict annotationEl) {
		PdfArray inkList = new PdfArray();

		PdfDict inkListEl = annotationEl.getChild("inklist");

		if (inkListEl != null) {
			Vector<?> gestures = inkListEl.getChildren("gesture");
			PdfDict gestureEl;
			PdfArray gestureA;
			if (gestures != null) {
				for (int i = 0; i < gestures.size(); i++) {
					gestureEl = (PdfDict) gestures.get(i);

					gestureA = new PdfArray();
					PointF pt;

					String data = gestureEl.getText();
					StringTokenizer st = new StringTokenizer(data, ";");
					while (st.hasMoreElements()) {
						pt = AnnotationUtils.parsePoint(st.nextToken());
						gestureA.addElement(new PDFNumber(pt.x));
						gestureA.addElement(new PDFNumber(pt.y));
					}
					inkList.addElement(gestureA);
				}
			}
		}

		return inkList;
	}

	/**
	 * Field initializers run after the superclass constructor returns, so this is null while that
	 * constructor runs; revalidateRectangle tolerates a null value.
	 */
	private GestureCollection gestures = new GestureCollection();

	/**
	 * Each element of vertices must itself be a Vector holding one gesture's points. The
	 * collection is then marked unmodified, so writeDictionary leaves InkList alone until
	 * something changes.
	 */
	public InkAnnotation(String subtype, Vector vertices) {
		super(subtype);
		if (vertices != null && vertices.size() > 0) {
			for (int i = 0; i < vertices.size(); i++) {
				gestures.addGesture(new VertexList((Vector) vertices.get(i)));
			}
		}
		gestures.setModified(false);
		revalidateRectangle();
	}

	@Override
	public Vertices addGesture() {
		return gestures.addGesture();
	}

	@Override
	public Vertices addPolyline() {
		// add a new path/line to the ink annotation
		return addGesture();
	}

	@Override
	public void writeDictionary(PdfDictionary ad) throws PDFException {
		super.writeDictionary(ad);

		// When the points have not changed since parsing or the last write, the InkList already in
		// the dictionary is kept as is.
		if (!gestures.isModified()) {
			return;
		}

		PdfArray inkList = new PdfArray();
		for (int j = 0; j < gestures.getGestureCount(); j++) {
			PdfArray pointArray = new PdfArray();

			Vertices gesture = gestures.getGesture(j);
			for (int i = 0; i < gesture.getVertexCount(); i++) {
				PointF p = gesture.getVertex(i);
				pointArray.addElement(new PDFNumber(p.x));
				// Stored points are top-down while PDF y counts from the bottom; for example,
				// pageHeight 792 and stored y 692 write 100.
				pointArray.addElement(new PDFNumber((pageHeight - p.y)));
			}

			inkList.addElement(pointArray);
		}

		ad.put("InkList", inkList);
		// Cleared so that a second write with no edits in between skips rebuilding InkList.
		gestures.setModified(false);
	}

	/**
	 * Fills an Ink annotation dictionary from the element form read by parseInkList.
	 */
	protected static void populateInkDictionary(PdfDict annotationEl, PdfDictionary ad) throws PDFException {
		ad.put("Subtype", new PdfName("Ink"));
		ad.put("InkList", parseInkList(annotationEl));
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter stream, ProcessOptions options) {
		// Hidden annotations and empty collections emit nothing.
		if (isHidden() || gestures.getGestureCount() <= 0)
			return;

		PDFPaint strokePaint = getPdfPaint();
		strokePaint.setStyle(PDFPaint.Style.STROKE);
												
		PDFPath ppath;
		// Points are offset by the rectangle's top-left so each path lies in the annotation's
		// local space.
		float dx = rectangle.left;
		float dy = rectangle.top;
		PointF pSt;
		PointF pNxt;
		
		for (int j = 0; j < gestures.getGestureCount(); j++) {
			// Each gesture gets a fresh path and its own drawBytes call with the stroke paint;
			// gestures without points are skipped.
			ppath = new PDFPath(getRectangle().height());

			Vertices gesture = gestures.getGesture(j);
			if (gesture.getVertexCount() > 0) {
				pSt = gesture.getVertex(0);
				ppath.moveTo(pSt.x - dx, pSt.y - dy);
				for (int i = 1; i < gesture.getVertexCount(); i++) {
					pNxt = gesture.getVertex(i);
					ppath.lineTo(pNxt.x - dx, pNxt.y - dy);
				}
				stream.drawBytes(ppath.getBytes(), strokePaint);
			}
		}
	}

	@Override
	protected void parseDictionary(PdfDictionary dict, GraphicsState state, PageResources resources, Destinations dests, float pageHeight) throws PDFException {
		// InkList is an array of arrays, each a flat x, y, x, y sequence; pairs are read two at a
		// time and y is flipped against pageHeight.
		PdfArray inkList = (PdfArray) dict.getResolved("InkList");
		gestures = new GestureCollection();
		if (inkList != null) {
			for (int j = 0; j < inkList.size(); j++) {
				PdfArray points = (PdfArray) inkList.resolveElement(j);
				Vertices v = new VertexList();
				for (int i = 0; i < points.size(); i += 2) {
					v.addVertex(GeometryUtils.toFloat(points.resolveElement(i)), (pageHeight - GeometryUtils.toFloat(points.resolveElement(i + 1))));
				}
				// Freshly parsed data counts as unmodified at both the gesture and the collection
				// level.
				v.setModified(false);
				gestures.addGesture(v);
			}
		}
		gestures.setModified(false);
		// Runs after gestures is rebuilt, so the base class parse sees the new points.
		super.parseDictionary(dict, state, resources, dests, pageHeight);

	}

	public void setFreehandIntent() {
		// The IT value F is what isFreehandIntent checks for.
		dictionary.put("IT", new PdfName("F"));
	}
	
	@Override
	protected PdfDict toElement() throws PDFException {
		PdfDict annotationEl = new PdfDict("ink");

		if (dictionary != null) {
			AnnotationUtils.writeInkList(annotationEl, dictionary);
		}

		return annotationEl;
	}

	public boolean isFreehandIntent() {
		// A PDFException while resolving IT is treated as not freehand.
		try {
			PdfName it = (PdfName) dictionary.getResolved("IT");

			return it != null && it.getValue().equals("F");
		} catch (PDFException e) {
		}

		return false;
	}

	/**
	 * Only a real change takes effect. It calls the base setBorderWidth directly, so the rectangle
	 * is not recomputed here, and it marks the gestures modified so the next writeDictionary
	 * rewrites InkList.
	 */
	public void setStrokeWidth(float strokeWidth) throws PDFException {
		if (strokeWidth != getBorderWidth()) {
			super.setBorderWidth(strokeWidth);
			gestures.setModified(true);
		}
	}

	@Override
	public Picture getDrawingPicture() {
		// Recorded once and cached in drawingPicture; the recording size is truncated to whole
		// pixels.
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas lc = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
						
			// One Path holds every gesture, and each gesture starts with moveTo so separate
			// strokes are not joined.
			Path line = new Path();

			if (gestures.getGestureCount() > 0) {
				float dx = rectangle.left;
				float dy = rectangle.top;


				Vertices gesture;
				PointF pSt;
				PointF pNxt;
				for (int j = 0; j < gestures.getGestureCount(); j++) {
					gesture = gestures.getGesture(j);
					if (gesture.getVertexCount() > 0) {
						pSt = gesture.getVertex(0);
						line.moveTo(pSt.x - dx, pSt.y - dy);
						for (int i = 1; i < gesture.getVertexCount(); i++) {
							pNxt = gesture.getVertex(i);
							line.lineTo((pNxt.x - dx), (pNxt.y - dy));
						}
					}
				}
			}

			Paint p = createPaint();
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.STROKE);
			p.setColor(getColor());

			// A hidden annotation still records an empty picture, so the cache is filled either
			// way.
			if (!isHidden()) {
				lc.drawPath(line, p);
			}
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public GestureList getGestures() {
		return gestures;
	}

	@Override
	public GestureList getPolylines() {
		return gestures;
	}

	@Override
	public String getSubtype() {
		return "Ink";
	}

	@Override
	public String getDefaultSubject() {
		return "Pencil";
	}

	@Override
	public void revalidateRectangle() {
		// Bounds start at the first point of the first gesture, or at 0,0 when that gesture is
		// empty or none exist. They then grow to cover every point and are padded by the border
		// width on all sides. For example, points (10,20) and (30,5) with border width 2 give the
		// rectangle (8,3,32,22).
		float x1 = 0;
		float y1 = 0;
		float x2 = 0;
		float y2 = 0;

		if (gestures != null) {			
			if (gestures.getGestureCount() > 0) {
				Vertices gesture = gestures.getGesture(0);
				if (gesture.getVertexCount() > 0) {
					PointF v = gesture.getVertex(0);
					x1 = v.x;
					y1 = v.y;
					x2 = v.x;
					y2 = v.y;
				}
			}


			for (int j = 0; j < gestures.getGestureCount(); j++) {
				Vertices gesture = gestures.getGesture(j);

				for (int i = 0; i < gesture.getVertexCount(); i++) {
					PointF v = gesture.getVertex(i);
					x1 = Math.min(x1, v.x);
					y1 = Math.min(y1, v.y);
					x2 = Math.max(x2, v.x);
					y2 = Math.max(y2, v.y);
				}
			}

			rectangle.set(x1 - getBorderWidth(), y1 - getBorderWidth(), x2 + getBorderWidth(), y2 + getBorderWidth());

			// Push the update rectangle into the dictionary.
			if (dictionary != null) {
				// Rect is stored in PDF coordinates, flipped against pageHeight by PdfValues.
				dictionary.put("Rect", PdfValues.flippedRectToPdfArray(rectangle, pageHeight));
			}
			invalidateAppearance();
		}
	}

	@Override
	public void setBorderWidth(float bwidth) {
		// Changing the width also grows or shrinks the rectangle, because revalidateRectangle pads
		// by it.
		super.setBorderWidth(bwidth);
		revalidateRectangle();
	}

	@Override
	public void setRectangle(RectF r) {
		// Maps every point proportionally from the old rectangle to r: take its offset from the
		// old top-left, scale it by the size ratio, then add r's top-left. For example, old
		// (0,0,100,50) and new (10,10,210,110) give sx = sy = 2, and point (50,25) becomes
		// (110,60).
		float dx = r.left - rectangle.left;
		float dy = r.top - rectangle.top;

		float sx = r.width() / rectangle.width();
		float sy = r.height() / rectangle.height();

		// A rectangle that is unchanged leaves the points and the modified flag as they are.
		if (dx != 0 || dy != 0 || sx != 1 || sy != 1) {
			Vertices gesture;
			PointF p;

			float x1, y1;

			for (int k = 0; k < gestures.getGestureCount(); k++) {
				gesture = gestures.getGesture(k);
				if (gesture.getVertexCount() > 0) {
					for (int j = 0; j < gesture.getVertexCount(); j++) {
						p = gesture.getVertex(j);
						x1 = (p.x - rectangle.left) * sx;
						y1 = (p.y - rectangle.top) * sy;

						p.set(r.left + x1, r.top + y1);
					}
				}
			}

			gestures.setModified(true);
		}

		super.setRectangle(r);
	}

	@Override
	public void shiftRectangle(float shiftX, float shiftY) {
		super.shiftRectangle(shiftX, shiftY);

		// Every point moves by the same offset, and each gesture is marked modified so the shift
		// reaches InkList on the next write.
		for (int k = 0; k < gestures.getGestureCount(); k++) {
			Vertices gesture = gestures.getGesture(k);

			for (int j = 0; j < gesture.getVertexCount(); j++) {
				PointF p = gesture.getVertex(j);
				p.set(p.x + shiftX, p.y + shiftY);
			}
			gesture.setModified(true);
		}
	}
}
