package com.solvalio.notes.settings;

import android.graphics.Color;

/** What new circles get; a change made in the properties dialog becomes the default when IS_SAVEAS_DEFAULT. */
public class CircleAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static float BORDER_WIDTH = 2;
	public static int BORDER_COLOR = Color.BLUE;
	public static boolean HAS_FILL_COLOR = false;
	public static int FILL_COLOR = Color.WHITE;
	public static int ALPHA = 255;
}
