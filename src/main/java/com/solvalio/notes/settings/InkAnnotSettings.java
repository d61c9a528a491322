package com.solvalio.notes.settings;

import android.graphics.Color;

/** What new ink drawings get (freehand highlights have their own); a change made in the properties dialog becomes the default when IS_SAVEAS_DEFAULT. */
public class InkAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.BLUE;
	public static int ALPHA = 255;
	public static float BORDER_WIDTH = 2;
	public static int HIGHLIGHT_COLOR = Color.YELLOW;
	public static int HIGHLIGHT_ALPHA = 128;
	public static float HIGHLIGHT_WIDTH = 12;
}
