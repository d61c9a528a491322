package com.solvalio.viewer.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** A fixed set of tile bitmaps, by index: tiles are rendered into them and drawn from them. */
public interface BitmapStore {
	/** Makes count bitmaps of the given size; -1 when they could not be made. */
	int init(int count, int width, int height);

	/** The bitmap of the index, to render a tile into. */
	Bitmap getCachingBitmap(int index);

	/** Takes the rendered bitmap back into the store. */
	void cacheBitmap(Bitmap bitmap, int index);

	/** Draws the index's bitmap scaled by zoom, its tile at left, top (pixels before the zoom). */
	void render(Canvas canvas, int index, float zoom, int left, int top, Paint paint);

	void render(Canvas canvas, int index, int left, int top, Paint paint);
}
