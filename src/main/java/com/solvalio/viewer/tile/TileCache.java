/*
 * A recency list of rendered tiles, each holding a bitmap slot; takeFirst frees the oldest tile's
 * slot for reuse.
 */
package com.solvalio.viewer.tile;

import com.solvalio.android.pdfProcess.PDFDocument;

public class TileCache extends RecentCache {

	public TileCache(int size) {
		super(size);
	}

	public synchronized void removeDocument (PDFDocument doc) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof Tile && ((Tile) items[i]).getPage().getDocument() == doc)
				items[i] = null;
		}
	}
	
	public synchronized int takeFirst() {
		synchronized (items) {
			int bitmap = -1;
			
			for (int i = 0; i < items.length; i++) {
				if (items [i] != null) {
					// The tile's index becomes -1 so it no longer claims the slot now handed to
					// the caller; an empty cache returns -1.
					bitmap = ((Tile) items[i]).getBitmapIndex();
					((Tile) items[i]).setBitmapIndex(-1);
					items[i] = null;
					break;
				}
			}
			
			return bitmap;
		}
	}
	
}
