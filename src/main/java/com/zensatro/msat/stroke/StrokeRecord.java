/*
 * Holds either a stroke or a raw point list with colour, width, timestamp and weight, and reports
 * its bounding box.
 */
package com.zensatro.msat.stroke;

import android.graphics.RectF;

import com.zensatro.msat.common.VOPoint;
import com.zensatro.msat.common.VOStroke;

import java.util.ArrayList;

public final class StrokeRecord {
	public VOStroke stroke;
	public ArrayList<VOPoint> points;
	public long timestamp;
	public int color;
	public float width;
	public float weight = -666.f;

	private RectF cachedBounds;

	public RectF getBounds()
	{
		// A set stroke takes priority, and its padded box is rebuilt on each call.
		if(stroke != null)
			return stroke.getBounds();
		// Otherwise the unpadded box of points is computed on the first call and returned
		// unchanged afterwards. An empty list leaves the cache null, so null is returned.
		if(cachedBounds == null)
		{
			int ip;
			{
				final int NP = points.size();
				if(NP<=0) return cachedBounds;
				float minx = points.get(0).x, maxx = minx, miny = points.get(0).y, maxy = miny;
				for(ip=1;ip<NP;ip++)
				{
					float x = points.get(ip).x, y = points.get(ip).y;
					if(minx > x) minx = x;
					else if(maxx < x) maxx = x;
					if(miny > y) miny = y;
					else if(maxy < y) maxy = y;
				}
				cachedBounds = new RectF(minx,miny,maxx,maxy);
			}
		}
		return cachedBounds;
	}

};
