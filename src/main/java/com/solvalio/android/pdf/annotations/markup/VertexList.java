/*
 * Keeps points in a Vector with a modified flag. addVertex and the copying constructor set the
 * flag, and only setModified clears it, so callers can see changes since they last reset it.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

/** Points kept in a list; adding one marks the list modified. */
public class VertexList implements Vertices {
	private final Vector<PointF> points;
	private boolean modified;

	public VertexList() {
		points = new Vector<PointF>();
	}

	public VertexList(Vector points) {
		this.points = new Vector<PointF>(points);
		modified = true;
	}

	@Override
	public void addVertex(float x, float y) {
		points.add(new PointF(x, y));
		modified = true;
	}

	@Override
	public PointF getVertex(int i) {
		// Throws for an index outside 0 to getVertexCount()-1.
		return points.get(i);
	}

	@Override
	public int getVertexCount() {
		return points.size();
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
