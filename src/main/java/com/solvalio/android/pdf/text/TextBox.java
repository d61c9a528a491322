package com.solvalio.android.pdf.text;

import android.graphics.RectF;

/**
 * TextBox is a simple element holding a text and its bounds.
 */
public class TextBox {
    /**
     * The text contained by the object.
     */
	private String text;
	/**
	 * The enclosing box that bounds the text.
	 */
	private RectF bounds;

	public TextBox( String text, RectF bounds ) {
			
	}
}
