/*
 * Builds slash-separated date strings in the field order of a DateTimeField format type. It also
 * infers that type from a field's keystroke script by reading the argument of its AFDate_Keystroke
 * or AFTime_Keystroke call.
 */
package com.solvalio.notes.javascript.dialogs;

import com.solvalio.notes.javascript.DateTimeField;

/**
 * This class handles formatting of Date/Time strings.
 */
public class DateFormatter {

	/**
	 * Format date according to format type
	 */
	public static String formatDate(DateTimeField.JSFormatType formatType, int year, int month, int day) {
		// No zero padding is added, so DATE_DM with day 7 and month 3 gives "7/3". Any type not
		// listed uses month/day/year.
		StringBuilder sb;
		switch (formatType) {
		case DATE_MDY:
			sb = new StringBuilder();
			sb.append(month);
			sb.append("/");
			sb.append(day);
			sb.append("/");
			sb.append(year);
			break;
		case DATE_DMY:
			sb = new StringBuilder();
			sb.append(day);
			sb.append("/");
			sb.append(month);
			sb.append("/");
			sb.append(year);
			break;
		case DATE_YMD:
			sb = new StringBuilder();
			sb.append(year);
			sb.append("/");
			sb.append(month);
			sb.append("/");
			sb.append(day);
			break;
		case DATE_MY:
			sb = new StringBuilder();
			sb.append(month);
			sb.append("/");
			sb.append(year);
			break;
		case DATE_DM:
			sb = new StringBuilder();
			sb.append(day);
			sb.append("/");
			sb.append(month);
			break;
		case DATE_MD:
			sb = new StringBuilder();
			sb.append(month);
			sb.append("/");
			sb.append(day);
			break;
		default:
			sb = new StringBuilder();
			sb.append(month);
			sb.append("/");
			sb.append(day);
			sb.append("/");
			sb.append(year);
			break;
		}
		
		return sb.toString();
	}

	/**
	 * Extracts argument inside function call (between first '(' and ')')
	 */
	private static String extractArgument(String ecmaScript) {
		// Takes the text between the first '(' and the first ')'. If the script has a double quote
		// anywhere, one more character is cut from each end, so AFDate_Keystroke("mm/dd/yyyy")
		// yields mm/dd/yyyy.
		int s = ecmaScript.indexOf("(");
		int e = ecmaScript.indexOf(")");

		if (ecmaScript.indexOf("\"") > -1) {
			s++;
			e--;
		}
		s++;

		return ecmaScript.substring(s, e);
	}

	/**
	 * Detects the format of the date/time field represented by this JavaScript
	 */
	public static DateTimeField.JSFormatType detectFormatType(String ecmaScript) {
		if (ecmaScript.contains("AFDate_Keystroke")) {
			String arg = extractArgument(ecmaScript);

			// An hour letter makes the field DATETIME. Otherwise the type follows from which of d,
			// m and y appear and their order, e.g. "dd.mm.yyyy" gives DATE_DMY and "mm/yyyy" gives
			// DATE_MY.
			if (arg.contains("h") || extractArgument(ecmaScript).contains("H"))
				return DateTimeField.JSFormatType.DATETIME;
			else {

				if (!arg.contains("d"))
					return DateTimeField.JSFormatType.DATE_MY;
				else {
					if (!arg.contains("y")) {
						if (arg.indexOf("m") < arg.indexOf("d"))
							return DateTimeField.JSFormatType.DATE_MD;
						else
							return DateTimeField.JSFormatType.DATE_DM;
					} else if( arg.indexOf("y") < arg.indexOf("m") )
						return DateTimeField.JSFormatType.DATE_YMD;
					else if (arg.indexOf("d") < arg.indexOf("m"))
						return DateTimeField.JSFormatType.DATE_DMY;
					else
						return DateTimeField.JSFormatType.DATE_MDY;

				}
			}
		} else if (ecmaScript.contains("AFTime_Keystroke") && !extractArgument(ecmaScript).contains("ss"))
			return DateTimeField.JSFormatType.TIME;
		else if (ecmaScript.contains("AFNumber_Keystroke") || ecmaScript.contains("AFPercent_Keystroke")
				|| ecmaScript.contains("AFSpecial_Keystroke"))
			return DateTimeField.JSFormatType.NUMERIC;
		
		return DateTimeField.JSFormatType.NORMAL;
	}

}
