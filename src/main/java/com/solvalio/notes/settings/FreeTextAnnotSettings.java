package com.solvalio.notes.settings;

import android.graphics.Color;

/** What new text boxes get; a change made in the properties dialog becomes the default when IS_SAVEAS_DEFAULT. */
public class FreeTextAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static float BORDER_WIDTH = 1;
	public static int BORDER_COLOR = Color.BLACK;
	public static boolean HAS_FILL_COLOR = false;
	public static int FILL_COLOR = Color.WHITE;
	public static int ALPHA = 255;
	public static int TEXT_COLOR = Color.BLACK;
	public static int FONT_SIZE = 12;
	public static String FONT = "Helvetica";
}
