/*
 * Converts between script color arrays and Android packed color ints. A script color is a tag
 * ("T", "G", "RGB" or "CMYK") followed by components in the range 0 to 1. getJavaColor turns an
 * array into an int, routing CMYK through CMYKtoRGB and then getColor. getJSColorArray goes the
 * other way, producing "T" or "RGB". The static arrays back the named-color getters, and equal
 * compares two script colors by their converted ints.
 */
package com.solvalio.notes.javascript;

import com.solvalio.notes.javascript.dialogs.ValueConverter;

import org.mozilla.javascript.ScriptableObject;

public class Color extends ScriptableObject {

	public static Object[] transparent = new Object[] { "T" };
	public static Object[] black = new Object[] { "G", 0f };
	public static Object[] white = new Object[] { "G", 1f };
	public static Object[] red = new Object[] { "RGB", 1f, 0f, 0f };
	public static Object[] green = new Object[] { "RGB", 0f, 1f, 0f };
	public static Object[] blue = new Object[] { "RGB", 0f, 0f, 1f };
	public static Object[] cyan = new Object[] { "CMYK", 1f, 0f, 0f, 0f };
	public static Object[] magenta = new Object[] { "CMYK", 0f, 1f, 0f, 0f };
	public static Object[] yellow = new Object[] { "CMYK", 0f, 0f, 1f, 0f };
	public static Object[] dkGray = new Object[] { "G", .25f };
	public static Object[] gray = new Object[] { "G", .5f };
	public static Object[] ltGray = new Object[] { "G", .75f };

	/**
	 * Converts the specified CMYK color to RGB.
	 * 
	 * @param cmyk
	 *            An array of the C, M, Y and K values.
	 */
	public static float[] CMYKtoRGB(float[] cmyk) {
		// Each channel is (1 - ink) * (1 - K). For example, cyan {1,0,0,0} gives {0,1,1}, and any
		// K of 1 gives black.
		return new float[] { (1 - cmyk[0]) * (1 - cmyk[3]), (1 - cmyk[1]) * (1 - cmyk[3]),
				(1 - cmyk[2]) * (1 - cmyk[3]) };
	}

	/**
	 * Calculates the C, M, Y, and K color values for the specified RGB values.
	 * 
	 * @param rgb
	 *            An array of the RGB values in the range of 0-1.
	 */
	public static float[] RGBtoCMYK(float[] rgb) {
		float[] cmyk = new float[4];

		// K is 1 minus the brightest channel. Black {0,0,0} gives K = 1 and returns early, because
		// 1 - K would be zero in the divisions below. Example: {1, 0.5, 0} gives K 0, C 0, M 0.5,
		// Y 1.
		cmyk[3] = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
		if (cmyk[3] == 1) {
			return cmyk;
		}
		cmyk[0] = (1 - rgb[0] - cmyk[3]) / (1 - cmyk[3]);
		cmyk[1] = (1 - rgb[1] - cmyk[3]) / (1 - cmyk[3]);
		cmyk[2] = (1 - rgb[2] - cmyk[3]) / (1 - cmyk[3]);

		return cmyk;
	}

	public static int getColor(float[] rgb) {
		// Components are scaled by 255 and truncated, so 0.5 becomes 127, not 128. The result is
		// fully opaque.
		return android.graphics.Color.rgb((int) (rgb[0] * 255f), (int) (rgb[1] * 255f), (int) (rgb[2] * 255f));
	}

	public static float[] getColorComponents(int color) {
		return new float[] { android.graphics.Color.red(color) / 255f, android.graphics.Color.green(color) / 255f,
				android.graphics.Color.blue(color) / 255f };
	}

	public static Object[] getJSColorArray(int color) {
		// Only the int equal to TRANSPARENT maps to "T"; for every other color the alpha is
		// dropped.
		if (color == android.graphics.Color.TRANSPARENT) {
			return new Object[] { "T" };
		} else {
			float[] colorComps = Color.getColorComponents(color);

			if (colorComps.length == 1) {
				return new Object[] { "G", colorComps[0] };
			} else {
				Object[] ret = new Object[4];

				// We only support rgb
				ret[0] = "RGB";
				for (int i = 0; i < 3; i++) {
					ret[i + 1] = colorComps[i];
				}

				return ret;
			}
		}
	}
	
	public static int getJavaColor(Object[] color) {
		// A null or empty array yields black, as does an unrecognized tag at the end.
		if (color == null || color.length < 1) {
			return android.graphics.Color.BLACK;
		}
		
		if (color[0].equals("T"))
			return android.graphics.Color.TRANSPARENT;
		else if (color[0].equals("G")) {
			float comp[] = new float[1];
			// The single gray level is copied into all three channels; 0.5 gives 127, 127, 127.
			comp[0] = Float.parseFloat(color[1].toString());
			return android.graphics.Color.rgb((int) (comp[0] * 255), (int) (comp[0] * 255), (int) (comp[0] * 255));
		} else if (color[0].equals("RGB")) {
			float comp[] = new float[3];
			comp[0] = Float.parseFloat(color[1].toString());
			comp[1] = Float.parseFloat(color[2].toString());
			comp[2] = Float.parseFloat(color[3].toString());
			return Color.getColor(comp);
		} else if (color[0].equals("CMYK")) {
			float comp[] = new float[4];
			for (int i = 0; i < 4; i++) {
				// CMYK needs four components after the tag, at indices 1 to 4.
				comp[i] = Float.parseFloat(color[i+1].toString());
			}
			return Color.getColor(CMYKtoRGB(comp));
		}
		
		return android.graphics.Color.BLACK;
	}
	
	@Override
	public String getClassName() {
		return "Color";
	}

	public Object jsGet_black() {
		return black;
	}

	public Object[] jsGet_blue() {
		return blue;
	}

	public Object jsGet_cyan() {
		return cyan;
	}

	public Object jsGet_dkGray() {
		return dkGray;
	}

	public Object jsGet_gray() {
		return gray;
	}

	public Object[] jsGet_green() {
		return green;
	}

	public Object jsGet_ltGray() {
		return ltGray;
	}

	public Object jsGet_magenta() {
		return magenta;
	}

	public Object[] jsGet_red() {
		return red;
	}

	public Object jsGet_transparent() {
		return transparent;
	}

	public Object jsGet_white() {
		return white;
	}

	public Object jsGet_yellow() {
		return yellow;
	}

	/**
	 * Colors are compared after conversion, so ["G", 1], ["RGB", 1, 1, 1] and ["CMYK", 0, 0, 0, 0]
	 * all count as equal white.
	 */
	public Boolean jsFunction_equal(Object object1, Object object2) {
		Object[] color1 = ValueConverter.toObjectArray(object1);
		Object[] color2 = ValueConverter.toObjectArray(object2);
		
		return getJavaColor(color1) == getJavaColor(color2);
	}
}
