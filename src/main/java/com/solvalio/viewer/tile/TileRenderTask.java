/*
 * Renders one tile of a page into a shared bitmap slot. run gets the page's picture from the
 * picturePool recency list, loading it on a miss. It then picks a slot: the tile's own, one no
 * cached tile holds, or the oldest cached tile's when pendingRequests is full. The picture is
 * drawn into that bitmap at the tile's scale and offset, and the tile is filed in pendingRequests
 * before onTileRendered is called. Subclasses use shouldRender to decide whether a tile is drawn
 * when no redraw is forced. On the first run for a view, the annotations that are not drawn into
 * tiles are handed to that view.
 */
package com.solvalio.viewer.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.render.PDFPicture;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public abstract class TileRenderTask implements Runnable {
	protected Tile tile;
	PDFPageView view;
	PageRenderer tileManager;
	/**
	 * When true, the tile is drawn even if it already has a bitmap or shouldRender says no.
	 */
	boolean redraw;
	Paint paint;
	private static Paint whitePaint;
	
	public TileRenderTask(Tile tile, PDFPageView view, PageRenderer tm, boolean redraw) {
		this.tile = tile;
		this.view = view;
		tileManager = tm;
		this.redraw = redraw;
	}

	private int findFreeIndex() {
		Object objts[] = tileManager.getRequests();
		
		// Marks each slot held by a cached tile, then returns the first unmarked one: with slots 0
		// and 2 held it returns 1, and it returns -1 when all are held.
		int[] tiles = new int[PageRenderer.CACHE_SIZE];
		for (int ix = 0; ix < objts.length; ++ix) {
			if (objts[ix] != null)
				tiles[((Tile) objts[ix]).getBitmapIndex()] = 1;
		}
		
		for (int ix = 0; ix < tiles.length; ++ix)
			if (tiles[ix] != 1)
				return ix;
		
		return -1;
	}
	
	/**
	 * The annotations are drawn with the page, from their appearance streams: those changed since
	 * their streams were made get new ones first.
	 */
	private void refreshAppearances() {
		try {
			for (Annotation annot : new Vector<Annotation>(view.getPage().getAnnotations()))
				if (annot instanceof ActionAnnotation)
					((ActionAnnotation) annot).generateAppearance(view.getPage().getDocument(), false);
		} catch (PDFException e) {
			Log.e("Exception", Log.getStackTraceString(e));
		}
	}

	private void fillBackground(Canvas canvas, int w, int h) {

		if (whitePaint == null) {
			whitePaint = new Paint();
			whitePaint.setColor(Color.WHITE);
			whitePaint.setStyle(Style.FILL);
		}
		
		canvas.drawRect(0, 0, w, h, whitePaint);
	}
	
	/** Whether the annotation is drawn into the tiles (from its appearance stream), not by the page view. */
	public static boolean isDrawableAnnotation(Annotation annot) {
		return annot instanceof ActionAnnotation;
	}
	
	private ColorMatrix invertColorMatrix () {		
		// Each color channel becomes 255 minus itself and alpha is kept, so white turns black and
		// black turns white.
		return new ColorMatrix (new float [] {
				-1, 0, 0, 0, 255,
				0, -1, 0, 0, 255,
				0, 0, -1, 0, 255,
				0, 0, 0, 1, 0
		});
	}
	
	private PagePicture loadPicture () {
		PagePicture ret;

		try {
			PDFPicture pic = new PDFPicture(view.getPage());
			ret = new PagePicture (pic, view.getPage());
		} catch (Throwable t) {
			Log.e("error", Log.getStackTraceString(t));
			
			//render an error message to a picture
			int width = (int) (view.getPage().getDisplayWidth());
			int height = (int) (view.getPage().getDisplayHeight());
			Picture picture = new Picture();
			Canvas canvas = picture.beginRecording(width, height);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.FILL);
			canvas.drawRect(0, 0, width, height, paint);
			paint.setColor(Color.RED);
			paint.setTextSize(22);
			paint.setAntiAlias(true);
			String message = t.getMessage();
			
			if (message == null) {
				message = t.toString();
			}
			
			Rect titleBounds = new Rect();
			Rect messageBounds = new Rect();
			
			paint.getTextBounds("Error Loading:", 0, "Error Loading:".length(), titleBounds);
			paint.getTextBounds(message, 0, message.length(), messageBounds);
			int middle = width/2;
			// This centers both lines. On a 600 by 800 page with text bounds of 160 by 20 and 300
			// by 20, the title starts at x 220 on baseline 380 and the message at x 150 on
			// baseline 400.
			int titleStart = middle - titleBounds.width()/2;
			int messageStart = middle - messageBounds.width()/2;
			int titleHeight = height/2 - titleBounds.height()/2 - messageBounds.height()/2;
			int messageHeight = titleHeight + titleBounds.height();

			canvas.drawText("Error Loading:", titleStart, titleHeight, paint);
			canvas.drawText(message, messageStart, messageHeight, paint);
			picture.endRecording();
			
			ret = new PagePicture (picture, view.getPage());
		} 

		return ret;
	}
	
	private void updateAnnots () {
		Vector<Annotation> filteredAnnots = new Vector<Annotation>();
		
		try {
			Vector<Annotation> annots = view.getPage().getAnnotations();
			
			if (annots != null && annots.size() > 0) {
				for (int i = 0; i < annots.size(); i++) {
					if (!isDrawableAnnotation (annots.get(i)))
						filteredAnnots.add(annots.get(i));
				}
			} else {
				// A page with no annotations, or a failure reading them, gives the view null
				// rather than an empty list.
				filteredAnnots = null;
			}
		} catch (Exception e) {
			filteredAnnots = null;
			Log.e("exception", Log.getStackTraceString(e));
		}
		
		view.setAnnots(filteredAnnots);
		view.postInvalidate();
	}
	
	protected abstract boolean shouldRender ();
	
	@Override
	public boolean equals(Object o) {
		// True only when o is the very Tile this task renders; any other object, another task
		// included, is unequal.
		if (o instanceof Tile)
			return tile == o;
		
		return false;
	}
	
	protected abstract void onTileRendered();

	@Override
	public void run() {
		if (!view.isAnnotsInited())
			updateAnnots();
		
		// There is nothing to do for a missing tile, or for one that already has a bitmap unless a
		// redraw is forced.
		if (tile == null || (tile.getBitmapIndex() != -1 && !redraw))
			return;
		
		if (shouldRender() || redraw) {
			PagePicture cached = null;
			
			//load picture and cache
    		synchronized (tileManager.picturePool) {
    			for (Object data : tileManager.picturePool.snapshot()) {
    				if (data != null && ((PagePicture) data).page == tile.getPage()) {
    					cached = (PagePicture) data;
    					break;
    				}
    			}
    			
				if (cached == null) {
					cached = loadPicture();
					tileManager.picturePool.insert(cached);
				} else {
					tileManager.picturePool.promote(cached);
				}
			}
			
			int freeIndex = tile.getBitmapIndex();
			
			if (freeIndex == -1) {
				//find free index
				synchronized(tileManager.pendingRequests) {
					if (tileManager.pendingRequests.isFull()) {
						freeIndex = tileManager.pendingRequests.takeFirst();
					} else {
						freeIndex = findFreeIndex();
					}
					
				}
			}

			Bitmap bitmap = PageRenderer.bitmapCache.getCachingBitmap(freeIndex);
			bitmap.eraseColor(Color.WHITE);
			Canvas canvas = new Canvas(bitmap);

			// Translating then scaling maps a page point p to p * scale minus the bounds origin:
			// at scale 2 with bounds.left 512, page x 300 lands at bitmap x 88.
			canvas.translate(-tile.bounds.left, -tile.bounds.top);
			canvas.scale(tile.scale, tile.scale);

			try {
				if (cached.picture instanceof PDFPicture)
					refreshAppearances();
				if (cached.picture instanceof Picture) {
					((Picture) cached.picture).draw(canvas);
				} else if (cached.picture instanceof PDFPicture) {
					((PDFPicture) cached.picture).draw(canvas);
					if (view.getViewer().isNightMode()) {
						// Undoing the scale and translate returns to bitmap pixels, so the bitmap
						// is drawn over itself through the inverting filter.
						canvas.scale (1/tile.scale, 1/tile.scale);
						canvas.translate(tile.bounds.left, tile.bounds.top);
						Paint cp = new Paint ();
						cp.setColorFilter(new ColorMatrixColorFilter(invertColorMatrix()));
						canvas.drawBitmap(bitmap, 0, 0, cp);
					}
				}
			} catch (Exception e) {
				ViewUtils.handleException(e);
				fillBackground (canvas, tile.bounds.width(), tile.bounds.height());
			} finally {
				// This runs whether drawing succeeded or not, so the tile always ends with its
				// slot recorded, it is inserted as the newest entry, and onTileRendered is called.
				synchronized (PageRenderer.bitmapCache) {
					PageRenderer.bitmapCache.cacheBitmap(bitmap, freeIndex);
				}
				synchronized(tileManager.pendingRequests) {
					tile.setBitmapIndex(freeIndex);
					//mark tile as rendered
					tileManager.pendingRequests.insert(tile);
				}
				onTileRendered();
			}
		}
	}
}
