package com.solvalio.android.pdfViewer.fonts;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdfViewer.graphics.GraphicsState;

/**
 * A font of a document, at a size, as text is drawn with it (PDF 1.7, 9.2-9.4): it splits
 * strings into character codes, gives their widths and draws their glyphs. Glyph space is
 * 1000 units an em, y upwards.
 */
public abstract class FontMetrics implements Cloneable {
	protected String baseFont;
	protected float size = 1;
	protected int ascent = 800, descent = -200;
	/** The font dictionary's ToUnicode CMap, if it has one. */
	CMap unicodeMap;

	protected FontMetrics(String baseFont) {
		this.baseFont = baseFont;
	}

	public float getSize() {
		return size;
	}

	public String getName() {
		return baseFont;
	}

	public String getBaseFontName() {
		return baseFont;
	}

	/** 0 for horizontal writing. */
	public int getWritingMode() {
		return 0;
	}

	/** Ascender and descender, in text space units at the font's size. */
	public double getAscent() {
		return ascent * size / 1000.0;
	}

	public double getDescent() {
		return descent * size / 1000.0;
	}

	/** The height of a line: ascent less descent, at the font's size. */
	public double getLeading() {
		return getAscent() - getDescent();
	}

	/** The baseline's height above the bottom of a line: the descent as a positive number. */
	public double getBaselineOffset() {
		return -getDescent();
	}

	/** This font at another size. */
	public FontMetrics withSize(float newSize) {
		try {
			FontMetrics f = (FontMetrics) clone();
			f.size = newSize;
			return f;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The character codes of a string (its bytes as chars): one byte a code unless the font says otherwise. */
	protected int[] toCodes(char[] text) {
		int[] codes = new int[text.length];
		for (int i = 0; i < text.length; i++)
			codes[i] = text[i] & 0xff;
		return codes;
	}

	/** The width of a code's glyph, in 1/1000 em. */
	protected abstract float getWidth(int code);

	/** The characters a code stands for (ToUnicode, else its glyph name), or null if unknown. */
	public String getUnicode(int code) {
		String s = unicodeMap != null ? unicodeMap.toUnicode(code) : null;
		return s != null ? s : codeText(code);
	}

	/** The character of a code by the font's encoding, or null. */
	protected String codeText(int code) {
		return null;
	}

	/** The character codes of a string. */
	public int[] getCodes(char[] text) {
		return toCodes(text);
	}

	/**
	 * How far a code's glyph moves the pen, in text space before horizontal scaling: its width
	 * at the font's size plus character spacing, and word spacing after a space (9.4.4).
	 */
	public float getAdvance(int code, GraphicsState gs) {
		return getWidth(code) * size / 1000 + (float) gs.charSpacing + (isWordSpace(code) ? (float) gs.wordSpacing : 0);
	}

	/** Whether word spacing applies after the code: the single-byte code 32. */
	protected boolean isWordSpace(int code) {
		return code == 32;
	}

	/** Draws the glyph of a code at the origin, in glyph space. */
	protected abstract void drawGlyph(Canvas canvas, int code, Paint paint);

	/** The outline of a code's glyph in glyph space, or null if the font has none. */
	protected Path getGlyphPath(int code) {
		return null;
	}

	/** The width of a string in text space units (with character and word spacing 0). */
	public float measureText(char[] text) {
		float w = 0;
		for (int code : toCodes(text))
			w += getWidth(code) * size / 1000;
		return w;
	}

	/**
	 * Draws a string at the origin of the canvas (text space, the text matrix and horizontal
	 * scaling already applied) as the render mode says, and returns its advance (PDF 1.7, 9.4.4:
	 * widths, character and word spacing, scaled horizontally). glyphMatrix (text space to user
	 * space) is given when the text is stroked or clips: glyph outlines then go into the state's
	 * pending clip.
	 */
	public float drawString(char[] text, Canvas canvas, GraphicsState gs, Matrix glyphMatrix) {
		int mode = gs.renderMode;
		boolean fill = mode == 0 || mode == 2 || mode == 4 || mode == 6;
		boolean stroke = mode == 1 || mode == 2 || mode == 5 || mode == 6;
		float em = size / 1000f;
		Paint fillPaint = new Paint(gs.getFillPaint());
		fillPaint.setStyle(Paint.Style.FILL);
		Paint strokePaint = new Paint(gs.getStrokePaint());
		float userScale = em;
		if (glyphMatrix != null) {
			float[] v = new float[9];
			glyphMatrix.getValues(v);
			userScale *= (float) Math.sqrt(Math.abs(v[0] * v[4] - v[1] * v[3]));
		}
		if (userScale != 0)
			strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() / userScale);
		float x = 0;
		for (int code : toCodes(text)) {
			if (fill || stroke) {
				int save = canvas.save();
				canvas.translate(x, 0);
				canvas.scale(em, em);
				if (fill)
					drawGlyph(canvas, code, fillPaint);
				if (stroke)
					drawGlyph(canvas, code, strokePaint);
				canvas.restoreToCount(save);
			}
			if (mode >= 4 && glyphMatrix != null) {
				Path glyph = getGlyphPath(code);
				if (glyph != null) {
					Path p = new Path(glyph);
					Matrix m = new Matrix(glyphMatrix);
					m.preTranslate(x, 0);
					m.preScale(em, em);
					p.transform(m);
					gs.addPendingClip(p);
				}
			}
			x += getAdvance(code, gs);
		}
		return x * (float) gs.horizontalScale;
	}
}
