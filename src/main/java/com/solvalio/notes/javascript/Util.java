/*
 * Implements a Rhino host object named "Util" whose static jsFunction_ methods give scripts
 * printd, printf and printx. printf walks its format string, cuts out each % specifier and hands
 * it to applyFormat, which parses separator, flags, width and precision and then dispatches to
 * formatInteger, formatFloat or padWithSpaces. Numeric output is built by createDecimalFormat and
 * then padded. printd formats a Date with SimpleDateFormat after convertPattern rewrites the
 * script's pattern letters. printx hands its work to MaskFormatter.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.notes.javascript.dialogs.MaskFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Util extends ScriptableObject{

	public void jsConstructor(){}
	public String getClassName()
	{
			return "Util";
	}
	
	/**
	 * Returns the smallest entry that is not negative, or -1 if every entry is negative; for
	 * example, [5,-1,3,-1] gives 5 from the first loop and then 3 from the second.
	 */
	private static int minNonNegative(int[] array) {
		int ret = -1, offset = 0;

		for (int i = offset; i < array.length; ++i)
			if (array[i] > -1) {
				ret = array[i];
				offset = i;
				break;
			}

		for (int i = offset; i < array.length; ++i)
			if (array[i] > -1)
				ret = Math.min(ret, array[i]);
		return ret;
	}
	
	/**
	 * Tries Java's own syntax first, then the French locale so that a comma can be the decimal
	 * mark, e.g. "3,5" gives 3.5.
	 */
	private static Double parseNumber(String number) throws ParseException {
		try {
			return Double.parseDouble(number);
		} catch (NumberFormatException e) {
			try {
				return NumberFormat.getInstance(Locale.FRANCE).parse(number).doubleValue();
			} catch (ParseException e1) {
				throw e1;
			}
		}
	}

	/**
	 * Left-pads with spaces up to width; a width of -1 or any width not above the length leaves
	 * the value unchanged, e.g. width 5 and "ab" give "   ab".
	 */
	private static String padWithSpaces(int width, String stringValue) {
		String paddedString = "";
		if (width > stringValue.length())
			for (int i = 0; i < width - stringValue.length(); i++)
				paddedString += " ";
		
		return paddedString += stringValue;
	}

	/**
	 * An unparseable value comes back as it was. The absolute value is formatted and the sign is
	 * chosen on its own, so padded can place it before or after the padding.
	 */
	private static String formatFloat(int formatSeparator, String flags, int width, int precision, String value) {
		Double number;

		try {
			number = parseNumber(value);
		} catch (ParseException e) {

			return value;
		}

		DecimalFormat df = createDecimalFormat(formatSeparator);

		df.setMinimumFractionDigits(precision);
		df.setMaximumFractionDigits(precision);

		String formattedNumber = df.format(Math.abs(number));

		String sign = "";
		if (flags.indexOf('+') > -1 && number >= 0)
			sign = "+";
		
		else if (flags.indexOf('+') > -1 && number < 0 || number < 0)
			sign = "-";
		
		else if (flags.indexOf(' ') > -1)
			sign = " ";

		return padded(sign, flags, width, formattedNumber);
	}

	/**
	 * The cast truncates toward zero, e.g. "-7.9" becomes -7, which is formatted as "7" with sign
	 * "-".
	 */
	private static String formatInteger(int formatSeparator, String flags, int width, String value) {
		DecimalFormat df = createDecimalFormat(formatSeparator);

		int intValue = (int) Double.parseDouble(value);
		String formattedNumber = df.format(Math.abs(intValue));

		String sign = "";
		if (flags.indexOf('+') > -1 && intValue > -1)
			sign = "+";
		else if (flags.indexOf('+') > -1 && intValue < 0 || intValue < 0)
			sign = "-";
		else if (flags.indexOf(' ') > -1)
			sign = " ";

		return padded(sign, flags, width, formattedNumber);
	}

	/**
	 * With the '0' flag the zeros go after the sign, so sign "-", width 5 and "42" give "-0042".
	 * With no '0' flag the spaces go before the sign, giving "  -42".
	 */
	private static String padded(String sign, String flags, int width, String formattedNumber) {
		String result = "";
		char pad = flags.indexOf('0') > -1 ? '0' : ' ';
		if (width > sign.length() + formattedNumber.length()) {
			// the sign takes its place inside the width
			for (int i = 0; i < width - sign.length() - formattedNumber.length(); i++)
				result += pad;
		}
		if (pad == '0')
			result = sign + result;
		else
			result += sign;
		return result += formattedNumber;
	}

	/**
	 * Parses a single specifier such as "%+08.2f": no comma, so the flags start at index 1; '+'
	 * and '0' are flags; '8' ends the scan, so width is 8 and precision is 2. A value of -3.14159
	 * then gives "-0003.14". The optional ",N" after '%' picks the separator style, which is why
	 * the flags then start at index 3.
	 */
	private static String applyFormat(String input, String value) {
		int separator = input.indexOf(",") > 0 ? Integer.parseInt(input.charAt(input.indexOf(",") + 1) + "") : -1;
		int flagStart = separator > -1 ? 3 : 1;

		int flagEnd = flagStart;
		for (flagEnd = flagStart; flagEnd < input.length() - 2; flagEnd++)
			if (input.charAt(flagEnd) == '+' || input.charAt(flagEnd) == ' ' || input.charAt(flagEnd) == '0'
					|| input.charAt(flagEnd) == '#')
				continue;
			else
				break;

		String flags = input.substring(flagStart, flagEnd);

		String w = input.substring(flagEnd, input.indexOf(".") > 0 ? input.indexOf(".") : input.length() - 1);
		int width = !GeometryUtils.isBlank(w) ? Integer.parseInt(w) : -1;

		int precision = -1;
		if (input.indexOf(".") > 0)
			precision = Integer.parseInt(input.substring(input.indexOf(".") + 1, input.length() - 1));

		switch(input.charAt(input.length() - 1)) {
			case 'd':{
				return formatInteger(separator,flags,width,value);
			}case 'f':{
				return formatFloat(separator,flags,width,precision,value);
			}
			case 's':{
				return padWithSpaces(width,value);
			}
			// Any other type letter, 'x' included, returns the specifier and the value joined by a
			// colon.
			default:
				return (input + ":" + value);
		}
	}
	
	/**
	 * Styles 0 to 3 give "1,234.5", "1234.5", "1.234,5" and "1234,5". Any other value, such as -1
	 * when there is no comma, keeps the default locale's symbols.
	 */
	private static DecimalFormat createDecimalFormat(int separator) {
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		
		switch (separator) {
			case 0:
				symbols.setGroupingSeparator(',');
				symbols.setDecimalSeparator('.');
			break;

			case 1:
				df.setGroupingUsed(false);
				symbols.setDecimalSeparator('.');
			break;

			case 2:
				symbols.setGroupingSeparator('.');
				symbols.setDecimalSeparator(',');
			break;

			case 3:
				df.setGroupingUsed(false);
				symbols.setDecimalSeparator(',');
			break;
		}

		// getDecimalFormatSymbols returns a copy, so the changed symbols only take effect once
		// they are set back.
		df.setDecimalFormatSymbols(symbols);
		return df;
	}
	
	/**
	 * Maps script date letters to SimpleDateFormat letters: a backslash quotes the next character,
	 * "ddd" and "dddd" become the day-name fields "EEE" and "EEEE", 't' becomes the am/pm marker
	 * 'a', and 'm' and 'M' trade places, so "mm/dd HH:MM" becomes "MM/dd HH:mm".
	 */
	private static String convertPattern(String input) {
		StringBuffer newPattern = new StringBuffer("");

		for (int i = 0; i < input.length(); i++)
			switch (input.charAt(i)) {
			case '\\':
				newPattern.append('\'');
				newPattern.append(input.charAt(++i));
				newPattern.append('\'');
				break;

			case 'd':
				if (input.length() > i + 2 && input.charAt(i + 1) == 'd' && input.charAt(i + 2) == 'd') {
					newPattern.append("EEE");
					if (input.length() > i + 3 && input.charAt(i + 3) == 'd') {
						newPattern.append('E');
						i++;
					}
					i += 2;
				} else
					newPattern.append(input.charAt(i));
				break;

			case 't':
				newPattern.append('a');
				break;

			case 'M':
				newPattern.append('m');
				break;

			case 'm':
				newPattern.append('M');
				break;

			default:
				newPattern.append(input.charAt(i));
			}
		return newPattern.toString();
	}
	/**
	 * Arguments are the format, the date and an optional picture-clause flag; any missing argument
	 * keeps its default.
	 */
	public static String jsFunction_printd(Context ctx, Scriptable thisObj, Object[] args, Function funObj){
		String format = "",  pictureClause= "";
		Object dateValue = null;
		if (args.length > 0)
		format = args[0].toString();
		if (args.length > 1)
		dateValue = args[1];
		if (args.length > 2)
		pictureClause = args[2].toString(); 
		// Boolean.valueOf ignores case, so only the text "true" selects the picture-clause branch.
		Boolean	isPictureClause = Boolean.valueOf(pictureClause);
		Date date = (Date) Context.jsToJava(dateValue, Date.class);
		
		// Formats "0" and "1" build a "D:" timestamp and put apostrophes into the zone offset, so
		// "+0100" becomes "+01'00'".
		if (format.equals("0") || format.equals("1")) {
			StringBuffer sb = new StringBuffer("D:");
			sb.append((new SimpleDateFormat("yyyyMMddHHmmssZ")).format(date));
			sb.insert(sb.length() - 2, "'");
			sb.insert(sb.length(), "'");

			return sb.toString();
		}else if (format.equals("2"))
			return (new SimpleDateFormat()).format(date);
		if (isPictureClause != null && isPictureClause)
			return "PictureClauseFormat not supported";

		else
			return (new SimpleDateFormat(convertPattern(format))).format(date);
	}
	
	/**
	 * Each argument after the first fills the next % specifier in turn. The loop stops when either
	 * the arguments or the specifiers run out, and the text after the last specifier used is then
	 * appended, e.g. ("%d items", 3) gives "3 items".
	 */
	public static String jsFunction_printf(Context ctx, Scriptable thisObj, Object[] args, Function funObj){
		String input = "";
		int endIndices[] = new int[4],pos=0;
		if (args.length > 0)
		input = args[0].toString();
		StringBuffer result = new StringBuffer();
		for (int i = 1; i < args.length; i++) {

			int start = input.indexOf("%", pos);
			if (start < 0)
				break;
			// A specifier ends at the nearest of d, f, s or x after the '%'; minNonNegative
			// ignores any of these letters that is not found.
			endIndices[0] = input.indexOf("d", start);
			endIndices[1] = input.indexOf("f", start);
			endIndices[2] = input.indexOf("s", start);
			endIndices[3] = input.indexOf("x", start);

			int end = Util.minNonNegative(endIndices);

			result.append(input.substring(pos, start));

			pos = end + 1;
			result.append(applyFormat(input.substring(start, pos), args[i].toString()));

		}
		result.append(input.substring(pos, input.length()));

		return result.toString();
	}
	
	public static String jsFunction_printx(String format, String content){
		return (new MaskFormatter(format)).formatInput(content);
	}
}
