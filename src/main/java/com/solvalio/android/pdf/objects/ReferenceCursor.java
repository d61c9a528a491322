package com.solvalio.android.pdf.objects;

/** Walks the reference slots of a composite object and of the composites nested in it. */
public interface ReferenceCursor {
	boolean hasNext();

	ObjectRef next();
}
