/*
 * Holds the text state used while drawing text: spacing, horizontal scale, leading, rise, font,
 * render mode, text matrix, and the current and line-start positions. translate, nextLine and
 * resetLineMatrix move the positions, and clone returns a copy that can be kept as a saved state.
 */
package com.solvalio.android.pdfViewer.content;

import android.graphics.Matrix;

import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.android.pdfViewer.fonts.FontMetricsFactory;

public class GraphicsState2 implements Cloneable {

	/**
	 * Render mode values 0 to 7 are decoded by hasFill, hasStroke and hasClip: for example 6
	 * counts as fill, stroke and clip, while 3 (invisible) makes all three return false.
	 */
	public static final int RENDER_STROKE_CLIP = 5;
	public static final int RENDER_STROKE = 1;
	public static final int RENDER_FILL = 0;
	public static final int RENDER_FILL_CLIP = 4;
	public static final int RENDER_INVISIBLE = 3;
	public static final int RENDER_CLIP = 7;
	public static final int RENDER_FILL_STROKE_CLIP = 6;
	public static final int RENDER_FILL_STROKE = 2;

	private double wordSpacing = 0;
	private double charSpacing = 0;
	private double horizontalScale = 1.0;
	private double leading = 0;
	private double rise = 0;
	
	/**
	 * Current text position, moved by translate and nextLine.
	 */
	public double textX = 0;
	public double textY = 0;

	/**
	 * Start of the current line, set equal to the text position whenever a new line begins.
	 */
	public double lineX = 0;
	public double lineY = 0;

	private int renderMode = RENDER_FILL;

	/**
	 * A new state holds the factory default font until setFont is called.
	 */
	private FontMetrics font = FontMetricsFactory.getDefault();
	private Matrix textMatrix = new Matrix();


	public void setLeading(double leading){
		this.leading = leading;
	}

	/**
	 * Moves the text position by (x, y) and starts a new line there.
	 */
	public void translate(double x, double y) {
		this.textX += x;
		this.textY += y;

		this.lineX = this.textX;
		this.lineY = this.textY;
	}

	public void setRenderMode(int renderMode){
		this.renderMode = renderMode;
	}

	public void setTextMatrix(Matrix tm){
		// Stores the given Matrix itself, not a copy, so later changes made by the caller show up
		// in this state.
		this.textMatrix = tm;
	}

	public void setFont(FontMetrics font){
		this.font = font;
	}

	public boolean hasStroke() {
		return renderMode == RENDER_STROKE || renderMode == RENDER_FILL_STROKE || renderMode == RENDER_STROKE_CLIP || renderMode == RENDER_FILL_STROKE_CLIP;
	}

	public double getCharSpacing(){
		return charSpacing;
	}

	public void setWordSpacing(double wordSpacing){
		this.wordSpacing = wordSpacing;
	}

	@Override
	public Object clone() {
		GraphicsState2 gs = new GraphicsState2();

		gs.font = this.font;
		gs.wordSpacing = this.wordSpacing;
		gs.charSpacing = this.charSpacing;
		gs.horizontalScale = this.horizontalScale;
		gs.leading = this.leading;
		// The matrix is copied so changes to the clone's matrix do not reach this state, while the
		// FontMetrics object is shared.
		gs.textMatrix = new Matrix(this.textMatrix);
		gs.renderMode = this.renderMode;
		gs.rise = this.rise;

		gs.textX = this.textX;
		gs.textY = this.textY;
		gs.lineX = this.lineX;
		gs.lineY = this.lineY;

		return gs;
	}

	public int getRenderMode() {
		return renderMode;
	}

	public void setRise(double rise) {
		this.rise = rise;
	}

	public void setCharSpacing(double charSpacing) {
		this.charSpacing = charSpacing;
	}

	public boolean hasClip() {
		return renderMode == RENDER_FILL_CLIP || renderMode == RENDER_STROKE_CLIP || renderMode == RENDER_FILL_STROKE_CLIP || renderMode == RENDER_CLIP;
	}

	public Matrix getTextMatrix() {
		return textMatrix;
	}

	public void setHorizontalScale(double horizontalScale) {
		this.horizontalScale = horizontalScale;
	}

	public double getRise() {
		return rise;
	}

	public boolean hasFill() {
		return (renderMode == RENDER_FILL || renderMode == RENDER_FILL_STROKE || renderMode == RENDER_FILL_CLIP || renderMode == RENDER_FILL_STROKE_CLIP);
	}

	public void resetLineMatrix() {
		// Clears the positions only; the text matrix is left as it is.
		textX = 0;
		textY = 0;
		lineX = 0;
		lineY = 0;
	}

	public FontMetrics getFont() {
		return font;
	}

	public double getLeading() {
		return leading;
	}

	public double getWordSpacing() {
		return wordSpacing;
	}

	public double getHorizontalScale() {
		return horizontalScale;
	}

	public void nextLine() {
		// Moves down by the leading: with textY 700 and leading 12, textY and lineY both become
		// 688.
		textY -= getLeading();
		lineX = textX;
		lineY = textY;
	}
}
