package com.solvalio.android.pdf.render;

import android.graphics.Canvas;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.support.PeekInputStream;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.GraphicsStateStack;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * Draws transparency groups (form XObjects with a Group entry, PDF 1.7, 11.6.6) onto a canvas,
 * each in the transformation the state stack holds; an isolated group is composed in a layer
 * of its own first.
 */
public class GroupRenderer {
	public PageResources resources;
	public GraphicsState graphicsState;
	public final GraphicsStateStack stateStack = new GraphicsStateStack(null);
	private final Canvas canvas;

	public GroupRenderer(Canvas canvas, PageResources resources, GraphicsState graphicsState) {
		this.canvas = canvas;
		this.resources = resources;
		this.graphicsState = graphicsState;
	}

	public void processGroup(PeekInputStream content, boolean isolated) throws PDFException {
		int save = isolated ? canvas.saveLayer(null, null) : canvas.save();
		try {
			canvas.concat(stateStack.getCurrent().getCtm());
			new PathRenderer(resources, graphicsState, canvas, canvas.getMatrix()).drawStream(content);
		} finally {
			canvas.restoreToCount(save);
		}
	}
}
