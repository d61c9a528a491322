/*
 * Models a polyline annotation as a list of vertices kept in top-down page coordinates. Parsing
 * flips each y against the page height, and writeDictionary flips it back. The bounding rectangle
 * is derived from the vertices by revalidateRectangle. The vertex list has a modified flag:
 * setScale and shiftRectangle set it, and writeDictionary writes the Vertices array only while it
 * is set and then clears it. Drawing uses a picture recorded once from vertexPicture; the
 * appearance stream traces the same path through addVertices. computeLength sums the segment
 * lengths for measurement contents.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Polyline;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;

import java.util.Vector;

public class PolylineAnnotation extends BaseAnnotation implements Polyline
{
	/**
	 * Holds vertices with y measured down from the page top, not in PDF user space.
	 */
	private VertexList vertices;
	private String intent;
	/**
	 * Cached by setIntent so that isIntentDimension needs no string comparison.
	 */
	private boolean intentDimension;

	public PolylineAnnotation(float fPageHeight, String strIntent)
	{
		super(fPageHeight);
		setIntent(strIntent);
		vertices = new VertexList();
	}

	public PolylineAnnotation(String strSubType, String strIntent)
	{
		super(strSubType);
		setIntent(strIntent);
		vertices = new VertexList();
	}

	public PolylineAnnotation(String strSubType, Vector<PointF> verticies, String strIntent)
	{
		super(strSubType);
		setIntent(strIntent);
		if (verticies != null && verticies.size() > 0)
			vertices = new VertexList(verticies);
		else
			vertices = new VertexList();
		revalidateRectangle();
	}

	/**
	 * Converts an XML element into PDF entries: a hex interior-color becomes IC, the vertices text
	 * becomes a Vertices number array, and fillBaseDictionary adds the shared entries last.
	 */
	protected static void fillDictionary(PdfDict element, PdfDictionary dict) throws PDFException
	{
		dict.put("Subtype", new PdfName("PolyLine"));

		if (element.getAttribute("interior-color") != null)
		{
			dict.put("IC", AnnotationUtils.hexToRgbArray(element.getAttribute("interior-color")));
		}

		PdfDict verticiesElement = element.getChild("vertices");
		if (verticiesElement != null)
		{
			dict.put("Vertices", AnnotationUtils.parseNumberList(verticiesElement.getText()));
		}

		fillBaseDictionary(element, dict);
	}

	/**
	 * intentDimension is true only for the exact intent PolyLineDimension. A null intent leaves IT
	 * in the dictionary as it was.
	 */
	private void setIntent(String strIntent)
	{
		intent = strIntent;

		intentDimension = GeometryUtils.equalObjects(this.intent, "PolyLineDimension");

		if (intent != null)
		{
			dictionary.put("IT", new PdfName(intent));
			invalidateAppearance();
		}
	}

	@Override
	public void setScale(float newPageHeight)
	{
		// The vertices are stored flipped against the page height, so a new
		// page height marks them modified to have them written again.
		if (newPageHeight == pageHeight)
			return;

		super.setScale(newPageHeight);

		vertices.setModified(true);
	}

	@Override
	public void drawContent(Canvas canvas, boolean printing)
	{
		if (getDrawingPicture() != null)
		{
			canvas.drawPicture(getDrawingPicture());
		}
	}


	@Override
	public void writeDictionary(PdfDictionary dict) throws PDFException
	{
		super.writeDictionary(dict);

		// Unchanged vertices are left as the base write produced them. Each y is flipped back:
		// with pageHeight 792, a stored y of 100 is written as 692.
		if (vertices.isModified())
		{
			PdfArray vertexArray = new PdfArray();

			PointF v;
			for (int i = 0; i < vertices.getVertexCount(); i++)
			{
				v = vertices.getVertex(i);
				vertexArray.addElement(new PDFNumber(v.x));
				vertexArray.addElement(new PDFNumber(pageHeight - v.y));
			}

			dict.put("Vertices", vertexArray);

			// Clearing the flag stops later writes from rebuilding the array until the vertices
			// change again.
			vertices.setModified(false);
		}
	}

	@Override
	protected void parseSpecific(PdfDictionary annot, GraphicsState gst, PageResources res, Destinations dests, float pageHeight) throws PDFException
	{
		PdfArray vertArray = (PdfArray) annot.getResolved("Vertices");

		Vector<PointF> vertices = new Vector<PointF>();

		if (vertArray != null)
		{
			// Reads the array in x, y pairs and flips each y down from the page top: with
			// pageHeight 792, 700 becomes 92.
			for (int i = 0; i < vertArray.size(); i += 2)
			{
				vertices.add(new PointF(GeometryUtils.toFloat(vertArray.resolveElement(i)), pageHeight - GeometryUtils.toFloat(vertArray.resolveElement(i + 1))));
			}
		}

		// Replaces the whole list, and the new list's modified flag is whatever VertexList starts
		// with.
		this.vertices = new VertexList(vertices);

		PdfObject le = annot.getResolved("LE");
		if (le != null && le instanceof PdfArray)
		{
			int[] ends = parseLineEndings((PdfArray) le);
			// Offsets are computed only when at least one ending style is non-zero.
			if (ends[0] != 0 || ends[1] != 0)
			{
				startStyle = ends[0];
				endStyle = ends[1];
				// The start offset comes from the first segment, vertices 0 and 1, with
				// coordinates taken relative to the rectangle's top-left corner.
				final float x0 = getVertices().getVertex(0).x - rectangle.left;
				final float x1 = getVertices().getVertex(1).x - rectangle.left;
				final float y0 = getVertices().getVertex(0).y - rectangle.top;
				final float y1 = getVertices().getVertex(1).y - rectangle.top;
				startOffset = computeEndingOffsets(ends[0], ends[1], x0, x1, y0, y1)[0];
				// The end offset comes from the last segment, the last two vertices, in the same
				// relative coordinates.
				final float u0 = getVertices().getVertex(getVertices().getVertexCount() - 2).x - rectangle.left;
				final float u1 = getVertices().getVertex(getVertices().getVertexCount() - 1).x - rectangle.left;
				final float v0 = getVertices().getVertex(getVertices().getVertexCount() - 2).y - rectangle.top;
				final float v1 = getVertices().getVertex(getVertices().getVertexCount() - 1).y - rectangle.top;
				endOffset = computeEndingOffsets(ends[0], ends[1], u0, u1, v0, v1)[1];
			}
		}

		super.parseSpecific(annot, gst, res, dests, pageHeight);
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter contentWriter, ProcessOptions pdfOptions)
	{
		// The path is closed only when getSubtype returns Polygon, which this class's own
		// getSubtype never does.
		boolean closed = getSubtype().equals("Polygon");
		PDFPath path = new PDFPath(getRectangle().height());
		addVertices(vertices, getRectangle(), closed, new Path(), path);
		// A closed path is drawn with the fill paint and an open one with the stroke paint.
		contentWriter.drawBytes(path.getBytes(), closed ? getFillPaint() : getPdfPaint());
	}

	/** The vertices from the rectangle's top left, as a path and a PDF path; closed, back to the first. */
	static void addVertices(Vertices v, RectF r, boolean closed, Path path, PDFPath pdfPath)
	{
		// Runs one extra pass when closed and non-empty, and the modulo wraps that pass back to
		// vertex 0: three closed vertices give i = 0 to 3, and i = 3 reads vertex 0. An empty list
		// runs no passes, so no modulo by zero is reached.
		for (int i = 0; i < v.getVertexCount() + (closed && v.getVertexCount() > 0 ? 1 : 0); i++)
		{
			PointF p = v.getVertex(i % v.getVertexCount());
			if (i == 0)
			{
				path.moveTo(p.x - r.left, p.y - r.top);
				pdfPath.moveTo(p.x - r.left, p.y - r.top);
			}
			else
			{
				path.lineTo(p.x - r.left, p.y - r.top);
				pdfPath.lineTo(p.x - r.left, p.y - r.top);
			}
		}
	}

	/** The vertices drawn in the annotation's colour and width; closed, filled with its interior colour. */
	static Picture vertexPicture(BaseAnnotation a, Vertices v, boolean closed)
	{
		Picture picture = new Picture();
		// The recording size is the rectangle size truncated to ints.
		Canvas c = picture.beginRecording((int) a.getRectangle().width(), (int) a.getRectangle().height());
		Path path = new Path();
		// The PDF path is built only because addVertices fills both paths; it is then dropped.
		addVertices(v, a.getRectangle(), closed, path, new PDFPath(0));
		Paint paint = a.createPaint();
		paint.setAntiAlias(true);
		// The fill is drawn before the stroke, so the outline sits on top of the interior.
		if (closed && a.hasInteriorColor())
		{
			paint.setColor(a.getInternalColor());
			paint.setStyle(Paint.Style.FILL);
			c.drawPath(path, paint);
		}
		if (a.isStroked())
		{
			paint.setColor(a.getColor());
			paint.setStyle(Paint.Style.STROKE);
			c.drawPath(path, paint);
		}
		picture.endRecording();
		return picture;
	}

	@Override
	protected PdfDict toElement() throws PDFException
	{
		PdfDict element = new PdfDict(getSubtype().toLowerCase());

		if (hasInteriorColor())
		{
			AnnotationUtils.writeColorAttribute(element, "interior-color", getInternalColor());
		}

		// The vertices are read from the dictionary, not the in-memory list, so changes not yet
		// written by writeDictionary do not appear. Each pair becomes "x,y;" formatted with
		// DECIMAL_FORMAT, giving text such as 10,20;30,40;.
		if (super.dictionary.getResolved("Vertices") != null)
		{
			PdfArray vertices = (PdfArray) super.dictionary.getResolved("Vertices");

			String strVertices = "";

			if (vertices != null)
			{
				for (int i = 0; i < vertices.size(); i += 2)
				{
					strVertices = "" + strVertices + AnnotationUtils.DECIMAL_FORMAT.format(GeometryUtils.toDouble(vertices.resolveElement(i))) + "," + AnnotationUtils.DECIMAL_FORMAT.format(GeometryUtils.toDouble(vertices.resolveElement(i + 1))) + ";";
				}
			}

			AnnotationUtils.writeAttribute(element, "vertices", strVertices);
		}
		return element;
	}

	/**
	 * Returns the value stored by the last computeLength call.
	 */
	public double getLength()
	{
		return length;
	}

	@Override
	public Picture getDrawingPicture()
	{
		// The picture is built once and then reused as long as drawingPicture stays non-null.
		if (drawingPicture == null)
			drawingPicture = vertexPicture(this, vertices, getSubtype().equals("Polygon"));
		return drawingPicture;
	}

	@Override
	public String getIntent()
	{
		return intent;
	}

	@Override
	public String getSubtype()
	{
		return "PolyLine";
	}

	@Override
	public Vertices getVertices()
	{
		return vertices;
	}


	@Override
	public boolean isIntentDimension()
	{
		return intentDimension;
	}

	@Override
	public String getDefaultSubject()
	{
		if (isIntentDimension())
			return "Perimeter";
		else return "Polyline";
	}

	@Override
	public void revalidateRectangle() {
		float minX, minY, maxX, maxY;
		// An empty list gives bounds at 0,0 with size 1 by 1.
		minX = minY = maxX = maxY = 0;

		int iNumVertices = vertices.getVertexCount();

		if (iNumVertices > 0)
		{
			PointF point = vertices.getVertex(0);
			minX = point.x;
			minY = point.y;
			maxX = minX;
			maxY = minY;

			for (int i = 0; i < vertices.getVertexCount(); i++)
			{
				point = vertices.getVertex(i);

				minX = Math.min(minX, point.x);
				minY = Math.min(minY, point.y);
				maxX = Math.max(maxX, point.x);
				maxY = Math.max(maxY, point.y);
			}
		}

		// Adds 1 to each side: vertices (10,20) and (30,50) give bounds at 10,20 of size 21 by 31.
		setBounds(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	@Override
	public void shiftRectangle(float horiz, float vert)
	{
		super.shiftRectangle(horiz, vert);

		PointF newPoint;

		for (int i = 0; i < vertices.getVertexCount(); i++)
		{
			// Moves each stored point in place, so anything holding these PointF objects sees the
			// shift too.
			PointF point = vertices.getVertex(i);
			newPoint = new PointF(point.x + horiz, point.y + vert);
			point.set(newPoint.x, newPoint.y);
		}
		// Marks the list modified so the next writeDictionary writes the moved vertices.
		vertices.setModified(true);
	}

	/**
	 * Calls computeLength, which also updates the value returned by getLength.
	 */
	public void updateContents() {

		// Update the measurement contents
		setContents(formatMeasurement(computeLength() * measureScale, getMeasureUnit()));
	}
	
	/**
	 * Sums the distances between consecutive vertices, with no closing segment: (0,0), (3,4),
	 * (3,10) gives 5 + 6 = 11. With fewer than two vertices the result is 0.
	 */
	public float computeLength() {
		
		length = 0;
		for (int index = 1; index < vertices.getVertexCount(); index++) {
			
			length += distance(vertices.getVertex(index - 1), vertices.getVertex(index));
		}
		
		return length;
	}
}
