/*
 * Models a straight-line PDF markup annotation whose endpoints are kept with Y measured downward
 * and mirrored into the dictionary's "L" array as pageHeight minus Y. Two builders turn the
 * endpoints into geometry: buildPath makes an Android Path in page coordinates for the on-screen
 * Picture and for the bounds, and buildPdfPath makes a PDFPath relative to the annotation
 * rectangle for the appearance stream. Both builders shift the segment sideways by the leader
 * length, open a midpoint gap when a caption is shown, add line endings, and record the shifted
 * endpoints in the adjusted fields that drawCaption later reads. Endpoint setters store the new
 * value, then call updateLinePoints and revalidateRectangle, which rebuilds the path for the
 * bounds and, for the dimension intent, rewrites the contents with the measured length.
 * fillAnnotationDict turns an attribute dictionary into a PDF dictionary, and toElement goes the
 * other way.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Line;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.content.GraphicsState2;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;

public class LineAnnotation extends BaseAnnotation implements Line
{
	/**
	 * Endpoints with Y measured from the top of the page; updateLinePoints flips Y against
	 * pageHeight when it writes "L".
	 */
	private float			startX;
	private float			endX;
	private float			startY;
	private float			endY;
	/**
	 * Stored exactly as passed to applyIntent; the two flags below are derived from it there.
	 */
	private String			intent;
	private boolean			arrowIntent;
	private boolean			dimensionIntent;
	/**
	 * Perpendicular offset of the drawn line from the endpoints; zero draws the line on the
	 * endpoints, and its sign picks the side in buildLeaderLines.
	 */
	private float			leaderLength	= 0.0f;
	private static final GraphicsState2	textFont		= new GraphicsState2();
	private static final Paint		defaultPaint	= DrawingUtil.createStrokePaint(1);
	private static final Matrix		identityMatrix	= new Matrix();

	/**
	 * Length by which each leader line runs past the offset line; set to 5 by the dimension
	 * intent.
	 */
	private float						leaderExtension	= 0.0f;
	/**
	 * Endpoints after the leader offset. buildPath stores page coordinates and buildPdfPath stores
	 * rectangle-relative ones, so they hold whatever the last builder wrote; drawCaption expects
	 * the page form.
	 */
	private float						adjustedX1;
	private float						adjustedY1;

	private float						adjustedX2;
	private float						adjustedY2;
	/**
	 * When true and contents are non-null, the line is split at its midpoint and the contents are
	 * drawn in the gap.
	 */
	private boolean						caption;

	static
	{
		identityMatrix.setScale(1, 1);
	}

	/**
	 * Construct a line annotation
	 * 
	 * @param contentString
	 *            Text content of the annotation
	 * @param startX
	 *            X position of the start of the line segment
	 * @param startY
	 *            Y position of the start of the line segment
	 * @param endX
	 *            X position of the end of the line segment
	 * @param endY
	 *            Y position of the end of the line segment
	 * @param intent
	 *            Intent of the annotation. Either <code>"LineArrow"</code>
	 *            or <code>"LineDimension"</code>. A <code>null</code> value
	 *            will result in no intent being set.
	 */
	public LineAnnotation ( String contentString, float startX, float startY, float endX, float endY, String intent )
	{
		// A page height of 0 means the "L" array receives the negated Y values until setScale
		// supplies a real height.
		this ( contentString, startX, startY, endX, endY, intent, 0 );
	}

	/**
	 * Construct a line annotation
	 * 
	 * @param contentString
	 *            Text content of the annotation
	 * @param startX
	 *            X position of the start of the line segment
	 * @param startY
	 *            Y position of the start of the line segment
	 * @param endX
	 *            X position of the end of the line segment
	 * @param endY
	 *            Y position of the end of the line segment
	 * @param intent
	 *            Intent of the annotation. Either <code>"LineArrow"</code>
	 *            or <code>"LineDimension"</code>. A <code>null</code> value
	 *            will result in no intent being set.
	 * @param pageHeight
	 *            Page height in user space units
	 */
	public LineAnnotation ( String contentString, float startX, float startY, float endX, float endY, String intent,
			float pageHeight )
	{
		// Fields are assigned before updateLinePoints so "L" receives these endpoints.
		super ( pageHeight );
		this.contents = contentString;
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
		updateLinePoints ();

		// applyIntent runs before revalidateRectangle so the dimension leader offsets are inside
		// the computed bounds and the measured text is set.
		applyIntent ( intent );
		revalidateRectangle ();
	}

	/**
	 * Draws a leader line at each end: vector 1 has length leaderLength1 along the line, found
	 * from the slope m as x = L/sqrt(m²+1) with the sign of the run and y = m·x, and is turned 90°
	 * toward leaderLength's side. Vector 2 has length leaderLength2 and is turned the other way.
	 * Example with positive values: a horizontal line from (0,-15) to (100,-15), lengths 15 and 5,
	 * gives segments from (0,0) to (0,-20) and from (100,0) to (100,-20).
	 */
	private Path buildLeaderLines ( float lineX1, float lineY1, float lineX2, float lineY2, float leaderLength1,
			float leaderLength2 )
	{
		PointF perpVector = new PointF ();
		if ( lineX1 != lineX2 )
		{
			float angle = ( lineY2 - lineY1 ) / ( lineX2 - lineX1 );
			perpVector.x = (float) ( Math.sqrt ( Math.pow ( leaderLength1, 2 ) / ( Math.pow ( angle, 2 ) + 1 ) ) * sign ( lineX2
					- lineX1 ) );
			perpVector.y = angle * perpVector.x;
		}
		else
		{
			perpVector.x = 0;
			perpVector.y = leaderLength1 * sign ( lineY2 - lineY1 ) * sign ( leaderLength );
		}

		float arr[] = new float[] { perpVector.x, perpVector.y };
		Matrix matrix = new Matrix ();
		// The rotation is +90° for a positive leaderLength; a zero leaderLength gives no rotation.
		matrix.setRotate ( (float) Math.toDegrees ( Math.PI / 2 * sign ( leaderLength ) ) );
		matrix.mapPoints ( arr );

		PointF rotatedVector1 = new PointF ( arr[0], arr[1] );
		PointF vector2 = new PointF ();
		float angle;
		if ( lineX1 != lineX2 )
		{
			angle = ( lineY2 - lineY1 ) / ( lineX2 - lineX1 );
			vector2.x = (float) ( Math.sqrt ( Math.pow ( leaderLength2, 2 ) / ( Math.pow ( angle, 2 ) + 1 ) ) * sign ( lineX2
					- lineX1 ) );
			vector2.y = angle * vector2.x;
		}
		else
		{
			vector2.x = 0;
			vector2.y = leaderLength2 * sign ( lineY2 - lineY1 );
		}

		// angle is reused to hold leaderLength; the direction falls back to 1 so that an extension
		// with no leader length is still turned perpendicular.
		angle = leaderLength;
		int direction = sign ( angle );
		if ( direction == 0 ) direction = 1;

		arr = new float[] { vector2.x, vector2.y };
		matrix = new Matrix ();
		matrix.setRotate ( (float) Math.toDegrees ( -Math.PI / 2 * direction ) );
		matrix.mapPoints ( arr );
		PointF rotatedVector2 = new PointF ( arr[0], arr[1] );

		Path path = new Path ();
		path.moveTo ( rotatedVector1.x + lineX1, rotatedVector1.y + lineY1 );
		path.lineTo ( rotatedVector2.x + lineX1, rotatedVector2.y + lineY1 );
		path.moveTo ( rotatedVector1.x + lineX2, rotatedVector1.y + lineY2 );
		path.lineTo ( rotatedVector2.x + lineX2, rotatedVector2.y + lineY2 );

		return path;
	}

	/**
	 * Appends the line to a PDFPath as two subpaths that meet at the midpoint. With a caption,
	 * each half stops short of the center by half the 12pt Helvetica text width plus 2 plus the
	 * border width. Example: text width 40 and border 1 on a horizontal line from 0 to 100 give
	 * pieces 0–27 and 73–100.
	 */
	private void addLineWithGap ( float lineX1, float lineY1, float lineX2, float lineY2, PDFPath path )
	{
		PointF center = new PointF ( ( lineX1 + lineX2 ) / 2, ( lineY1 + lineY2 ) / 2 );
		PointF gapVector = new PointF ();

		if ( caption && getContents () != null )
		{
			FontMetrics font = FontFactory.createMissingFont ( 12, "Helvetica" );
			float gap = (float) ( font.measureText ( getContents ().toCharArray () ) / 2 + 2 );

			if ( lineX1 != lineX2 )
			{
				float slope = ( lineY2 - lineY1 ) / ( lineX2 - lineX1 );
				gapVector.x = (float) ( Math.sqrt ( Math.pow ( ( gap + getBorderWidth () ), 2 ) / ( Math.pow ( slope, 2 ) + 1 ) ) * sign ( lineX2
						- lineX1 ) );
				gapVector.y = slope * gapVector.x;
			}
			else
			{
				gapVector.x = 0;
				gapVector.y = ( gap + getBorderWidth () ) * sign ( lineY2 - lineY1 );
			}
		}

		path.moveTo ( lineX1, lineY1 );
		path.lineTo ( center.x - gapVector.x, center.y - gapVector.y );

		path.moveTo ( center.x + gapVector.x, center.y + gapVector.y );
		path.lineTo ( lineX2, lineY2 );
	}

	// direction of the vector from (x1, y1) to (x2, y2) in radians, in the range [0, 2*PI)
	private float angle ( float x1, float y1, float x2, float y2 )
	{
		float rise = y2 - y1;
		float run = x2 - x1;
		if ( run == 0 )
			return rise == 0 ? 0 : rise > 0 ? (float) Math.PI / 2 : (float) Math.PI / 2 * 3;
		else if ( rise == 0 )
			return run > 0 ? 0 : (float) Math.PI;
		else
		{
			if ( run < 0 )
				return (float) ( Math.atan ( rise / run ) + Math.PI );
			else if ( rise < 0 )
				return (float) ( Math.atan ( rise / run ) + Math.PI * 2 );
			else
				return (float) Math.atan ( rise / run );
		}
	}

	/**
	 * The Android Path counterpart of addLineWithGap, used by buildPath; the gap is computed the
	 * same way.
	 */
	private Path createLinePath ( float lineX1, float lineY1, float lineX2, float lineY2 )
	{

		PointF center = new PointF ( ( lineX1 + lineX2 ) / 2, ( lineY1 + lineY2 ) / 2 );
		PointF gapVector = new PointF ();

		if ( caption && getContents () != null )
		{
			FontMetrics font = FontFactory.createMissingFont ( 12, "Helvetica" );
			float gap = (float) ( font.measureText ( getContents ().toCharArray () ) / 2 + 2 );

			if ( lineX1 != lineX2 )
			{
				float slope = ( lineY2 - lineY1 ) / ( lineX2 - lineX1 );
				gapVector.x = (float) ( Math.sqrt ( Math.pow ( ( gap + getBorderWidth () ), 2 ) / ( Math.pow ( slope, 2 ) + 1 ) ) * sign ( lineX2
						- lineX1 ) );
				gapVector.y = slope * gapVector.x;
			}
			else
			{
				gapVector.x = 0;
				gapVector.y = ( gap + getBorderWidth () ) * sign ( lineY2 - lineY1 );
			}
		}

		Path path = new Path ();
		path.moveTo ( lineX1, lineY1 );
		path.lineTo ( center.x - gapVector.x, center.y - gapVector.y );

		path.moveTo ( center.x + gapVector.x, center.y + gapVector.y );
		path.lineTo ( lineX2, lineY2 );

		return path;
	}

	/**
	 * Replaces the contents with the segment length times measureScale, formatted in the measure
	 * unit; shifting by the leader offset does not change the length.
	 */
	private void refreshContents ()
	{
		measuredLength = distance ( new PointF ( startX, startY ), new PointF ( endX, endY ) );
		setContents ( formatMeasurement ( measuredLength * measureScale, getMeasureUnit () ) );
	}

	/**
	 * Works in rectangle-relative coordinates, so it subtracts the rectangle origin from the
	 * adjusted page-coordinate endpoints. The anchor moves from the midpoint back toward the start
	 * by half the text width and sideways by a third of the text height, and the text is then
	 * rotated to the line direction. Example: a line from (0,0) to (100,0) with text width 40 puts
	 * the baseline start at (30, h/3), which centers the text along the line.
	 */
	private void drawCaption ( Canvas canvas )
	{
		FontMetrics font = FontFactory.createMissingFont ( 12, "Helvetica" );
		float textWidth = (float) font.measureText ( getContents ().toCharArray () );
		float textHeight = (float) ( font.getAscent () - font.getDescent () );
		PointF center = new PointF ( ( adjustedX1 + adjustedX2 ) / 2 - rectangle.left, ( adjustedY1 + adjustedY2 ) / 2 - rectangle.top );
		PointF vector = new PointF ( adjustedX1 - rectangle.left, adjustedY1 - rectangle.top );
		PointF gapVector1 = new PointF ();
		if ( center.x == vector.x )
		{
			gapVector1.x = 0;
			gapVector1.y = textWidth / 2 * sign ( vector.y - center.y );
		}
		else
		{
			float slope = ( vector.y - center.y ) / ( vector.x - center.x );
			gapVector1.x = (float) ( Math.sqrt ( Math.pow ( textWidth / 2, 2 ) / ( Math.pow ( slope, 2 ) + 1 ) ) * sign ( vector.x
					- center.x ) );
			gapVector1.y = slope * gapVector1.x;
		}

		PointF gapVector2 = new PointF ();
		if ( center.x == vector.x )
		{
			gapVector2.x = 0;
			gapVector2.y = textHeight / 3 * sign ( vector.y - center.y );
		}
		else
		{
			float slope = ( vector.y - center.y ) / ( vector.x - center.x );
			gapVector2.x = (float) ( Math.sqrt ( Math.pow ( ( textHeight / 3 ), 2 ) / ( Math.pow ( slope, 2 ) + 1 ) ) * sign ( vector.x
					- center.x ) );
			gapVector2.y = slope * gapVector2.x;
		}

		// Direction from the start toward the midpoint, which is the line direction, used for the
		// text rotation.
		float angle = angle ( vector.x, vector.y, center.x, center.y );
		Matrix matrix = new Matrix ();
		// A -90° turn makes the one-third-height vector perpendicular to the line.
		matrix.setRotate ( (float) Math.toDegrees ( -Math.PI / 2 ) );
		float[] arr = new float[] { gapVector2.x, gapVector2.y };
		matrix.mapPoints ( arr );
		gapVector2 = new PointF ( arr[0], arr[1] );

		center.x += gapVector1.x;
		center.y += gapVector1.y;
		center.x += gapVector2.x;
		center.y += gapVector2.y;
		canvas.translate ( center.x, center.y );
		canvas.rotate ( (float) Math.toDegrees ( angle ) );
		Paint textPaint = new Paint ( Paint.ANTI_ALIAS_FLAG );
		textPaint.setTextSize ( font.getSize () );
		canvas.drawText ( getContents (), 0, 0, textPaint );
	}

	/**
	 * Writes "L" from the start and end attributes when both parse, otherwise from the rect
	 * attribute parsed as a number array. "LE" is written only if head or tail is present, with
	 * "None" filling the missing side. "IT" is written only for the two known intent names, so
	 * other values are dropped. "Cap" defaults to false, and if reading it throws, the error is
	 * logged and "Cap" is not written.
	 */
	protected static void fillAnnotationDict ( PdfDict props, PdfDictionary dict ) throws PDFException
	{
		dict.put ( "Subtype", new PdfName ( "Line" ) );

		PointF start = AnnotationUtils.parsePoint ( props.getAttribute ( "start" ) );
		PointF end = AnnotationUtils.parsePoint ( props.getAttribute ( "end" ) );
		if ( start != null && end != null )
		{
			PdfArray pnts = new PdfArray ();
			pnts.addElement ( new PDFNumber ( start.x ) );
			pnts.addElement ( new PDFNumber ( start.y ) );
			pnts.addElement ( new PDFNumber ( end.x ) );
			pnts.addElement ( new PDFNumber ( end.y ) );
			dict.put ( "L", pnts );
		}
		else
		{
			PdfObject pnts = AnnotationUtils.parseNumberArray ( props.getAttribute ( "rect" ) );
			dict.put ( "L", pnts );
		}

		String head = props.getAttribute ( "head" );
		String tail = props.getAttribute ( "tail" );
		if ( head != null || tail != null )
		{
			PdfArray endings = new PdfArray ();
			if ( head != null )
				endings.addElement ( new PdfName ( head ) );
			else
				endings.addElement ( new PdfName ( "None" ) );

			if ( tail != null )
				endings.addElement ( new PdfName ( tail ) );
			else
				endings.addElement ( new PdfName ( "None" ) );

			dict.put ( "LE", endings );
		}

		String intent = props.getAttribute ( "IT" );
		if ( GeometryUtils.equalObjects ( intent, "LineArrow" ) )
		{
			PdfName it = new PdfName ( "LineArrow" );
			dict.put ( "IT", it );
		}
		else if ( GeometryUtils.equalObjects ( intent, "LineDimension" ) )
		{
			PdfName it = new PdfName ( "LineDimension" );
			dict.put ( "IT", it );
		}

		try
		{
			boolean cap = props.getBooleanAttribute ( "caption", "yes", "no", false );
			PdfBoolean bcap = new PdfBoolean ( cap );
			dict.put ( "Cap", bcap );
		}
		catch ( Throwable e )
		{
			ErrorLogger.log ( e );
		}
	}

	/**
	 * Does nothing without a dictionary. It reuses an existing "L" array of at least four entries
	 * and otherwise replaces it. Example: pageHeight 792 and startY 100 store 692.
	 */
	private void updateLinePoints ()
	{
		if ( dictionary != null )
		{
			try
			{
				PdfArray a = (PdfArray) dictionary.getResolved ( "L" );
				if ( a == null || a.size () < 4 )
				{
					a = new PdfArray ();
					a.addElement ( new PDFNumber ( startX ) );
					a.addElement ( new PDFNumber ( pageHeight - startY ) );
					a.addElement ( new PDFNumber ( endX ) );
					a.addElement ( new PDFNumber ( pageHeight - endY ) );
					dictionary.put ( "L", a );
				}
				else
				{
					a.setElement ( 0, new PDFNumber ( startX ) );
					a.setElement ( 1, new PDFNumber ( pageHeight - startY ) );
					a.setElement ( 2, new PDFNumber ( endX ) );
					a.setElement ( 3, new PDFNumber ( pageHeight - endY ) );
				}

			}
			catch ( PDFException e )
			{
				ErrorLogger.log ( e );
			}
		}
	}

	/**
	 * Coordinates are shifted to the rectangle origin because the appearance stream is drawn
	 * inside the annotation box. A zero-length line returns an empty path before the adjusted
	 * fields are touched. Unlike buildPath, this builder adds no leader lines.
	 */
	private PDFPath buildPdfPath ()
	{
		float x1 = startX;
		float x2 = endX;
		float y1 = startY;
		float y2 = endY;

		x1 -= getRectangle ().left;
		x2 -= getRectangle ().left;
		y1 -= getRectangle ().top;
		y2 -= getRectangle ().top;
		PDFPath path = new PDFPath ( getRectangle ().height () );

		if ( ( x1 == x2 && y1 == y2 ) ) return path;

		// Moves both ends by leaderLength·(sin θ, −cos θ), which is perpendicular to the line; for
		// θ = 0 that is (0, −leaderLength).
		if ( leaderLength != 0 )
		{
			float angle = angle ( x1, y1, x2, y2 );
			x1 += leaderLength * Math.sin ( angle );
			y1 -= leaderLength * Math.cos ( angle );
			x2 += leaderLength * Math.sin ( angle );
			y2 -= leaderLength * Math.cos ( angle );
		}

		adjustedX1 = x1;
		adjustedY1 = y1;
		adjustedX2 = x2;
		adjustedY2 = y2;

		addLineWithGap ( x1, y1, x2, y2, path );

		// Cleared so ending shapes from an earlier buildPath are not kept; here the endings are
		// appended to the PDFPath instead.
		startArrowPath = null;
		endArrowPath = null;
		if ( startStyle != 0 || endStyle != 0 )
		{
			addLineEndings ( startStyle, endStyle, x1, x2, y1, y2, path );
		}

		return path;
	}

	/**
	 * Apply a given intent to the line annotation
	 * 
	 * @param intent
	 *            Intent name, or <code>null</code> for no intent
	 */
	private void applyIntent ( String intent )
	{
		// Both flags are reset first so that switching intent leaves at most one of them set. Any
		// non-null name is written to "IT", but only the two known names set a flag.
		this.intent = intent;
		arrowIntent = false;
		dimensionIntent = false;

		if ( intent != null )
		{
			dictionary.put ( "IT", new PdfName ( intent ) );

			if ( GeometryUtils.equalObjects ( intent, "LineArrow" ) )
			{
				arrowIntent = true;
			}
			else if ( GeometryUtils.equalObjects ( intent, "LineDimension" ) )
			{
				dimensionIntent = true;

				// The dimension intent uses fixed leader values, which are also written to "LL"
				// and "LLE".
				leaderLength = 15;
				leaderExtension = 5;
				updateLeaderDictionary ();
				initMeasurement ();
			}
		}
	}

	/**
	 * The page-coordinate builder used for bounds and the Picture. The ending paths are kept in
	 * startArrowPath and endArrowPath so that getDrawingPicture can fill them later, and leader
	 * lines are added when either leader value is non-zero.
	 */
	private Path buildPath ()
	{
		float x1 = startX;
		float x2 = endX;
		float y1 = startY;
		float y2 = endY;

		Path path = new Path ();

		if ( ( x1 == x2 && y1 == y2 ) ) return path;

		if ( leaderLength != 0 )
		{
			float angle = angle ( x1, y1, x2, y2 );
			x1 += leaderLength * Math.sin ( angle );
			y1 -= leaderLength * Math.cos ( angle );
			x2 += leaderLength * Math.sin ( angle );
			y2 -= leaderLength * Math.cos ( angle );
		}

		// Stored before the gap and endings are built, so drawCaption sees the offset line.
		adjustedX1 = x1;
		adjustedY1 = y1;
		adjustedX2 = x2;
		adjustedY2 = y2;

		path.addPath ( createLinePath ( x1, y1, x2, y2 ) );

		startArrowPath = null;
		endArrowPath = null;
		if ( startStyle != 0 || endStyle != 0 )
		{
			Path p[] = createLineEndings ( startStyle, endStyle, x1, x2, y1, y2 );
			startArrowPath = p[0];
			endArrowPath = p[1];
			if ( startArrowPath != null ) path.addPath ( startArrowPath );
			if ( endArrowPath != null ) path.addPath ( endArrowPath );
		}

		if ( leaderLength != 0 || leaderExtension != 0 )
		{
			path.addPath ( buildLeaderLines ( x1, y1, x2, y2, leaderLength, leaderExtension ) );
		}

		return path;
	}

	@Override
	public void copyStyleTo ( ActionAnnotation destAnnotation )
	{
		super.copyStyleTo ( destAnnotation );
		// The destination must be a LineAnnotation, or the cast throws.
		LineAnnotation copyDest = (LineAnnotation) destAnnotation;
		copyDest.setStartStyle ( getLineStartStyle () );
		copyDest.setEndStyle ( getLineEndStyle () );
		copyDest.setCaption ( hasCaption () );
	}

	@Override
	public void buildAppearanceStream ( ContentStreamWriter contentStream, ProcessOptions options )
	{
		// Strokes the whole path when there is a border. When filled, the endings are rebuilt from
		// the unshifted, rectangle-relative endpoints and filled separately; styles 0 and 4 are
		// not filled.
		PDFPaint paint = getPdfPaint ();
		PDFPath path = buildPdfPath ();

		if ( hasBorder () )
		{
			paint.setStyle ( PDFPaint.Style.STROKE );
			contentStream.drawBytes ( path.getBytes (), paint );
		}

		if ( isFilled () )
		{
			paint.setFillColor ( getColor () );
			paint.setStyle ( PDFPaint.Style.FILL );

			float x1 = startX;
			float x2 = endX;
			float y1 = startY;
			float y2 = endY;

			x1 -= getRectangle ().left;
			x2 -= getRectangle ().left;
			y1 -= getRectangle ().top;
			y2 -= getRectangle ().top;

			if ( startStyle != 0 && startStyle != 4 )
			{
				path = new PDFPath ( getRectangle ().height () );
				addStartEnding ( startStyle, x1, x2, y1, y2, path );
				contentStream.drawBytes ( path.getBytes (), paint );
			}
			if ( endStyle != 0 && endStyle != 4 )
			{
				path = new PDFPath ( getRectangle ().height () );
				addEndEnding ( endStyle, x1, x2, y1, y2, path );
				contentStream.drawBytes ( path.getBytes (), paint );
			}
		}
	}

	@Override
	public boolean containsPoint ( float pageX, float pageY )
	{
		// A hit needs the point both within 50 units of the segment and inside the bounding
		// rectangle.
		return distanceToSegment ( pageX, pageY ) < 50 && getRectangle ().contains ( pageX, pageY );
	}

	@Override
	protected void parseSpecific ( PdfDictionary dict, GraphicsState state, PageResources res, Destinations dests,
			float pageHeight ) throws PDFException
	{
		// Endings, leader length and caption are read before the base parsing, and the bounds are
		// recomputed last so they include them.
		PdfObject pobj = dict.getResolved ( "LE" );

		if ( pobj != null && pobj instanceof PdfArray )
		{
			int[] styles = parseLineEndings ( (PdfArray) pobj );
			startStyle = styles[0];
			endStyle = styles[1];
		}

		pobj = dict.getResolved ( "LL" );
		leaderLength = GeometryUtils.toFloat ( pobj );

		pobj = dict.getResolved ( "Cap" );
		caption = GeometryUtils.toBoolean ( pobj );

		super.parseSpecific ( dict, state, res, dests, pageHeight );
		revalidateRectangle ();
	}

	@Override
	protected PdfDict toElement () throws PDFException
	{
		// The inverse of fillAnnotationDict. Start and end come from "L" as stored, with Y
		// flipped. Caption is always written, and "IT" is added only when an intent flag is set.
		PdfDict props = new PdfDict ( "line" );
		PdfArray pnts = (PdfArray) dictionary.getResolved ( "L" );
		props.setAttribute ( "start", AnnotationUtils.DECIMAL_FORMAT.format ( GeometryUtils.toDouble ( pnts.resolveElement ( 0 ) ) ) + "," //$NON-NLS-1$
				+ AnnotationUtils.DECIMAL_FORMAT.format ( GeometryUtils.toDouble ( pnts.resolveElement ( 1 ) ) ) );
		props.setAttribute ( "end", AnnotationUtils.DECIMAL_FORMAT.format ( GeometryUtils.toDouble ( pnts.resolveElement ( 2 ) ) ) + "," //$NON-NLS-1$
				+ AnnotationUtils.DECIMAL_FORMAT.format ( GeometryUtils.toDouble ( pnts.resolveElement ( 3 ) ) ) );
		props.setAttribute ( "head", getStartStyleName () );
		props.setAttribute ( "tail", getEndStyleName () );

		props.setAttribute ( "caption", "no" );
		if ( caption )
		{
			props.setAttribute ( "caption", "yes" );
		}

		String intent = null;
		if ( isIntentArrow () )
		{
			intent = "LineArrow";
		}
		else if ( isIntentDimension () )
		{
			intent = "LineDimension";
		}
		else
		{
			return props;
		}

		props.setAttribute ( "IT", intent );

		return props;
	}

	public void moveBy ( float dx, float dy )
	{
		// Goes through setEndpoints so that "L" and the bounds are updated once for both ends.
		float x1 = getX1 () + dx;
		float x2 = getX2 () + dx;
		float y1 = getY1 () + dy;
		float y2 = getY2 () + dy;

		this.setEndpoints ( x1, y1, x2, y2 );
	}

	public void setEndPoint ( float x, float y )
	{
		// Unchanged values skip the dictionary and bounds work.
		if ( x != endX || y != endY )
		{
			endX = x;
			endY = y;
			updateLinePoints ();
			revalidateRectangle ();
		}
	}

	public void setEndpoints ( float x1, float y1, float x2, float y2 )
	{
		if ( x1 != startX || y1 != startY || x2 != endX || y2 != endY )
		{
			startX = x1;
			startY = y1;
			endX = x2;
			endY = y2;
			updateLinePoints ();
			revalidateRectangle ();
		}
	}

	/**
	 * The value must be a valid index into lineStyleNames, because the name lookup indexes it.
	 * "LE" is rewritten with both the start and the end names.
	 */
	public void setStartStyle ( int startLineEnding )
	{
		startStyle = startLineEnding;
		revalidateRectangle ();
		if ( dictionary != null )
		{
			PdfArray endings = new PdfArray ();
			endings.addElement ( new PdfName ( getStartStyleName () ) );
			endings.addElement ( new PdfName ( getEndStyleName () ) );
			dictionary.put ( "LE", endings );
		}
	}

	@Override
	public Picture getDrawingPicture ()
	{
		// The recording is cached and is rebuilt only when drawingPicture is null. Its size is the
		// rectangle, truncated to whole units.
		if ( drawingPicture == null )
		{
			drawingPicture = new Picture ();

			Canvas canvas = drawingPicture.beginRecording ( (int) getRectangle ().width (), (int) getRectangle ().height () );
			// Shifting by the negative rectangle origin lets page-coordinate paths land inside the
			// recording.
			canvas.translate ( -getRectangle ().left, -getRectangle ().top );
			Paint paint = getPaint ();
			paint.setAntiAlias ( true );
			paint.setColor ( getColor () );

			Path path;
			paint.setStyle ( Paint.Style.STROKE );
			if ( hasBorder () )
			{

				// Draw line
				path = buildPath ();
				canvas.drawPath ( path, paint );
			}

			if ( isFilled () )
			{
				paint.setStyle ( Paint.Style.FILL );
				paint.setColor ( getInternalColor () );

				// Uses the ending paths left by the last buildPath call, which may come from
				// revalidateRectangle when there is no border; style 4 is not filled.
				if ( startArrowPath != null && startStyle != 4 )
				{
					canvas.drawPath ( startArrowPath, paint );
				}
				if ( endArrowPath != null && endStyle != 4 )
				{
					canvas.drawPath ( endArrowPath, paint );
				}
			}

			if ( caption && getContents () != null )
			{
				canvas.save ();
				// Undoes the origin shift, because drawCaption subtracts the rectangle origin
				// itself.
				canvas.translate ( getRectangle ().left, getRectangle ().top );
				drawCaption ( canvas );
				canvas.restore ();
			}

			drawingPicture.endRecording ();
		}

		return drawingPicture;
	}

	@Override
	public String getIntent ()
	{
		return intent;
	}

	@Override
	public int getLineEndStyle ()
	{
		return endStyle;
	}

	@Override
	public int getLineStartStyle ()
	{
		return startStyle;
	}

	@Override
	public String getSubtype ()
	{
		return "Line";
	}

	@Override
	public float getX1 ()
	{
		return startX;
	}

	@Override
	public float getX2 ()
	{
		return endX;
	}

	@Override
	public float getY1 ()
	{
		return startY;
	}

	@Override
	public float getY2 ()
	{
		return endY;
	}

	public void setLeaderLength ( float length )
	{
		// The leader values are written to the dictionary before the bounds are rebuilt.
		leaderLength = length;
		updateLeaderDictionary ();
		revalidateRectangle ();
	}

	public void setEndStyle ( int endLineEnding )
	{
		endStyle = endLineEnding;
		revalidateRectangle ();
		if ( dictionary != null )
		{
			PdfArray endings = new PdfArray ();
			endings.addElement ( new PdfName ( getStartStyleName () ) );
			endings.addElement ( new PdfName ( getEndStyleName () ) );
			dictionary.put ( "LE", endings );
		}
	}

	@Override
	public boolean hasFillColor ()
	{
		return isFilled ();
	}

	public boolean hasCaption ()
	{
		return caption;
	}

	public void setCaption ( boolean caption )
	{
		this.caption = caption;
		if ( dictionary != null )
		{
			dictionary.put ( "Cap", new PdfBoolean ( caption ) );
		}
	}

	public float getAdjustedX1 ()
	{
		return adjustedX1;
	}

	@Override
	public boolean isIntentArrow ()
	{
		return arrowIntent;
	}

	@Override
	public boolean isIntentDimension ()
	{
		return dimensionIntent;
	}

	public float getLeaderLength ()
	{
		return leaderLength;
	}

	public float getAdjustedY2 ()
	{
		return adjustedY2;
	}

	public String getEndStyleName ()
	{
		// endStyle must be a valid index into lineStyleNames.
		return lineStyleNames[endStyle];
	}

	@Override
	public String getDefaultSubject ()
	{
		if ( isIntentDimension () )
			return "Distance";
		else if ( isIntentArrow () )
			return "Arrow";
		else
			return "Line";
	}

	public float getAdjustedX2 ()
	{
		return adjustedX2;
	}

	public String getStartStyleName ()
	{
		return lineStyleNames[startStyle];
	}

	@Override
	public void revalidateRectangle ()
	{
		// The bounds are the path bounds grown by ceil(2·border) on every side. Example: border
		// 1.5 gives a margin of 3, so the rectangle is 6 units wider and taller. Dimension lines
		// also get their measured-length text refreshed here.
		Path path = buildPath ();
		RectF bounds = new RectF ();
		path.computeBounds ( bounds, true );
		int borderWidth = (int) Math.ceil ( getBorderWidth () * 2 );
		setBounds ( bounds.left - borderWidth, bounds.top - borderWidth, bounds.width () + borderWidth * 2, bounds.height ()
				+ borderWidth * 2 );
		if ( isIntentDimension () )
		{
			refreshContents ();
		}
	}

	public float getAdjustedY1 ()
	{
		return adjustedY1;
	}

	@Override
	public void setHasFillColor ( boolean hasFillColor )
	{
		setFilled ( hasFillColor );
	}

	@Override
	public void setLineEndStyle ( String style )
	{
		// The name match ignores case; an unknown or null name falls back to style 0.
		for ( int i = 0; i < lineStyleNames.length; i++ )
		{
			if ( lineStyleNames[i].equalsIgnoreCase ( style ) )
			{
				setEndStyle ( i );
				return;
			}
		}
		setEndStyle ( 0 );
	}

	@Override
	public void setLineStartStyle ( String style )
	{
		for ( int i = 0; i < lineStyleNames.length; i++ )
		{
			if ( lineStyleNames[i].equalsIgnoreCase ( style ) )
			{
				setStartStyle ( i );
				return;
			}
		}

		setStartStyle ( 0 );
	}

	@Override
	public void setX1 ( float x1 )
	{
		// The bounds are rebuilt before "L" is updated; for a single coordinate, the order of
		// these two calls does not change the result.
		if ( x1 != startX )
		{
			startX = x1;
			revalidateRectangle ();
			updateLinePoints ();
		}
	}

	@Override
	public void setX2 ( float x2 )
	{
		if ( x2 != endX )
		{
			endX = x2;
			revalidateRectangle ();
			updateLinePoints ();
		}
	}

	@Override
	public void setY1 ( float y1 )
	{
		if ( y1 != startY )
		{
			startY = y1;
			revalidateRectangle ();
			updateLinePoints ();
		}
	}

	@Override
	public void setY2 ( float y2 )
	{
		if ( y2 != endY )
		{
			endY = y2;
			updateLinePoints ();
			revalidateRectangle ();
		}
	}

	@Override
	public void shiftRectangle ( float xShift, float yShift )
	{
		// The base rectangle moves first, then both endpoints by the same amount, and then the
		// bounds and "L" are recomputed from them.
		super.shiftRectangle ( xShift, yShift );
		startX += xShift;
		endX += xShift;
		startY += yShift;
		endY += yShift;
		revalidateRectangle ();
		updateLinePoints ();
	}

	public float getLeaderExtension ()
	{
		return leaderExtension;
	}

	private void updateLeaderDictionary ()
	{
		// Writes "LL" and "LLE" together so the two entries stay paired.
		if ( dictionary != null && leaderLength != 0 || leaderExtension != 0 )
		{
			dictionary.put ( "LL", new PDFNumber ( getLeaderLength () ) );
			dictionary.put ( "LLE", new PDFNumber ( getLeaderExtension () ) );
		}
	}

	// distance between a point and a line segment
	public double distanceToSegment ( double x, double y )
	{
		float x1 = getX1 ();
		float y1 = getY1 ();
		float x2 = getX2 ();
		float y2 = getY2 ();
		double dis = 0;
		float xdif = x2 - x1;
		float ydif = y2 - y1;
		double px = x - x1;
		double py = y - y1;
		double dotVec, dotSeg;

		dotVec = px * xdif + py * ydif;
		if ( dotVec <= 0 )
		{
			dotVec = 0;
		}
		else
		{
			// measure from the segment's end point from here on
			px = xdif - px;
			py = ydif - py;
			dotSeg = xdif * px + ydif * py;
			if ( dotSeg <= 0 )
				dotVec = 0;
			else
				dotVec = ( dotSeg * dotSeg ) / ( xdif * xdif + ydif * ydif );
		}

		// Negative values that come only from rounding are clamped to 0 before the square root.
		dis = px * px + py * py - dotVec;
		return Math.sqrt ( dis < 0 ? 0 : dis );
	}

	@Override
	public void setScale ( float pageHeight )
	{
		// Only a real change of page height rewrites "L", flipping Y against the new height, along
		// with the leader entries when either leader value is non-zero.
		if ( pageHeight != this.pageHeight )
		{
			super.setScale ( pageHeight );

			PdfArray pnts = new PdfArray ();
			pnts.addElement ( new PDFNumber ( getX1 () ) );
			pnts.addElement ( new PDFNumber ( pageHeight - getY1 () ) );
			pnts.addElement ( new PDFNumber ( getX2 () ) );
			pnts.addElement ( new PDFNumber ( pageHeight - getY2 () ) );
			dictionary.put ( "L", pnts );

			if ( getLeaderLength () != 0 || getLeaderExtension () != 0 )
			{
				dictionary.put ( "LL", new PDFNumber ( getLeaderLength () ) );
				dictionary.put ( "LLE", new PDFNumber ( getLeaderExtension () ) );
			}
		}
	}
}
