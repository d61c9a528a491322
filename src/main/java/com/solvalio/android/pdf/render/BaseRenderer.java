package com.solvalio.android.pdf.render;

import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.graphics.Drawable2;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.support.PositionTrackingStream;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.images.BaseImage;
import com.solvalio.android.pdfViewer.pattern.ClipDrawer;

import java.util.Stack;

/**
 * A renderer of content streams: it hands the operators ContentStreamProcessor reads to the
 * drawing methods of a renderer (PathRenderer): paths are built and ended, the matrix is
 * concatenated, images, forms, shadings and text drawn, states saved and restored. gstate is
 * the current graphics state, whose ctm is the transformation to the stream's default space.
 */
public abstract class BaseRenderer extends ContentStreamProcessor {
	protected com.solvalio.android.pdfViewer.graphics.GraphicsState gstate;

	protected BaseRenderer(PageResources resources, GraphicsState renderFactories) {
		super(resources, renderFactories);
		gstate = graphicsState;
	}

	/**
	 * Draws a content stream in the canvas's current transformation, which is the stream's
	 * default space: patterns and shadings are placed in it (gstate.ctm starts as the identity).
	 */
	public void drawStream(PositionTrackingStream in) throws PDFException {
		gstate.ctm.reset();
		processContent(in);
		flush();
	}

	/** Sets the fill and stroke colour the content starts with (as for Type3 glyphs). */
	public void setInitialColor(int argb) {
		gstate.getFillPaint().setColor(argb);
		gstate.getStrokePaint().setColor(argb);
	}

	public PageResources getResources() {
		return resources;
	}

	public void setResources(PageResources resources) {
		this.resources = resources;
	}

	public GraphicsState getGraphicsState() {
		return renderFactories;
	}

	public void setGraphicsState(GraphicsState renderFactories) {
		this.renderFactories = renderFactories;
	}

	@Override
	protected void concatenateMatrix(Matrix m) {
		concatMatrix(m);
	}

	@Override
	protected void handleOperator(PdfOperator op, Stack stack) throws PDFException {
		buildPath(op, stack);
	}

	@Override
	protected void paintPath(PdfOperator op, Stack stack) throws PDFException {
		endPath(op, stack);
	}

	@Override
	protected void drawForm(AppearanceDrawable form) throws PDFException {
		drawAppearance(form);
	}

	@Override
	protected void drawImageData(BaseImage image) {
		drawImage(image);
	}

	@Override
	protected void fillShading(ClipDrawer shading) {
		drawClipped(shading);
	}

	@Override
	protected void showText(char[] text) {
		drawText(text);
	}

	@Override
	protected void showTextArray(PdfArray array) throws PDFException {
		drawTextArray(array);
	}

	@Override
	protected void saveGraphicsState() {
		saveState();
	}

	@Override
	protected void restoreGraphicsState() {
		restoreState();
	}

	@Override
	protected void setSoftMask(Drawable2 mask) {
		setTransparency(mask);
	}

	/** Pushes the graphics state (q). */
	protected void saveState() {
		super.saveGraphicsState();
		gstate = graphicsState;
	}

	/** Pops the graphics state (Q). */
	protected void restoreState() {
		super.restoreGraphicsState();
		gstate = graphicsState;
	}

	/** Sets the soft mask of the graphics state. */
	protected void setTransparency(Drawable2 mask) {
		super.setSoftMask(mask);
	}

	@Override
	protected void beginMarkedContent(String name) {
	}

	@Override
	protected void endMarkedContent() {
	}

	/** At ET the clip made by text (render modes 4 to 7) takes effect. */
	@Override
	protected void endText() {
		applyClip();
	}

	protected abstract void concatMatrix(Matrix m);

	protected abstract void buildPath(PdfOperator op, Stack operands) throws PDFException;

	protected abstract void endPath(PdfOperator op, Stack operands) throws PDFException;

	protected abstract void drawAppearance(AppearanceDrawable form) throws PDFException;

	protected abstract void drawImage(BaseImage image);

	protected abstract void drawClipped(ClipDrawer shading);

	protected abstract void drawText(char[] text);

	protected abstract void drawTextArray(PdfArray array) throws PDFException;

	protected abstract void applyClip();

	protected abstract void applyExtGState(String name);

	/** Called when a stream has been drawn. */
	protected abstract void flush();
}
