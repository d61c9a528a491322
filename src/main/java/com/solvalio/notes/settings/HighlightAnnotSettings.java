package com.solvalio.notes.settings;

import android.graphics.Color;

/** What new highlights get; a change made in the properties dialog becomes the default when IS_SAVEAS_DEFAULT. */
public class HighlightAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.YELLOW;
	public static int ALPHA = 128;
}
