/*
 * Renders tiles only while they are visible. After each tile, it frees cached tiles of the same
 * page at another scale that this scale's tiles fully cover, then invalidates the tile's area of
 * the view.
 */
package com.solvalio.viewer.tile;

import android.graphics.Rect;
import android.graphics.Region;

import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public class VisibleRenderTask extends TileRenderTask implements Runnable {

	public VisibleRenderTask(Tile tile, PDFPageView view, PageRenderer tileManager, boolean redraw) {
		super(tile, view, tileManager, redraw);
	}

	private void releaseOverlapped() {
		Object[] objs = tileManager.pendingRequests.snapshot();
		Region loSrc = new Region ();
		Region loOps = new Region ();
		Vector<Object> loRemove = new Vector<Object> ();
		Rect loBounds = new Rect ();
		
		for (int i=0; i<objs.length; i++) {
			if (objs[i] != null && ((Tile) objs[i]).getPage() == tile.getPage() && ((Tile) objs[i]).scale != tile.scale) {
				loSrc.set(((Tile) objs [i]).bounds);
				
				for (int j=0; j<objs.length; j++) {
					if (objs[j] != null && ((Tile) objs[j]).getPage() == tile.getPage() && ((Tile) objs[j]).scale == tile.scale) {
						loOps.set(((Tile) objs [j]).bounds);
						
						// For example, an old tile with bounds (0,0,256,256) minus new tiles
						// (0,0,256,128) and (0,128,256,256) leaves nothing, so its slot is
						// released.
						loSrc.op(loOps, Region.Op.DIFFERENCE);
					}
					
					// Stop once nothing of the source tile is left uncovered.
					loSrc.getBounds(loBounds);
					if (loSrc.isEmpty() || loBounds.width() == 0 || loBounds.height() == 0)
						break;
				}
				
				if (loSrc.isEmpty() || loBounds.width() == 0 || loBounds.height() == 0) {
					((Tile) objs [i]).setBitmapIndex(-1);
					loRemove.add((Tile) objs [i]);
				}
			}
		}
		
		if (loRemove.size() > 0)
			tileManager.pendingRequests.remove(loRemove);
	}
	
	@Override
	public void run() {
		try {
			super.run();
		} finally {
			// queued is cleared even when rendering throws.
			if (tile != null)
				tile.queued = false;
		}
	}

	@Override
	protected boolean shouldRender() {
		return tileManager.getController().getDocumentView().isTileVisible(view, tile);
	}

	@Override
	protected void onTileRendered() {
		releaseOverlapped ();
		view.postInvalidate(tile.bounds.left, tile.bounds.top, tile.bounds.right, tile.bounds.bottom);
	}

}
