/*
 * Holds one render request: the page, the area within it, the scale and a preview flag, plus a
 * public done flag and a generation number. The generation stays -1 until setGeneration is called,
 * and its accessors are synchronized so that a value set on one thread is seen on another.
 */
package com.solvalio.viewer.tile;

import android.graphics.Rect;

import com.solvalio.android.pdfProcess.PDFPage;

public class PageRequest {

	private PDFPage page;
	public float scale;
	public Rect area;
	private int generation = -1;
	private boolean preview = false;
	
	public boolean done = false;
		
    /**
     * Basic tile identifier.
     * @param page Page tile is attached to.
     * @param area Area within the page.
     * @param scale Page's scale.
     */
    public PageRequest(PDFPage page, Rect area, float scale)
    {
        this.page = page;
        this.area = area;
        this.scale = scale;
    }
    
    /**
     * Basic tile identifier.
     * @param page Page tile is attached to.
     * @param area Area within the page.
     * @param scale Page's scale.
     */
    public PageRequest(PDFPage page, Rect area, float scale, boolean isPreview)
    {
        this.page = page;
        this.area = area;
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

	public synchronized int getGeneration() {
		return generation;
	}
}
