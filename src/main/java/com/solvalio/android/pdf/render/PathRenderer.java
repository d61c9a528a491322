package com.solvalio.android.pdf.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.graphics.Drawable2;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.pattern.ClipDrawer;
import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.logging.ErrorLogger;

import java.util.Stack;

/**
 * A PDF content renderer.
 * 
 * Its job is to build Android Paths from the path commands and to paint
 * them on a Canvas.
 */
public class PathRenderer extends BaseRenderer {
	// the canvas to draw into
	public Canvas canvas;

	// transparency layer support
	// bitmap holding the current transparency layer
	private Bitmap layerBitmap;
	// outer canvas, kept while drawing into the layer bitmap
	private Canvas savedCanvas;

	// Android Paths used to draw in/clip with
	private Path currentPath;

	// current point and start point of the current subpath
	private float currentX, currentY, subpathX, subpathY;

	// PDF initial transform matrix
	private Matrix matrix;

	// the last clipping path set (at first the bounds of the canvas); the canvases hold the
	// intersection of all clips, and Q restores the path saved by its q
	private Path clipPath;
	private Stack<Path> savedClipPaths = new Stack<Path>();

	int clipWidth, clipHeight;

	/**
	 * Path renderer constructor
	 * 
	 * @param resources
	 *            the resources of the page
	 * @param state
	 *            The initial graphics state for the page
	 * @param canvas
	 *            the canvas being drawn to
	 * @param matrix
	 *            the initial transform matrix
	 */
	public PathRenderer(PageResources resources, GraphicsState state, Canvas canvas, Matrix matrix) {
		super(resources, state);
		this.canvas = canvas;
		this.matrix = matrix;

		// initialize the clipping path to the bounds of the canvas
		clipPath = new Path();

		if (this.canvas != null)
		{
			clipPath.addRect(new RectF(this.canvas.getClipBounds()), Path.Direction.CW);
		}

		if (canvas != null) {
			clipWidth = canvas.getClipBounds().width();
			clipHeight = canvas.getClipBounds().height();
		}

	}

	@Override
	protected void concatMatrix(Matrix pm) {
		canvas.concat(pm);
		if (savedCanvas!=null)
				savedCanvas.concat(pm);
		// also concatenate it to the initial transform
		gstate.ctm.preConcat(pm);
	}

