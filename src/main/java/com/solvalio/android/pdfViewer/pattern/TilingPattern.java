/*
 * Renders a tiling pattern by recording the pattern's content stream once into a Picture sized to
 * its BBox, then repeating that picture over the area a path covers. The constructor reads BBox,
 * the absolute XStep and YStep, an optional Matrix and a child PageResources. drawPath converts
 * the path into pattern space and switches the canvas to that space. It then finds the first tile
 * position that still reaches the path's left and top edges and draws tiles in a grid, a single
 * row or column, or once when both steps are zero.
 */
package com.solvalio.android.pdfViewer.pattern;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.render.PathRenderer;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdf.support.PeekInputStream;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.drawing.DrawingUtil;

import java.util.Vector;

public class TilingPattern implements ClipDrawer {
	
	private int patternIndex;
	protected Vector elements;
	protected double xStep;
	protected double yStep;
	protected Matrix patternMatrix;
	private PDFStream patternDict;
	private PageResources resources;
	private RectF bounds;
	private Picture cachedPicture;
	private boolean indexSet;

	public TilingPattern(PDFStream patternDict, PageResources parentResources) throws PDFException {
		this.bounds = PdfValues.toRectF((PdfArray) patternDict.getResolved("BBox"));
		// Steps are stored as absolute values, so negative steps tile in the positive direction;
		// zero means no repetition along that axis.
		this.xStep = Math.abs(GeometryUtils.toDouble(patternDict.getResolved("XStep")));
		this.yStep = Math.abs(GeometryUtils.toDouble(patternDict.getResolved("YStep")));
		this.patternDict = patternDict;

		// read transformation matrix
		this.patternMatrix = new Matrix();
		// Without a Matrix entry, patternMatrix stays identity and pattern space equals the
		// default space.
		if (patternDict.getResolved("Matrix") != null) {
			PdfArray matrixArray = (PdfArray) patternDict.getResolved("Matrix");

			float m[] = DrawingUtil.toMatrixValues(GeometryUtils.toFloat(matrixArray.resolveElement(0)),
					GeometryUtils.toFloat(matrixArray.resolveElement(1)),
					GeometryUtils.toFloat(matrixArray.resolveElement(2)),
					GeometryUtils.toFloat(matrixArray.resolveElement(3)),
					GeometryUtils.toFloat(matrixArray.resolveElement(4)),
					GeometryUtils.toFloat(matrixArray.resolveElement(5)));

			patternMatrix.setValues(m);
		}

		// get the resources
		resources = new PageResources(parentResources, (PdfDictionary) patternDict.getResolved("Resources"));
	}

	/**
	 * Records the content stream once with a fresh graphics state and an identity matrix, sized to
	 * the BBox width and height truncated to ints. A parse or draw error is logged, and the partly
	 * recorded picture is still cached and reused.
	 */
	private Picture buildTile() {
		// The tile is recorded once and then reused.
		if (cachedPicture == null) {
			cachedPicture = new Picture();
			Canvas c = cachedPicture.beginRecording((int) bounds.width(), (int) bounds.height());

			try {

				PathRenderer pRenderer = new PathRenderer(resources, new GraphicsState(),
						c, new Matrix());
				pRenderer.drawStream(new PeekInputStream(patternDict.getInputStream()));
			} catch (Exception e) {
				Log.e("", Log.getStackTraceString(e));
			}
		}
		return cachedPicture;
	}

	public void setPatternIndex(int index) {
		this.patternIndex = index;
		this.indexSet = true;
	}

	@Override
	public void drawPath(Path path, Canvas canvas, Matrix baseMatrix, Paint p) {
		Rect r = canvas.getClipBounds();
		RectF b = new RectF();
		path.computeBounds(b, false);
		// Cheap rejection that compares the path bounds in the canvas's current coordinates
		// against the clip bounds.
		if (!Rect.intersects(r, new Rect((int) b.left, (int) b.top, (int) b.right, (int) b.bottom)))
			return;

		int save = canvas.save();

		RectF transformedBounds = new RectF();
		Matrix patternInverse = new Matrix();
		Matrix matrixInverse = new Matrix();
		
		patternMatrix.invert(patternInverse);

		baseMatrix.invert(matrixInverse);

		Path transformedPath = new Path(path);
		// Order matters: baseMatrix takes the path to device space, then the inverse pattern
		// matrix takes it into pattern space, where the steps and BBox apply.
		transformedPath.transform(baseMatrix);
		transformedPath.transform(patternInverse);

		transformedPath.computeBounds(transformedBounds, true);

		// reset the canvas
		canvas.concat(matrixInverse);

		// move the canvas to the origin of the pattern.
		canvas.concat(patternMatrix);

		
		double x, y;
		if (xStep == 0) {
			x = 0;
		} else {
			x = Math.floor(transformedBounds.left / xStep) * xStep;
		}
		
		if (yStep == 0) {
			y = 0;
		} else {
			y = Math.floor(transformedBounds.top / yStep) * yStep;
		}
		
		// Snapping to the grid can leave a gap, so x backs up while the previous tile would still
		// cover the left edge. Example: left 25, xStep 10, BBox right 20: floor gives 20, and
		// since 10 + 20 = 30 > 25, x becomes 10. Then 0 + 20 = 20 is not greater than 25, so the
		// first tile starts at 10 and reaches 30.
		if (xStep != 0) while (x - xStep + bounds.right > transformedBounds.left) x -= xStep;
		if (yStep != 0) while (y - yStep + bounds.bottom > transformedBounds.top) y -= yStep;
		
		canvas.translate((float) x, (float) y);
		if (xStep > 0 && yStep > 0) {
			for (; x < transformedBounds.right - bounds.left; x += xStep) {
				// Each column is drawn inside its own save, so its vertical translations are
				// undone before the canvas moves one step right.
				int columnSave = canvas.save();
				for (double tileY = y; tileY < transformedBounds.bottom - bounds.top; tileY += yStep) {
					canvas.drawPicture(buildTile());
					canvas.translate(0, (float) yStep);
				}
				canvas.restoreToCount(columnSave);
				canvas.translate((float) xStep, 0);
			}
		} else if (xStep > 0) {
			for (; x < transformedBounds.right; x += xStep) {
				canvas.drawPicture(buildTile());
				canvas.translate((float) xStep, 0);
			}
		} else if (yStep > 0) {
			for (; y < transformedBounds.bottom; y += yStep) {
				canvas.drawPicture(buildTile());
				canvas.translate(0, (float) yStep);
			}
		} else {
			canvas.drawPicture(buildTile());
		}

		canvas.restoreToCount(save);
	}

	@Override
	public void drawStroke(Path path, Canvas canvas, Matrix baseMatrix, Paint p) {
	}

}
