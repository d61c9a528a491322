/*
 * Schedules and draws page tiles: Tile requests become VisibleRenderTask jobs on a single-thread
 * executor, the rendered tiles are held in a TileCache, and the finished bitmaps are drawn through
 * a BitmapStore that all instances share statically. The constructor first picks the cache size
 * from the heap limit and makes the BitmapTileCache, and then sizes the tile cache from that
 * result. The render and refresh methods filter a snapshot of the requests
 * by page, view or clip before submitting them. Reset and zoom changes drop queued jobs, and
 * several paths replace the RecentCache pool.
 */
package com.solvalio.viewer.tile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.gesture.DocumentController;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PageRenderer implements DocumentListener {

    /**
     * Capacity of every RecentCache created for picturePool.
     */
    public static int SIZE = 10;
    /**
     * Both tile sizes go to every cache init call in the order (CACHE_SIZE, tileHeight,
     * tileWidth).
     */
    public static int tileWidth = 512;
    public static int tileHeight = 512;
    /**
     * selectCache overwrites this before it is used, and because it is static the choice made by
     * the latest constructor applies to every renderer.
     */
    public static int CACHE_SIZE = 16;

    /**
     * One core thread, one maximum thread and an unbounded queue mean render tasks run one at a
     * time in submission order.
     */
    protected ThreadPoolExecutor renderExecutor = new ThreadPoolExecutor(1, 1, 250,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

    protected DocumentController controller;

    TileCache pendingRequests;
    
    RecentCache picturePool;
    
    public PageRenderer(DocumentController documentController) {
    	
    	// This must run before the TileCache below is built, so the TileCache gets the CACHE_SIZE
    	// chosen here and not the default of 16.
    	selectCache();
  
    	if (pendingRequests == null) {
            pendingRequests = new TileCache(CACHE_SIZE);
    	}
    	
    	picturePool = new RecentCache(SIZE);
        controller = documentController;
    }

    /**
     * Select the appropriate cache type.
     */
    private void selectCache()
    {    	
    	// A value of Long.MAX_VALUE means the VM reports no limit, and that case takes the
    	// 32-entry branch.
    	long maxMemory = Runtime.getRuntime().maxMemory();
    	
    	// base CACHE_SIZE on available memory.
    	if (maxMemory != Long.MAX_VALUE && maxMemory < 32 * 1024 * 1024)
    	{
    		// Example: a 24 MB heap gives 25165824 / 1048576 = 24 entries.
    		CACHE_SIZE = (int) (maxMemory / (1024*1024));
    	}
    	else
    	{
    		CACHE_SIZE = 32;
    	}
    	
    	// (Native bitmap caches are not part of this library.) The count is recomputed from the heap
    	// size; for example, a 40 MB heap falls in the 32 to 47 band and gets 16 entries, while a
    	// 20 MB heap gets 6.
    	{
	    	// else fall back to pure java.
    		int memMB = (int) (maxMemory / (1024*1024));
	    	if (memMB >= 48)
	    	{
	    		CACHE_SIZE = 32;
	    	}
	    	else if (memMB >= 32)
	    	{
	    		CACHE_SIZE = 16;
	    	}
	    	else if (memMB >= 24)
	    	{
	    		CACHE_SIZE = 8;
	    	}
	    	else
	    	{
	    		CACHE_SIZE = 6;
	    	}
	    	
	    	if (bitmapCache == null)
	    	{
	    		bitmapCache = new BitmapTileCache();
	    		bitmapCache.init(CACHE_SIZE, tileHeight, tileWidth);
	    	}
	    	
    	}    	
    }
    
    public void resetPicturePool()
    {
    	// Any pictures the old pool held are dropped with it.
    	synchronized(picturePool)
    	{
    		picturePool = new RecentCache(SIZE);
    	}
    }
    
    /**
     * Draw an individual tile.
     * @param canvas Canvas to draw on.
     * @param tileId Tile to draw.
     * @param pageScale The scale the page is at, i.e. 1.0f for 100%, 0.5f for 50%, etc.
     * @param x Horizontal position of the tile.
     * @param y Vertical position of the tile.
     * @param paint The paint with which to draw the image.
     */
    public void renderScaledTile(Canvas canvas, int tileId, float pageScale, int x, int y, Paint paint) {  	

    	// Locking the static cache serializes drawing across all renderers that share it.
    	synchronized(bitmapCache)
    	{
    		bitmapCache.render(canvas, tileId, pageScale, x, y, paint);
    	}
    }
    
    /**
     * Draw an individual tile.
     * @param canvas Canvas to draw on.
     * @param tileId Tile to draw.
     * @param x Horizontal position of the tile.
     * @param y Vertical position of the tile.
     * @param paint The paint with which to draw the image.
     */
    public void renderTile(Canvas canvas, int tileId, int x, int y, Paint paint) {
    	synchronized(bitmapCache) {
    		bitmapCache.render(canvas, tileId, x, y, paint);
    	}
    }
    
    public void invalidateRect(Rect clip, PDFPageView page)
    {
    	// Entries may be null and are skipped, and requests for other pages are ignored.
    	Object [] list = getRequests();

    	for (int y = 0; y < list.length; y++)
    	{
    		Tile ti = (Tile)list[y];
    		
    		if (ti == null)
    			continue;
    		
    		if (ti.getPage() == page.getPage()) {	    		

	    		// The area is copied so the offset does not move the stored request; for example,
	    		// area (0,0,512,512) on a page at left 100 and top 200 becomes (100,200,612,712)
	    		// before it is tested against clip.
	    		Rect tiRect = new Rect(ti.bounds);
	    		tiRect.offset(page.getLeft(), page.getTop());
	    		if (Rect.intersects(tiRect, clip))
	    			submitRender(ti, page, true);
    		}
    	}
    }
    
    /**
     * Only queued tasks are removed; a task that is already running goes on.
     */
    @Override
    public void zoomChanged(float newScale)
    {
    	// purge all requests from the queue. to re-render at a new zoom would be 
    	// too processor intensive.
    	renderExecutor.getQueue().clear();
    	
    }
    
    /**
     * Purge out all pending requests of a document and reset the picture pool.
     * @param pdf Document to be reset.
     */
    public void resetDocument(PDFDocument pdf)
    {	
    	// Queued tasks for every document are dropped, not only those of pdf; after that only
    	// pdf's requests are removed and the pool is replaced.
    	synchronized(renderExecutor)
    	{
    		renderExecutor.getQueue().clear();
    	}
    	synchronized(pendingRequests)
    	{
    		pendingRequests.removeDocument(pdf);
    	}
    	
    	synchronized(picturePool)
    	{
    		picturePool = new RecentCache(SIZE);
    	}
    }
    
    /**
     * Add tile request.
     * @param tinfo Request for tile.
     */
    public void addRequest(Tile tinfo)
    {
    	synchronized(pendingRequests)
    	{
    		pendingRequests.insert(tinfo);
    	}
    }
    
    /**
     * Queue a render task for the request.
     * @param tinfo Request to render.
     * @param page Page view the request belongs to.
     * @param visible Whether the request is visible.
     */
	public void submitRender(Tile tinfo, PDFPageView page, boolean visible) {
    	// Every render goes through here, and the task is given this renderer and the visibility
    	// flag.
    	renderExecutor.submit(new VisibleRenderTask(tinfo, page, this, visible));
	}
	
	/**
	 * Unlike refreshPage, this replaces the pool before it queues the page's requests.
	 */
	public void invalidatePage(PDFPageView page)
	{
		synchronized (picturePool) {
			picturePool = new RecentCache(SIZE);
		}
		
		Object[] list = getRequests();

		for (int y = 0; y < list.length; y++) {
			Tile ti = (Tile) list[y];

			if (ti == null)
				continue;

			if (ti.getPage() != page.getPage())
				continue;

			// if we still have the page render position
			if (page != null) 
				submitRender(ti, page, true);
			
		}
	}
	
	public void refreshPage(PDFPageView page)
	{
		Object[] list = getRequests();

		for (int y = 0; y < list.length; y++) {
			Tile ti = (Tile) list[y];

			if (ti == null)
				continue;

			if (ti.getPage() != page.getPage())
				continue;

			submitRender(ti, page, true);
		}
	}
	
	/**
	 * Each request's view is looked up from the controller, and requests whose page has no view
	 * are skipped.
	 */
	public void renderAll()
	{
    	Object [] list = getRequests();
    	
		for (int y = 0; y < list.length; y++)
		{			
			Tile ti = (Tile)list[y];

			if (ti == null)
				continue;

			PDFPageView pv = controller.getDocumentView().getPageView(ti.getPage());
			if (pv != null)
				submitRender(ti, pv, true);
		}
	}

	@Override
	public void documentOpened() {}
	
	@Override
	public void documentSaved(String uri) {}

	/**
	 * Reset cache and re-render all pages.
	 */
	public void refreshAll() {
		// This works the same as renderAll, except that the pool is replaced first.
		synchronized (picturePool) {
			picturePool = new RecentCache(SIZE);
		}

		Object[] list = getRequests();

		for (int y = 0; y < list.length; y++)
		{
			Tile ti = (Tile) list[y];

			if (ti == null)
				continue;

			PDFPageView pv = controller.getDocumentView().getPageView(ti.getPage());
			if (pv != null)
				submitRender(ti, pv, true);
		}
	}

	/**
	 * Callers must skip null entries in the returned array.
	 */
	public Object[] getRequests() {
		return pendingRequests.snapshot();
	}

	/**
	 * Drops every rendered tile and picture: the pages are drawn anew when next shown.
	 */
	public void clearCache() {
		renderExecutor.getQueue().clear();
		synchronized (pendingRequests) {
			for (Object tile : pendingRequests.snapshot())
				if (tile != null)
					((Tile) tile).setBitmapIndex(-1);
			pendingRequests = new TileCache(CACHE_SIZE);
		}
		resetPicturePool();
	}

	/**
	 * Stops rendering while the document is written: queued tasks are dropped and the one
	 * running is waited for.
	 */
	public void beforeSave() {
		renderExecutor.getQueue().clear();
		while (renderExecutor.getActiveCount() > 0)
			Thread.yield();
	}

	/** Whether render tasks wait or run. */
	public boolean isBusy() {
		return renderExecutor.getActiveCount() > 0 || !renderExecutor.getQueue().isEmpty();
	}

	public DocumentController getController() {
		return controller;
	}

    /**
     * Static data of the bitmap tile cache.
     */
    static BitmapStore bitmapCache;
    
    /**
     * Static data of that bitmapCache is native and ready for use.
     */
    static private boolean nativeReady = false;
}
