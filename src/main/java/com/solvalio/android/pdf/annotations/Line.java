package com.solvalio.android.pdf.annotations;

/** A line annotation (Line). */
public interface Line extends Annotation {
	float getX1();

	float getY1();

	float getX2();

	float getY2();

	void setX1(float x);

	void setY1(float y);

	void setX2(float x);

	void setY2(float y);

	/** The line endings, as indexes into the names of /LE. */
	int getLineStartStyle();

	int getLineEndStyle();

	void setLineStartStyle(String name);

	void setLineEndStyle(String name);

	boolean hasFillColor();

	void setHasFillColor(boolean fill);

	boolean isIntentArrow();

	boolean isIntentDimension();

	/** Sets the rectangle around the line, its endings and its leader lines. */
	void revalidateRectangle();
}
