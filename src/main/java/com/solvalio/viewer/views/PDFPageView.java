package com.solvalio.viewer.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.gesture.DocumentController;
import com.solvalio.viewer.tile.PageRenderer;
import com.solvalio.viewer.tile.SearchHighlight;
import com.solvalio.viewer.tile.Tile;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.List;
import java.util.Vector;

/**
 * One page on screen, at the controller's zoom. It is drawn in tiles of the page renderer's tile
 * size: those in sight are asked of the renderer and drawn once rendered (tiles of another zoom
 * stand in for them until then), then the search hits and the annotations the tiles leave out.
 */
public class PDFPageView extends View {
	private final DocumentController controller;
	private PDFPage page;
	/** The tiles of the present zoom asked for so far. */
	private final Vector<Tile> tiles = new Vector<Tile>();
	private float tilesScale;
	private Vector<SearchHighlight> searchResults = new Vector<SearchHighlight>();
	private Vector<Annotation> annots;
	private boolean annotsInited;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint background = new Paint();

	public PDFPageView(DocumentController controller, PDFPage page) {
		super(controller.getViewer().getContext());
		this.controller = controller;
		this.page = page;
		background.setColor(Color.WHITE);
		setOnTouchListener(controller.getInputHandler());
	}

	public PDFPage getPage() {
		return page;
	}

	/** Shows another page object (the same page of a reloaded document); null while none. */
	public void setPage(PDFPage page) {
		this.page = page;
		annotsInited = false;
		clearTiles();
		postInvalidate();
	}

	public QPDFViewerView getViewer() {
		return controller.getViewer();
	}

	/** Forgets the tiles asked for: they are asked for anew when next drawn. */
	public void clearTiles() {
		tiles.clear();
	}

	/** The tiles of the present zoom asked for so far. */
	public List<Tile> getTiles() {
		return new Vector<Tile>(tiles);
	}

	public void setTextSearchResults(Vector<SearchHighlight> results) {
		searchResults = results;
	}

	public Vector<SearchHighlight> getTextSearchResults() {
		return searchResults;
	}

	public boolean isAnnotsInited() {
		return annotsInited;
	}

	/** The annotations the tiles leave out, which the view draws itself (null for none). */
	public void setAnnots(Vector<Annotation> annots) {
		this.annots = annots;
		annotsInited = true;
	}

	/** An annotation was added to the page: its tiles are rendered again. */
	public void annotAdded(ActionAnnotation annot) {
		controller.refreshPageView(this);
	}

	/** An annotation was deleted from the page: its selection goes, its tiles are rendered again. */
	public void annotDeleted(Annotation annot) {
		for (AnnotComponent c : controller.getNotesManager().getSelectedComponents())
			if (c.getAnnot() == annot)
				controller.getNotesManager().clearSelection();
		controller.refreshPageView(this);
	}

	private Tile tileAt(Rect bounds, float scale) {
		for (Tile t : tiles)
			if (t.bounds.equals(bounds))
				return t;
		Tile t = new Tile(page, bounds, scale);
		tiles.add(t);
		return t;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (page == null)
			return;
		PageRenderer renderer = controller.getPageRenderer();
		float scale = controller.getZoomScale();
		if (scale != tilesScale) {
			tiles.clear();
			tilesScale = scale;
		}
		Rect visible = controller.getDocumentView().getVisibleRect(this);
		canvas.drawRect(visible, background);
		// tiles of another zoom stand in until those of this zoom are rendered
		for (Object o : renderer.getRequests()) {
			Tile t = (Tile) o;
			if (t != null && t.getPage() == page && t.scale != scale && t.getBitmapIndex() >= 0) {
				float f = scale / t.scale;
				RectF r = new RectF(t.bounds.left * f, t.bounds.top * f, t.bounds.right * f, t.bounds.bottom * f);
				if (RectF.intersects(r, new RectF(visible)))
					renderer.renderScaledTile(canvas, t.getBitmapIndex(), f, t.bounds.left, t.bounds.top, paint);
			}
		}
		int size = PageRenderer.tileWidth;
		// the page's size at this zoom (the view may not be laid out at it yet)
		int w = Math.round(page.getDisplayWidth() * scale);
		int h = Math.round(page.getDisplayHeight() * scale);
		for (int top = visible.top / size * size; top < Math.min(visible.bottom, h); top += size) {
			for (int left = visible.left / size * size; left < Math.min(visible.right, w); left += size) {
				Tile t = tileAt(new Rect(left, top, Math.min(left + size, w), Math.min(top + size, h)), scale);
				int index = t.getBitmapIndex();
				if (index >= 0) {
					renderer.renderTile(canvas, index, left, top, paint);
				} else if (!t.queued) {
					t.queued = true;
					renderer.submitRender(t, this, false);
				}
			}
		}
		if (searchResults != null && !searchResults.isEmpty()) {
			int save = canvas.save();
			canvas.scale(scale, scale);
			for (SearchHighlight hit : searchResults)
				hit.draw(canvas);
			canvas.restoreToCount(save);
		}
		if (annots != null) {
			Matrix m = page.getAnnotationMatrix();
			m.postScale(scale, scale);
			for (Annotation a : annots) {
				int save = canvas.save();
				canvas.concat(m);
				canvas.translate(a.getRectangle().left, a.getRectangle().top);
				a.paint(canvas, false);
				canvas.restoreToCount(save);
			}
		}
		if (controller.getPageViewOverlay() != null)
			controller.getPageViewOverlay().drawOver(this, canvas);
	}
}
