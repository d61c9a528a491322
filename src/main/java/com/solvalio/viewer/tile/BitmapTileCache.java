/*
 * Keeps one fixed-size RGB_565 bitmap per slot and draws a slot onto a canvas at a tile's offset,
 * either scaled by a zoom or at 1:1. init must run first, because every other method indexes the
 * array it creates.
 */
package com.solvalio.viewer.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapTileCache implements BitmapStore {
	private Bitmap[] bitmaps;
	private Matrix tileMatrix = new Matrix();
	private Matrix baseMatrix = new Matrix();
	
	@Override
	public void cacheBitmap(Bitmap bm, int bitmapIndex) {
	}

	@Override
	public Bitmap getCachingBitmap(int bitmapIndex) {
		return bitmaps[bitmapIndex];
	}

	@Override
	public int init(int tileCount, int bitmapWidth, int bitmapHeight) {
		bitmaps = new Bitmap[tileCount];
		
		for (int i = 0; i < bitmaps.length; i++) {
			bitmaps[i] = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
		}
		
		return 1;
	}

	@Override
	public void render(Canvas canvas, int bitmapIndex, float zoom, int tileLeft,
			int tileTop, Paint p) {
		tileMatrix.set(baseMatrix);
		tileMatrix.preScale(zoom, zoom);
		// Pre-multiplying applies the offset before the zoom: with zoom 2 and tileLeft 100, the
		// bitmap's left edge lands at x 200.
		tileMatrix.preTranslate(tileLeft, tileTop);
		
		canvas.drawBitmap(bitmaps[bitmapIndex], tileMatrix, p);
		
	}

	@Override
	public void render(Canvas canvas, int bitmapIndex, int tileLeft,
			int tileTop, Paint p) {
		tileMatrix.set(baseMatrix);
		tileMatrix.preTranslate(tileLeft, tileTop);
		
		canvas.drawBitmap(bitmaps[bitmapIndex], tileMatrix, p);
		
	}

}
