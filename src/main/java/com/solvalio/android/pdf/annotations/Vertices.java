package com.solvalio.android.pdf.annotations;

import android.graphics.PointF;

/** The points of a polyline, polygon or ink stroke, in page space (y down). */
public interface Vertices {
	void addVertex(float x, float y);

	PointF getVertex(int i);

	int getVertexCount();

	/** Whether the points changed since they were last written to the dictionary. */
	boolean isModified();

	void setModified(boolean modified);
}