	private void beginLayer() {
		// save canvas for reference later
		savedCanvas = canvas;
		// create the new layer bitmap, the size of the device
		layerBitmap = Bitmap.createBitmap(savedCanvas.getWidth(), savedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(layerBitmap);
		// match the matrix for the outer canvas
		canvas.setMatrix(savedCanvas.getMatrix());
		// reapply clip path
		if (clipPath!=null)
			canvas.clipPath(clipPath);
	}

	private void endLayer(Drawable2 transparency) {
		// apply the transparency on the current layer
		try {
			transparency.apply(canvas, matrix);
			// draw the layer bitmap on the outer canvas
			savedCanvas.save();
			savedCanvas.setMatrix(new Matrix());
			savedCanvas.drawBitmap(layerBitmap, 0, 0, null);
			savedCanvas.restore();
		} catch (Throwable e) {
			ErrorLogger.reportError(e);
		}

		// cleanup
		if (layerBitmap != null)
			layerBitmap.recycle();
		
		// point to the saved canvas again
		canvas = savedCanvas;
		// and remove auxiliary references
		savedCanvas=null;
		
	}

	@Override
	protected Matrix getCurrentMatrix() {
		return canvas.getMatrix();
	}

	@Override
	protected void applyClip() {
		if (gstate.getPendingClip() != null) {
			canvas.clipPath(gstate.getPendingClip());			
			if (savedCanvas!=null)
				savedCanvas.clipPath(gstate.getPendingClip());
			gstate.clearPendingClip();
		}
	}

	@Override
	protected void setTransparency(Drawable2 pt) {
		// a layer is still open for the previous transparency, finish it first
		if ((savedCanvas!=null)&&(gstate.getTransparency()!=null))
		{
			endLayer(gstate.getTransparency());
		}
		
		// create a new layer
		if (pt!=null)
			beginLayer();

		// call super, which will store the new transparency
		super.setTransparency(pt);
	}
	

	@Override
	protected void drawClipped(ClipDrawer clipDrawer) {
		clipDrawer.drawPath(clipPath, canvas, gstate.ctm, gstate.getFillPaint());
	}

	@Override
	protected void drawAppearance(AppearanceDrawable ap) throws PDFException {
		boolean visible = ap.isVisible();
		if (optionalContent!=null)
			visible&=optionalContent.isVisible();

		if (visible) {
			saveState();

			// draw the appearance with the page matrix
			ap.draw(canvas, matrix);

			restoreState();
		}
	}

	@Override
	protected void drawImage(BaseImage img) {
		boolean visible = img.isVisible();
		if (optionalContent!=null)
			visible&=optionalContent.isVisible();

		if (visible) {
			int save = canvas.save();
			Matrix matrix = new Matrix();
			matrix.preScale(1f / img.getWidth(), -1f / img.getHeight());
			matrix.preTranslate(0, (float) -img.getHeight());

			// draw into a 1x1 square
			canvas.concat(matrix);

			boolean aa = gstate.getFillPaint().isAntiAlias();
			gstate.getFillPaint().setAntiAlias(false);
			gstate.getFillPaint().setFilterBitmap(!DrawingUtil.magnifies(canvas));

			// draw the image
			img.draw(canvas, gstate.getFillPaint());

			// restore antialiasing flag
			gstate.getFillPaint().setAntiAlias(aa);
			// restore the canvas state saved earlier
			canvas.restoreToCount(save);
		}
	}

	@Override
	protected void restoreState() {
		Drawable2 oldTransp=gstate.getTransparency();
		
		super.restoreState();
		if (!savedClipPaths.isEmpty())
			clipPath = savedClipPaths.pop();

		// terminate layer when transparency needs to be popped
		if ((oldTransp!=null)&&(gstate.getTransparency()==null)) {
			endLayer(oldTransp);
		}
		
		// now I can restore the canvas
		try {
			canvas.restore();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (savedCanvas != null)
			savedCanvas.restore();
	}

	@Override
	protected void flush() {
		// nothing to do for this renderer
	}

	@Override
	protected void saveState() {
		// save the graphics state
		super.saveState();
		// also push the clipping path (if any)
		savedClipPaths.push(clipPath);
		canvas.save();
		if (savedCanvas!=null)
			savedCanvas.save();
	}

	@Override
	protected void buildPath(PdfOperator op, Stack operands) throws PDFException {
		if (currentPath == null) {
			// if we encounter a solitary "h" command, ignore it
			if (op.isName("h"))
				// done for this operator
				return;

			currentPath = new Path();
			gstate.clipOperator = null;
		}

		if (op.isName("m")) {
			// move to -- start a new subpath
			float y = GeometryUtils.toFloat(operands.pop());
			float x = GeometryUtils.toFloat(operands.pop());
			currentPath.moveTo(x, y);
			currentX = subpathX = x;
			currentY = subpathY = y;
		} else if (op.isName("l")) {
			// line to -- draw a line
			float y = GeometryUtils.toFloat(operands.pop());
			float x = GeometryUtils.toFloat(operands.pop());
			currentPath.lineTo(x, y);
			currentX = x;
			currentY = y;
		} else if (op.isName("c")) {
			// curve to (first and second control points specified, use
			// as control points for Bezier curve.
			float y3 = GeometryUtils.toFloat(operands.pop());
			float x3 = GeometryUtils.toFloat(operands.pop());
			float y2 = GeometryUtils.toFloat(operands.pop());
			float x2 = GeometryUtils.toFloat(operands.pop());
			float y1 = GeometryUtils.toFloat(operands.pop());
			float x1 = GeometryUtils.toFloat(operands.pop());
			currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
			currentX = x3;
			currentY = y3;
		} else if (op.isName("v")) {
			// curve to (first control point is the current point)
			float y3 = GeometryUtils.toFloat(operands.pop());
			float x3 = GeometryUtils.toFloat(operands.pop());
			float y2 = GeometryUtils.toFloat(operands.pop());
			float x2 = GeometryUtils.toFloat(operands.pop());
			float x1 = currentX, y1 = currentY;
			currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
			currentX = x3;
			currentY = y3;
		} else if (op.isName("y")) {
			// curve to (second control point replicates the endpoint)
			float y3 = GeometryUtils.toFloat(operands.pop());
			float x3 = GeometryUtils.toFloat(operands.pop());
			float x2 = x3, y2 = y3;
			float y1 = GeometryUtils.toFloat(operands.pop());
			float x1 = GeometryUtils.toFloat(operands.pop());
			currentPath.cubicTo(x1, y1, x2, y2, x3, y3);
			currentX = x3;
			currentY = y3;
		} else if (op.isName("h")) {
			// close the current path by drawing a line
			currentPath.close();
			currentX = subpathX;
			currentY = subpathY;
		} else if (op.isName("re")) {
			// add a rectangle to the current path
			float h = GeometryUtils.toFloat(operands.pop());
			float w = GeometryUtils.toFloat(operands.pop());
			float y = GeometryUtils.toFloat(operands.pop());
			float x = GeometryUtils.toFloat(operands.pop());
			currentPath.moveTo(x, y);
			currentPath.lineTo(x + w, y);
			currentPath.lineTo(x + w, y + h);
			currentPath.lineTo(x, y + h);
			currentPath.close(); // close subpath by drawing a line
			currentX = subpathX = x;
			currentY = subpathY = y;
		} else if (op.isName("W") || op.isName("W*")) {
			// remember the clip operator, the clip is applied when the path is painted
			gstate.clipOperator = op.getOperator();
		} else
			throw new PDFException("Unrecognized path command: " + op.getOperator());
	}

	@Override
	protected void endPath(PdfOperator op, Stack operands) throws PDFException {

		if (currentPath == null) {
			// no path to operate over
			return;
		}

		// take the clip operator recorded by W or W*
		String clipOperator = gstate.clipOperator;
		gstate.clipOperator = null;

		// fill the path (i.e. paint under the path area)
		if (!op.isName("n") && (optionalContent == null || optionalContent.isVisible())) {
			paintPath(currentPath, op);
		}

		if (clipOperator != null) {
			if ("W".equals(clipOperator)) {
				currentPath.setFillType(Path.FillType.WINDING);
			} else {
				currentPath.setFillType(Path.FillType.EVEN_ODD);
			}

			// alters the current clipping path
			canvas.clipPath(currentPath);
			if (savedCanvas!=null)
				savedCanvas.clipPath(currentPath);
			
			// clipPath records the latest clip path, which a new layer and a shading start from
			clipPath = new Path(currentPath);
		}

		// set path to be considered finished
		currentPath = null;
	}

	protected void paintPath(Path path, PdfOperator op) throws PDFException {
		if (op.isName("s") || op.isName("F") || op.isName("f") || op.isName("f*") || op.isName("b") || op.isName("b*")) {
			// close the current path before painting it
			path.close();
		}

		if (op.isName("f*") || op.isName("b*") || op.isName("B*")) {
			// "evenodd" method of filling
			path.setFillType(Path.FillType.EVEN_ODD);
		} else if (op.isName("F") /* backward compat. */|| op.isName("f") || op.isName("B") /* fill and stroke */|| op.isName("b")) {
			// "nonzero winding number" method of filling
			path.setFillType(Path.FillType.WINDING);
		}

		if (op.isName("S") || op.isName("s")) {
			// stroke the path
			gstate.getStrokePainter().draw(path, canvas, gstate.ctm, gstate.getStrokePaint());
		} else if (op.isName("f") || op.isName("F") || op.isName("f*")) {
			// fill the path
			gstate.getFillPainter().draw(path, canvas, gstate.ctm, gstate.getFillPaint());
		} else if (op.isName("B*") || op.isName("b*") || op.isName("B") || op.isName("b")) {
			// fill the path and stroke the path
			gstate.getFillPainter().draw(path, canvas, gstate.ctm, gstate.getFillPaint());

			gstate.getStrokePainter().draw(path, canvas, gstate.ctm, gstate.getStrokePaint());
		} else if (op.isName("n")) {
			// no painting, just clear path
		} else {
			throw new PDFException("Unrecognized path command: " + op.getOperator());
		}
	}

	/**
	 * Graphics state dictionaries are not applied by this renderer.
	 */
	@Override
	protected void applyExtGState(String gsName) {

	}

	/**
	 * Draws text at the current location using the current font.
	 * 
	 * @param text
	 *            The text to draw
	 */
	@Override
	protected void drawText(char[] text) {
		drawText(text, canvas);
	}

	/**
	 * Draws a PDF array of strings and doubles where string are rendered just like a string written with a Tj operator and doubles determine spacing.
	 * 
	 * @param pdfArray
	 *            The array object to draw (should contain strings and doubles)
	 */
	@Override
	protected void drawTextArray(PdfArray pdfArray) throws PDFException {
		drawTextArray(pdfArray, canvas);
	}

}
