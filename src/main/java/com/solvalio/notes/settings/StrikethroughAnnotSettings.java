package com.solvalio.notes.settings;

import android.graphics.Color;

/** What new strike-outs get; a change made in the properties dialog becomes the default when IS_SAVEAS_DEFAULT. */
public class StrikethroughAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.RED;
	public static int ALPHA = 255;
}
