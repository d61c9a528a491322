package com.solvalio.android.pdf.annotations;

import android.graphics.Typeface;


/** A free text annotation (FreeText). */
public interface FreeText extends Annotation {
	/** Horizontal alignment (/Q): 0 left, 1 centre, 2 right. */
	int getAlignHorizontal();

	void setAlignHorizontal(int align);

	/** Vertical alignment: 1 centred, 3 top, 4 bottom. */
	int getAlignVertical();

	void setAlignVertical(int align);

	int getBorderColor();

	void setBorderColor(int color);

	int getTextColor();

	void setTextColor(int color);

	Typeface getFont();

	String getFontName();

	/** Sets a standard font by name: Helvetica, Courier or Times New Roman. */
	void setFont(String fontName);

	float getFontSize();

	void setFontSize(float size);

	int getRotation();

	void setRotation(int rotation);

	boolean hasFillColor();

	void setHasFillColor(boolean fill);

	void setIntent(String intent);
}
