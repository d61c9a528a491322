/*
 * Converts a length string such as "10mm", "2cm", "72pt" or "2" into millimetres by reading the
 * leading run of digits and dots, then scaling it by the unit that follows.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.support.GeometryUtils;

public class LengthParser extends XfaData {

	public static String PT_UNIT = "pt";
	public static String MM_UNIT = "mm"; 
	public static String CM_UNIT = "cm"; 
	public static String IN_UNIT = "in";

	/**
	 * Parse a length into millimetres; inches are the default unit.
	 */
	public static double parseToMillimetres(String length) {
		if (length != null) {
			// find number
			int pos = 0;
			// Only digits and '.' count as the number, so a leading sign or space leaves pos at 0
			// and the result is 0.
			while (pos < length.length() && (Character.isDigit(length.charAt(pos)) || length.charAt(pos) == '.'))
				pos++;

			if (pos > 0) {
				double value = GeometryUtils.toDouble(length.substring(0, pos));

				// identify unit
				if (pos < length.length()) {
					if (length.substring(pos).toLowerCase().startsWith(MM_UNIT)) {
						return value;
					} else if (length.toLowerCase().indexOf(CM_UNIT) > 0) {
						return value * 10;
					} else if (length.toLowerCase().indexOf(PT_UNIT) > 0) {
						return value * 25.4 / 72.0;
					}
				}
				// A bare number, or one with an unrecognised suffix, is taken as inches; "2" gives
				// 50.8.
				return value * 25.4;
			}
		}
		return 0;
	}
}
