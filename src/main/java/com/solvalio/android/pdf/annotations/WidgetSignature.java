package com.solvalio.android.pdf.annotations;

import android.graphics.Picture;


/** A signature field widget. */
public interface WidgetSignature extends Widget {

	/** Whether the widget keeps an appearance of its own that the field's values do not rebuild. */
	boolean isCustomAppearance();

	/** The picture of the signature: the "sign here" tag while unsigned. */
	Picture getSignaturePicture();
}
