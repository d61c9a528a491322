/*
 * Keeps the strokes of an ink annotation in order and tracks whether any of them needs writing.
 * Adding a stroke marks the collection as modified. isModified also looks at each stroke, and
 * setModified passes its value down to every stroke.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.annotations.GestureList;
import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

/** The strokes of an ink annotation; it counts as modified when it or one of its strokes is. */
public class GestureCollection implements GestureList {
	private final Vector<Vertices> gestures = new Vector<Vertices>();
	private boolean modified;

	@Override
	public Vertices addGesture() {
		return addGesture(new VertexList());
	}

	@Override
	public Vertices addGesture(Vertices gesture) {
		gestures.add(gesture);
		modified = true;
		return gesture;
	}

	@Override
	public Vertices getGesture(int i) {
		return gestures.get(i);
	}

	@Override
	public int getGestureCount() {
		return gestures.size();
	}

	@Override
	public boolean isModified() {
		// The flag is true after any addGesture, even if no stroke has changed since.
		if (modified)
			return true;
		for (Vertices v : gestures)
			if (v.isModified())
				return true;
		return false;
	}

	@Override
	public void setModified(boolean modified) {
		this.modified = modified;
		// Clearing the flag here also clears it on every stroke, so isModified stays false until
		// something changes again.
		for (Vertices v : gestures)
			v.setModified(modified);
	}
}
