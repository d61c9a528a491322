/*
 * Renders glyphs through an Android typeface set at size 1000, so outlines and advances come out
 * in 1/1000 em, the units the other glyph programs use. The glyph number is the Unicode character,
 * or the character code when no Unicode is known.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/**
 * Glyphs drawn with an Android typeface, found by their Unicode character (the glyph number is
 * the character): the standard fonts when their copies are not in the assets.
 */
class TypefaceProgram extends GlyphProgram {
	/**
	 * Shared by outline and getAdvance, which synchronize on this object around its use.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);

	TypefaceProgram(Typeface typeface) {
		paint.setTypeface(typeface);
		paint.setTextSize(1000);
		paint.setHinting(Paint.HINTING_OFF);
	}

	@Override
	protected synchronized Path outline(int glyph) {
		Path p = new Path();
		paint.getTextPath(String.valueOf((char) glyph), 0, 1, 0, 0, p);
		Matrix flip = new Matrix();
		flip.setScale(1, -1);
		// Android text paths have y pointing down; the flip gives the y-up outline that the glyph
		// code expects.
		p.transform(flip);
		return p;
	}

	@Override
	synchronized float getAdvance(int glyph) {
		return paint.measureText(String.valueOf((char) glyph));
	}

	@Override
	int glyphFor(int code, String name, char unicode, boolean symbolic) {
		return unicode != 0 ? unicode : code;
	}

	@Override
	void draw(Canvas canvas, int glyph, Paint p) {
		// A copy of the caller's paint keeps its colour and style while the typeface and size are
		// set on it; the canvas is flipped back to y-down just for drawText.
		Paint text = new Paint(p);
		text.setTypeface(paint.getTypeface());
		text.setTextSize(1000);
		text.setHinting(Paint.HINTING_OFF);
		text.setFlags(text.getFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
		canvas.save();
		canvas.scale(1, -1);
		canvas.drawText(String.valueOf((char) glyph), 0, 0, text);
		canvas.restore();
	}
}
