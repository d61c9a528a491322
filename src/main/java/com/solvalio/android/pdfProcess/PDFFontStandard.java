package com.solvalio.android.pdfProcess;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

/**
 * One of the standard PDF fonts (Helvetica, Courier, Times) in a style and size. Readers draw it
 * with their own copy; on the device its text is measured with getTextPaint, whose typeface has
 * the same advance widths.
 */
public class PDFFontStandard extends PDFFont {
	public enum PDFFontFamily {
		HELVETICA, COURIER, TIMESROMAN
	}

	private static final String[][] BASE_NAMES = {
			{ "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" },
			{ "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" },
			{ "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" } };

	private final PDFFontFamily family;
	private final Style style;
	private final float size;
	private final StandardFontTF font;
	private Paint textPaint;

	public PDFFontStandard(PDFFontFamily family, Style style, float size) {
		this.family = family;
		this.style = style;
		this.size = size;
		this.font = new StandardFontTF(getBaseFontName());
	}

	/** The standard 14 font name, e.g. "Times-BoldItalic". */
	public String getBaseFontName() {
		return BASE_NAMES[family.ordinal()][style.ordinal()];
	}

	public Style getStyle() {
		return style;
	}

	public float getSize() {
		return size;
	}

	public PDFFontStandard deriveFont(float newSize) {
		return new PDFFontStandard(family, style, newSize);
	}

	public Typeface getTypeFace() {
		return font.getTypeface();
	}

	/**
	 * A paint that measures (and draws) text as the PDF will show it: unhinted advances and no
	 * kerning, as PDF readers place the glyphs (Paint.measureText still rounds the total up).
	 */
	public synchronized Paint getTextPaint() {
		if (textPaint == null) {
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
			textPaint.setHinting(Paint.HINTING_OFF);
			textPaint.setFontFeatureSettings("'kern' 0, 'liga' 0");
			textPaint.setTypeface(getTypeFace());
			textPaint.setTextSize(size);
		}
		return textPaint;
	}

	public Paint.FontMetrics getFontMetrics() {
		return getTextPaint().getFontMetrics();
	}
}
