package com.solvalio.android.pdf.annotations;

/** A rubber stamp annotation (Stamp). */
public interface RubberStamp extends Annotation {
	/** The stamp's name (/Name), e.g. Approved or Draft. */
	String getStampName();

	void setStampName(String name);

	int getRotation();

	void setRotation(int rotation);
}
