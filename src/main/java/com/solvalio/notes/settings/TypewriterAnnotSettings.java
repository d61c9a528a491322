package com.solvalio.notes.settings;

import android.graphics.Color;

/** What new typewriter texts get; a change made in the properties dialog becomes the default when IS_SAVEAS_DEFAULT. */
public class TypewriterAnnotSettings {
	public static boolean IS_SAVEAS_DEFAULT = true;
	public static String FONT = "Courier";
	public static float FONT_SIZE = 12;
	public static int TEXT_COLOR = Color.BLACK;
}
