package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

/** A search hit with some of the text before and after it, as a list of hits shows them. */
public class TextPositionWithContext extends TextPosition {
	public final String m_BeforeText;
	public final String m_AfterText;

	public TextPositionWithContext(int pageIndex, String before, String text, String after, Shape selectionShape,
			PointF[] quadrilateral, float angle) {
		super(text, selectionShape, quadrilateral, angle, pageIndex);
		m_BeforeText = before;
		m_AfterText = after;
	}
}
