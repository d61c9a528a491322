package com.solvalio.android.pdfViewer.graphics;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.graphics.Drawable2;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.android.pdfViewer.fonts.FontMetricsFactory;

/**
 * The graphics state of content being drawn (PDF 1.7, 8.4): the transformation, colours and
 * line settings (held in a fill and a stroke Paint), the patterns painting instead of the
 * colours, the soft mask, the text state and a clip from text still to be applied. copy()
 * gives the state that q saves.
 */
public class GraphicsState {
	/** User space to device pixels; transform is the same matrix. */
	public Matrix ctm = new Matrix();
	public Matrix transform = ctm;

	public Matrix textMatrix = new Matrix();
	/** Text position, and start of the current line, in text space. */
	public double textX, textY, lineX, lineY;
	public double leading, charSpacing, wordSpacing, textRise;
	public double horizontalScale = 1;
	public int renderMode;
	public FontMetrics font = FontMetricsFactory.getDefault();

	public ColorSpace fillColorSpace = GrayColorSpace.getInstance();
	public ColorSpace strokeColorSpace = GrayColorSpace.getInstance();
	/** Opacities (0 to 255) of the enclosing transparency group. */
	public float fillAlpha = 255, strokeAlpha = 255;

	/** W or W* seen for the path being built, applied when it is painted. */
	public String clipOperator;

	private Paint fillPaint, strokePaint;
	private PathFiller fillPattern, strokePattern;
	private Drawable2 softMask;
	private Path pendingClip;

	public GraphicsState(boolean antiAlias) {
		fillPaint = new Paint();
		fillPaint.setAntiAlias(antiAlias);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xff000000);
		fillPaint.setAlpha(255);
		strokePaint = new Paint(fillPaint);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1);
		strokePaint.setStrokeMiter(10);
	}

	private GraphicsState() {
	}

	public GraphicsState copy() {
		GraphicsState s = new GraphicsState();
		s.ctm = new Matrix(ctm);
		s.transform = s.ctm;
		s.textMatrix = new Matrix(textMatrix);
		s.textX = textX;
		s.textY = textY;
		s.lineX = lineX;
		s.lineY = lineY;
		s.leading = leading;
		s.charSpacing = charSpacing;
		s.wordSpacing = wordSpacing;
		s.textRise = textRise;
		s.horizontalScale = horizontalScale;
		s.renderMode = renderMode;
		s.font = font;
		s.fillColorSpace = fillColorSpace;
		s.strokeColorSpace = strokeColorSpace;
		s.fillAlpha = fillAlpha;
		s.strokeAlpha = strokeAlpha;
		s.clipOperator = clipOperator;
		s.fillPaint = new Paint(fillPaint);
		s.strokePaint = new Paint(strokePaint);
		s.fillPattern = fillPattern;
		s.strokePattern = strokePattern;
		s.softMask = softMask;
		return s;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public void setFillPattern(PathFiller pattern) {
		fillPattern = pattern;
	}

	public void setStrokePattern(PathFiller pattern) {
		strokePattern = pattern;
	}

	/** What paints fills: the fill pattern, or the plain painter with the fill colour. */
	public PathFiller getFillPainter() {
		return fillPattern != null ? fillPattern : PathFiller.PLAIN;
	}

	public PathFiller getStrokePainter() {
		return strokePattern != null ? strokePattern : PathFiller.PLAIN;
	}

	public void setSoftMask(Drawable2 mask) {
		softMask = mask;
	}

	public Drawable2 getTransparency() {
		return softMask;
	}

	/** Whether text is drawn with the text-to-user-space matrix: when it strokes or clips. */
	public boolean needsGlyphTransform() {
		return renderMode == 1 || renderMode == 2 || renderMode >= 4;
	}

	/** Adds glyph outlines (in user space) to the clip that ET applies (render modes 4 to 7). */
	public void addPendingClip(Path path) {
		if (pendingClip == null)
			pendingClip = new Path();
		pendingClip.addPath(path);
	}

	public Path getPendingClip() {
		return pendingClip;
	}

	public void clearPendingClip() {
		pendingClip = null;
	}
}
