/*
 * Holds one tile of a page: the page, the area within it (pixels of the page at the scale), the
 * scale, the index of the bitmap it was rendered into (-1 when none) and whether it waits to be
 * rendered, plus a preview flag, a public done flag and a generation number. The generation stays -1 until setGeneration is called,
 * and its accessors are synchronized so that a value set on one thread is seen on another.
 */
package com.solvalio.viewer.tile;

import android.graphics.Rect;

import com.solvalio.android.pdfProcess.PDFPage;

public class Tile {

	private PDFPage page;
	public float scale;
	public Rect bounds;
	private int bitmapIndex = -1;
	/** Set while a render task for the tile waits or runs. */
	public volatile boolean queued = false;
	private int generation = -1;
	private boolean preview = false;
	
	public boolean done = false;
		
    /**
     * Basic tile identifier.
     * @param page Page tile is attached to.
     * @param area Area within the page.
     * @param scale Page's scale.
     */
    public Tile(PDFPage page, Rect area, float scale)
    {
        this.page = page;
        this.bounds = area;
        this.scale = scale;
    }
    
    /**
     * Basic tile identifier.
     * @param page Page tile is attached to.
     * @param area Area within the page.
     * @param scale Page's scale.
     */
    public Tile(PDFPage page, Rect area, float scale, boolean isPreview)
    {
        this.page = page;
        this.bounds = area;
        this.scale = scale;
        this.preview = isPreview;
    }

	public synchronized void setGeneration(int gen) {
		generation = gen;
	}

	public boolean isPreview() {
		return this.preview;
	}
	
	public PDFPage getPage() {
		return this.page;
	}

	public synchronized int getBitmapIndex() {
		return bitmapIndex;
	}

	public synchronized void setBitmapIndex(int index) {
		bitmapIndex = index;
	}

	public synchronized int getGeneration() {
		return generation;
	}
}
