package com.solvalio.notes.settings;

import android.graphics.Color;

/** What new lines and arrows get (and polygons, polylines); a change made in the properties dialog becomes the default when IS_SAVEAS_DEFAULT. */
public class LineAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static int COLOR = Color.RED;
	public static int ALPHA = 255;
	public static float BORDER_WIDTH = 2;
}
