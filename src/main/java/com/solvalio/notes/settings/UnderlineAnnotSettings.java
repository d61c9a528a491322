package com.solvalio.notes.settings;

import android.graphics.Color;

/** What new underlines get; a change made in the properties dialog becomes the default when IS_SAVEAS_DEFAULT. */
public class UnderlineAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.GREEN;
	public static int ALPHA = 255;
}
