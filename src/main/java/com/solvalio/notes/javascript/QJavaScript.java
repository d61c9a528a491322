/*
 * Static helpers for form-field scripts running in a Rhino scope, covering keystroke, format,
 * validate and calculate handlers. Each handler reads the "event" object from the scope, checks or
 * rewrites its value, and rejects input by setting its rc to false. Keystroke handlers first merge
 * the pending change into the current text with AFMergeChange, then test the result with
 * AFExactMatch: entry patterns while typing, commit patterns when the value is committed. Date and
 * time text goes through AFParseDateEx and AFParseTime, which split off the time with
 * AFExtractTime, collect digit runs with AFExtractNums and place them by the m/d/y order of the
 * format. Shared state is limited to static message strings and Pattern arrays built at class
 * initialization; alerts go through the scope's "app" object and fields are reached through its
 * "doc" object.
 */
package com.solvalio.notes.javascript;

import android.util.Log;

import com.solvalio.notes.javascript.dialogs.ValueConverter;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.regexp.NativeRegExp;

public class QJavaScript {
	/**
	 * Entries of the form Name[number], read by AFGetMonthIndex and AFGetMonthString. Full names
	 * come before abbreviations, so a lookup by number returns the first entry with it: 9 gives
	 * September rather than Sept or Sep.
	 */
	public static String IDS_MONTH_INFO = "January[1]February[2]March[3]April[4]May[5]June[6]July[7]August[8]September[9]October[10]November[11]December[12]Sept[9]Jan[1]Feb[2]Mar[3]Apr[4]Jun[6]Jul[7]Aug[8]Sep[9]Oct[10]Nov[11]Dec[12]"; //$NON-NLS-1$
	public static String IDS_AM = "am"; //$NON-NLS-1$
	public static String IDS_PM = "pm"; //$NON-NLS-1$
	public static String IDS_INVALID_VALUE = "The value entered does not match the format of the field."; //$NON-NLS-1$
	public static String IDS_INVALID_DATE = "Invalid date/time: please ensure that the date/time exists. Field "; //$NON-NLS-1$
	public static String IDS_INVALID_DATE2 = "should match format"; //$NON-NLS-1$
	/**
	 * Returned by AFGetMonthString when no entry in IDS_MONTH_INFO carries the requested number.
	 */
	public static String IDS_INVALID_MONTH = "** Invalid **"; //$NON-NLS-1$
	/**
	 * The %s slots are filled with the numeric bounds through Util.jsFunction_printf in
	 * AFRange_Validate.
	 */
	public static String IDS_GT_AND_LT = "Invalid value: must be greater than or equal to %s and less than or equal to %s."; //$NON-NLS-1$
	public static String IDS_GREATER_THAN = "Invalid value: must be greater than or equal to %s."; //$NON-NLS-1$
	public static String IDS_LESS_THAN = "Invalid value: must be less than or equal to %s."; //$NON-NLS-1$
	
	/**
	 * Compiled from IDS_PM and IDS_AM during class initialization, so assigning new text to those
	 * public strings later does not change these patterns.
	 */
	public static Pattern AFPMRegExp = Pattern.compile(IDS_PM, Pattern.CASE_INSENSITIVE);
	public static Pattern AFAMRegExp = Pattern.compile(IDS_AM, Pattern.CASE_INSENSITIVE);
	
	/**
	 * AFExtractTime tries the three-part pattern before the two-part one, so "10:20:30" is taken
	 * whole instead of as "10:20".
	 */
	public static Pattern AFTimeLongRegExp = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}"); //$NON-NLS-1$
	public static Pattern AFTimeShortRegExp = Pattern.compile("\\d{1,2}:\\d{1,2}"); //$NON-NLS-1$
	/**
	 * Matches each maximal run of ASCII digits; AFExtractNums collects them in order.
	 */
	public static Pattern AFDigitsRegExp = Pattern.compile("\\d+"); //$NON-NLS-1$
	
	/**
	 * AFMatchMonth tries these in array order and takes the first that is found anywhere in the
	 * text. The final empty pattern matches any string and yields "", which AFGetMonthIndex maps
	 * to 0, so text without a month name ends with 0.
	 */
	public static Pattern[] AFMonthsRegExp = createMonthPatterns();
	
	private static Pattern[] createMonthPatterns() {
		return new Pattern[] {
				Pattern.compile("January", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("February", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("March", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("April", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("May", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("June", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("July", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("August", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("September", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("October", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("November", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("December", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Sept", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Jan", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Feb", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Mar", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Apr", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Jun", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Jul", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Aug", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Sep", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Oct", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Nov", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("Dec", Pattern.CASE_INSENSITIVE), //$NON-NLS-1$
				Pattern.compile("(?:)", Pattern.CASE_INSENSITIVE) }; //$NON-NLS-1$
	}
	
	
	/**
	 * Turns month text such as "dec" into its number (12) by looking it up in IDS_MONTH_INFO;
	 * returns 0 for null, empty or unknown text.
	 */
	public static Integer AFGetMonthIndex(String sMatch) {
		Integer nIndex;
		Pattern ptrnID = null;
		Matcher match = null;
		String sFound = "", 
				sSubString = ""; //$NON-NLS-1$ //$NON-NLS-2$

		// sMatch is placed into the regex as it stands and compared case-insensitively; the
		// bracketed number must follow it directly, so "Sep" matches "Sep[9]" but not
		// "September[9]".
		ptrnID = Pattern.compile(sMatch + "\\[(\\d++)\\]", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		match = ptrnID.matcher(IDS_MONTH_INFO);

		if (sMatch != null) {
			// An empty sMatch would otherwise match the first bracketed number in the table, so it
			// is mapped to 0 here.
			if (!sMatch.equals("") && match.find()) { //$NON-NLS-1$
				sFound = match.group();
				// Takes the text between '[' and the closing ']': "Dec[12]" gives "12".
				sSubString = sFound.substring(sFound.indexOf('[') + 1, sFound.length() - 1);
				nIndex = new Integer(sSubString);
			} else
				nIndex = new Integer(0);
		} else
			nIndex = new Integer(0);

		return nIndex;
	}

	/**
	 * Reverse of AFGetMonthIndex: returns the name of the first IDS_MONTH_INFO entry tagged with
	 * nIndex, or IDS_INVALID_MONTH. nIndex must not be null.
	 */
	public static String AFGetMonthString(Integer nIndex) {
		String sString;
		Pattern ptrnID = null;
		Matcher match = null;
		String sFound = "", sSubString = ""; //$NON-NLS-1$ //$NON-NLS-2$
		int nIdx = nIndex.intValue();

		// The escaped "]" after the number keeps 1 from matching "[10]" or "[11]"; 0 and 13 match
		// nothing and produce the invalid text.
		ptrnID = Pattern.compile("(\\w+)\\[" + nIdx + "\\]"); //$NON-NLS-1$ //$NON-NLS-2$
		match = ptrnID.matcher(IDS_MONTH_INFO);

		if (match.find()) {
			sFound = match.group();
			sSubString = sFound.substring(0, sFound.indexOf('['));
			sString = sSubString;
		} else
			sString = IDS_INVALID_MONTH;

		return sString;
	}
	
	/**
	 * Normalises a field list into an array: a String is split, a script array is copied with
	 * toArray, and any other value is cast to String[].
	 */
	public static Object[] AFMakeArrayFromList(Object oList){
		Object[] arrString = null;
		if (oList instanceof String) {
			String[] strArray;
			String sList = oList.toString();
			String delims = ",[ ]?"; //$NON-NLS-1$
			// Splits on a comma optionally followed by one space: "a, b,c" gives ["a", "b", "c"],
			// while "a,  b" keeps a leading space on " b".
			strArray = Pattern.compile(delims).split(sList);
			arrString = strArray;
		} else if (oList instanceof NativeArray){
			NativeArray nativeArray = (NativeArray) oList;
			arrString = nativeArray.toArray();
		} else
			arrString = (String[]) oList;

		return arrString;
	}
	
	/**
	 * Builds the text the field would hold if the pending keystroke were accepted. On commit it
	 * returns the event value unchanged, which callers check for null.
	 */
	public static Object AFMergeChange(Object evt) {
		if (evt == null)
			return ""; //$NON-NLS-1$

		Event ev = (Event) evt;
		Object sbValue = ev.jsGet_value();
		String sub1 = ""; //$NON-NLS-1$
		String sub2 = ""; //$NON-NLS-1$
		// Keystroke case: the text outside the selection is kept and the selection is replaced by
		// the change. Value "12345", selStart 2, selEnd 4 and change "x" give "12" + "x" + "5" =
		// "12x5". A selEnd outside the text drops the tail.
		if (!ev.jsGet_willCommit()) { // keystroke event
			if ((sbValue != null)
					&& (ev.jsGet_selStart() != null && ev.jsGet_selStart() >= 0))
				sub1 = sbValue.toString().substring(0, ev.jsGet_selStart());
			if ((sbValue != null)
					&& (ev.jsGet_selEnd() != null && ev.jsGet_selEnd() >= 0 && ev.jsGet_selEnd() <= sbValue.toString().length()))
				sub2 = sbValue.toString().substring(ev.jsGet_selEnd(), sbValue.toString().length());
			return sub1 + ev.jsGet_change() + sub2;
		} else // commit event
			return sbValue;
	}
	
	/**
	 * Reads a number from loose text by taking digit runs, e.g. "12.5" or "1,5" both give 1.5.
	 * Returns null for undefined, null or digit-free input.
	 */
	public static Double AFMakeNumber(Object oVal) {
		String[] strArray;
		Double ret = null;
		
		if (oVal instanceof Undefined || oVal == null){
		}
		else {
			String value = ValueConverter.toDisplayString(oVal);
			// Works on ValueConverter's display text, while the sign checks below look at
			// oVal.toString().
			strArray = (String[]) AFExtractNums(value);
			
			if (strArray != null && strArray.length > 0) {
				StringBuffer sb = new StringBuffer();
				sb.append(strArray[0]);
				// The second digit run becomes the fraction only when there are exactly two runs;
				// with three or more runs only the first run is used.
				if (strArray.length == 2){
					sb.append("."); //$NON-NLS-1$
					sb.append(strArray[1]);
				}

				// "-.5" yields the single run "5" (its first character is '-', so AFExtractNums
				// adds no leading zero); "0." is prepended to give "0.5", and the next step makes
				// it "-0.5".
				if (oVal.toString().indexOf("-.") >= 0) //$NON-NLS-1$
					sb.insert(0, "0."); //$NON-NLS-1$

				// Any '-' anywhere in the original text makes the result negative.
				if (oVal.toString().indexOf("-") >= 0) //$NON-NLS-1$
					sb.insert(0, "-"); //$NON-NLS-1$
				ret = Double.valueOf(sb.toString());
			}
		}
		return ret;
	}

	/**
	 * Compiles each string of a Java String[] or a script array into a case-insensitive Pattern.
	 */
	public static Object[] AFBuildRegExps(Object obj) {
		String[] strRegex;
		Pattern[] ptnRegex;
		String str;
		
		if (obj != null && obj instanceof String[]) {
			strRegex = (String[]) obj;
		} else if (obj instanceof NativeArray) {
			NativeArray nativeArray = (NativeArray) obj;		
			strRegex = new String[nativeArray.size()];
			nativeArray.toArray(strRegex);
		} else {
			// Other input yields an empty String[] rather than an empty Pattern[].
			return new String[0];
		}
		
		ptnRegex = new Pattern[strRegex.length];
		for (int i = 0; i < strRegex.length; i++) {
			str = strRegex[i];	
			ptnRegex[i] = Pattern.compile(str, Pattern.CASE_INSENSITIVE);
		}

		return ptnRegex;
	}

	/**
	 * Calculate handler: args[0] names the operation (SUM, AVG, PRD, MIN, MAX) and args[1] lists
	 * the fields. The result is written to the event value.
	 */
	public static void AFSimple_Calculate(Context cx, Scriptable scope, Object[] args, Function funObj){
		try{
			Event ev = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
			
			String sFunction;
			Double dValue = null,
					dResult = null;
			Object oFields = null;
			int nCount = 0;
	
			sFunction = ""; //$NON-NLS-1$
			if (args.length > 0) {
				sFunction = args[0].toString();
			}
			if (args.length > 1) {
				oFields = args[1];
			}

			// The seed is 1 for PRD and 0 otherwise; MIN and MAX replace it with the first value
			// below.
			dResult = AFSimpleInit(sFunction);

			// With fewer than two args, oFields is null and the cast in AFMakeArrayFromList passes
			// null through, so reading its length throws; the catch below then logs the error.
			Object[] strFields = AFMakeArrayFromList(oFields);
			for (int i = 0; i < strFields.length; i++) {
				Doc doc = (Doc) ScriptableObject.getProperty(scope, "doc"); //$NON-NLS-1$
				Field fld = (Field)doc.jsFunction_getField(strFields[i].toString());
				// One name can stand for several fields; each element returned by getArray
				// contributes a value.
				Field[] fldArr = fld.jsFunction_getArray();
				for (int j = 0; j < fldArr.length; j++){
					dValue = AFMakeNumber(fldArr[j].jsGet_value());

					// Seeding MIN and MAX with the first value keeps the 0 seed out of the result:
					// for MIN over 5 and 7 the result is 5, not 0.
					if (i == 0 && j == 0 && ((sFunction.equals("MIN")) || sFunction.equals("MAX"))) //$NON-NLS-1$ //$NON-NLS-2$
						dResult = dValue;
					dResult = AFSimple(sFunction, dResult, dValue);
					// Every element is counted, including empty ones, which AFSimple treats as 0.
					nCount++;
				}
			}

			// AVG sums first and divides once at the end: values 2 and 3 give 5 / 2 = 2.5. When
			// nothing was counted the sum is left as it is.
			if (sFunction.equals("AVG") && nCount > 0) //$NON-NLS-1$
				dResult = new Double((dResult / nCount));
			ev.jsSet_value(dResult);
		}
		catch (Exception e) {
			// Any failure, including a missing field or a bad cast, is only logged; the event
			// value is left as it was.
			Log.e("error calculating field", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * One folding step of AFSimple_Calculate. A null on either side counts as 0, and an unknown
	 * operation name returns the accumulator unchanged.
	 */
	public static Double AFSimple(String sFunction, Double dAccumulate, Double dNext) {
		
		if (dAccumulate == null)
			dAccumulate = new Double(0);
		if (dNext == null)
			dNext = new Double(0);
		
		if (sFunction.equals("AVG") || sFunction.equals("SUM")) //$NON-NLS-1$ //$NON-NLS-2$
			return new Double((dAccumulate + dNext));
		else if (sFunction.equals("PRD")) //$NON-NLS-1$
			return new Double((dAccumulate * dNext));
		else if (sFunction.equals("MIN")) //$NON-NLS-1$
			return Double.valueOf(Math.min(dAccumulate, dNext));
		else if (sFunction.equals("MAX")) //$NON-NLS-1$
			return Double.valueOf(Math.max(dAccumulate, dNext));
		else
			return dAccumulate;
	}
	
	public static Double AFSimpleInit(String sFunction) {
		if (sFunction.equals("PRD")) //$NON-NLS-1$
			return new Double(1);
		else
			return new Double(0);
	}

	/**
	 * Format placeholders used by AFSpecial_KeystrokeEx: 9 takes a digit, A a letter, O a letter
	 * or digit, and X any character; every other format character is a literal that must match
	 * exactly.
	 */
	private static final char[] AF_PLACE_HOLDER_CHARS = new char[] { '9', 'X', 'A', 'O' };
	private static final char AF_PLACE_HOLDER_NUMBER = '9';
	private static final char AF_PLACE_HOLDER_LETTER = 'A';
	private static final char AF_PLACE_HOLDER_ALPHANUMERIC = 'O';
	private static final char AF_PLACE_HOLDER_ANY_CHARACTER = 'X';
	
	/**
	 * Keystroke handler for the fixed formats 0 to 3. Unknown types return without rejecting
	 * anything.
	 */
	public static void AFSpecial_Keystroke(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		
		// merge the current text of the field with the change to perform
		// validation against the format being entered.
		Object mergedChanged = AFMergeChange(evt);
		// A null merge only occurs on commit with a null field value; it is accepted without a
		// check.
		if (mergedChanged == null) {
			return;
		}

		int type = -1; 
		if (args.length > 0)
			type = Double.valueOf(args[0].toString()).intValue();

		Pattern[] pttnCommit, pttnEntry;
		switch (type) {
		case 0: // Zip Code
			pttnCommit = AFZipCommitRegExp;
			pttnEntry = AFZipEntryRegExp;
			break;
		case 1: // Zip Code + 4
			pttnCommit = AFZip4CommitRegExp;
			pttnEntry = AFZip4EntryRegExp;
			break;
		case 2: // Phone Number
			pttnCommit = AFPhoneCommitRegExp;
			pttnEntry = AFPhoneEntryRegExp;
			break;
		case 3: // SSN
			pttnCommit = AFSSNCommitRegExp;
			pttnEntry = AFSSNEntryRegExp;
			break;
		default:
			return;
		}

		// Merge the change so we can decide what to do
		String sChanged = mergedChanged.toString();
		// Partial entry patterns are used while typing and complete commit patterns on commit; a
		// keystroke is accepted only if one pattern matches the whole merged text.
		boolean result = AFExactMatch(evt.jsGet_willCommit() ? pttnCommit : pttnEntry, sChanged);

		// If validation test revealed that not all was good, reject the key	
		if (!result) {
			// Fail the current keystroke
			if (evt.jsGet_willCommit()) {
				// The alert is shown only on commit and names the target field; while typing, the
				// keystroke is simply dropped.
				Object[] oArgs = new Object[]{IDS_INVALID_VALUE + " [ " + ((Field) evt.jsGet_target()).jsGet_name() + " ]"}; //$NON-NLS-1$ //$NON-NLS-2$
				App app = getApp(scope);
				app.jsFunction_alert(cx, scope, oArgs, funObj);
			}
	
			evt.jsSet_rc(Boolean.FALSE);
		}
	}
	
	/**
	 * regex and replacement follow String.replaceAll rules, so "$" and "\" in replacement are
	 * special.
	 */
	public static String AFStringReplace(String string, String regex, String replacement) {
		return string.replaceAll(regex, replacement);
	}

	/**
	 * Returns the digit runs of param as a String[], or null when there are none: "3/14/07" gives
	 * ["3", "14", "07"].
	 */
	public static Object AFExtractNums(String param) {
		String inputString;

		Vector<String> v = new Vector<String>();
		Pattern ptrnID = null;
		Matcher match = null;

		// A leading '.' or ',' gets a "0" in front, so ".5" yields ["0", "5"] and AFMakeNumber
		// reads 0.5.
		if (param != null && param.length() > 0
			 && (param.charAt(0) == '.'
					|| param.charAt(0) == ',')
		)
		inputString = "0" + param; //$NON-NLS-1$
		else
			inputString = param;
		ptrnID = AFDigitsRegExp;
		match = ptrnID.matcher(inputString);

		while (match.find()) {
			v.add(match.group());
		}

		if (v.size() >= 1){

			String[] strRet = new String[v.size()];
			v.toArray(strRet);
			return strRet;
		}
		else
			return null;
	}
	
	/**
	 * ASCII-only checks; letters with accents or digits from other scripts do not count.
	 */
	private static boolean isDigit(char c) {
		return '0' <= c && c <= '9';
	}

	private static boolean isLetter(char c) {
		return 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z';
	}

	private static boolean isAlphanumeric(char c) {
		return isDigit(c) || isLetter(c);
	}

	/**
	 * True for the four placeholder characters 9, X, A and O.
	 */
	private static boolean isPlaceholderChar(char c) {
		for (char x : AF_PLACE_HOLDER_CHARS) {
			if (x == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether input character c fits format character fmt: placeholders test their
	 * character class, and any other fmt must equal c.
	 */
	private static boolean matchesFormatChar(char c, char fmt) {
		switch (fmt) {
		case AF_PLACE_HOLDER_NUMBER:
			return isDigit(c);
		case AF_PLACE_HOLDER_ALPHANUMERIC:
			return isAlphanumeric(c);
		case AF_PLACE_HOLDER_LETTER:
			return isLetter(c);
		case AF_PLACE_HOLDER_ANY_CHARACTER:
			return true;
		default:
			return (c == fmt);
		}
	}
	
	/**
	 * Keystroke handler for a free format string in args[0]. While typing it inserts skipped
	 * literal characters into the change; on commit it rejects unfinished entries and completes
	 * trailing literals.
	 */
	public static void AFSpecial_KeystrokeEx(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		String format = ""; //$NON-NLS-1$
		if (args.length > 0) {
			format = args[0].toString();
		}
		
		Object mergeChanged = AFMergeChange(evt);
		// The message quotes the format string.
		String errMsg = IDS_INVALID_VALUE + " = \"" + format + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		
		if (mergeChanged == null) {
			return;
		}
		
		// Without a format every value is accepted.
		if (format.length() == 0) {
			return;
		}
		
		// Now check whether the current change is allowed by the format
		if (evt.jsGet_willCommit()) {
			// A commit is incomplete if any placeholder remains at or after the typed length.
			int peIdx = indexOfPlaceholder(format, mergeChanged.toString().length());
			if (peIdx != -1) {
				// entry that's been completed must not be a partially
				// entered entry
				// because we can't complete those.
				if (!evt.jsGet_silenceErrors()) {
					Object[] oArgs = new Object[]{errMsg};
					App app = getApp(scope);
					app.jsFunction_alert(cx, scope, oArgs, funObj);
				}
				evt.jsSet_rc(Boolean.FALSE);
				return;
			} else {
				// Only literals remain after the typed text, so they are appended: format "(999)"
				// with value "(123" gets ")" and becomes "(123)".
				String formatSeq = format.substring(mergeChanged.toString().length(), format.length());
				evt.jsSet_value(evt.jsGet_value() + formatSeq);
				return;
			}
		}
		
		// Insert into the change the literal format characters that the typed text skips over
		int selStart = evt.jsGet_selStart();
		// changePos walks the merged text and formatPos walks the format in step; insertedCount
		// records how many literal characters have been added to the change so far, so that
		// positions in the merged text can be mapped into the growing change.
		int changePos = 0;
		int formatPos = 0;
		int insertedCount = 0;
		while (changePos < mergeChanged.toString().length()) {
			char fchar = mergeChanged.toString().charAt(changePos);
			char ffchar = format.length() > formatPos ? format.charAt(formatPos) : 0;
			// A character that fits its format position needs nothing; a mismatch is acceptable
			// only if a literal can be inserted before it.
			if (format.length() <= formatPos || !matchesFormatChar(fchar,
				ffchar)) {
				// eidx is the next placeholder, whose class the typed character must fit.
				int eidx = indexOfPlaceholder(format, formatPos);
				// changeEnd and insertPos are positions in the field text after the earlier
				// insertions; insertPos must lie between selStart and changeEnd, i.e. within the
				// text being typed.
				int changeEnd = evt.jsGet_selStart() + evt.jsGet_change().length() + insertedCount;
				// Besides the checks below, the format position must hold a literal: a character
				// that mismatches a placeholder is rejected outright.
				int insertPos = changePos + insertedCount;
				
				// The character must fit the next placeholder and lie within the change
				if ((formatPos >= format.length()) || isPlaceholderChar(format
					.charAt(formatPos)) || eidx == -1 || !matchesFormatChar(fchar,
					format.charAt(eidx)) || (insertPos < selStart) ||
					(insertPos > changeEnd)) {
					// silenceErrors suppresses only the alert; the keystroke is still rejected.
					if (!evt.jsGet_silenceErrors()) {
						Object[] oArgs = new Object[]{errMsg};
						App app = getApp(scope);
						app.jsFunction_alert(cx, scope, oArgs, funObj);
					}
					evt.jsSet_rc(Boolean.FALSE);
					return;
				}
				
				// Insert the literal before the current point in the change field
				String text = format.substring(formatPos, eidx);
				// Format "999-9999", value "123", caret at 3, change "4": at changePos 3, '4'
				// mismatches '-', eidx is 4, and insertPos 3 lies within 3..4, so "-" is spliced
				// in at offset 0 and the change becomes "-4".
				evt.jsSet_change(evt.jsGet_change().substring(0, insertPos - selStart) + text +
					evt.jsGet_change().substring(insertPos - selStart));
				insertedCount += text.length();
				// formatPos moves onto the placeholder; the increment below then moves past it, in
				// step with changePos.
				formatPos += eidx - formatPos;
			}
			changePos += 1;
			formatPos += 1;
		}
	}
	
	/**
	 * Format handler for the fixed types 0 to 3; it rewrites the event value through
	 * Util.jsFunction_printx with the matching placeholder format.
	 */
	public static void AFSpecial_Format(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		Object value = evt.jsGet_value();
		String format = ""; //$NON-NLS-1$

		if (value == null) {
			return;
		}
		
		int type = -1;
		if (args.length > 0){
			type = Double.valueOf(args[0].toString()).intValue();
		}
		switch (type) {
		case 0: // Zip Code
			format = "99999"; //$NON-NLS-1$
			break;
		
		case 1: // Zip Code + 4
			format = "99999-9999"; //$NON-NLS-1$
			break;
		
		case 2: // Phone Number
			// Applying a ten-placeholder format to the value first; when that result is at least
			// 10 characters long, the form with an area code is chosen, otherwise "999-9999".
			String number = Util.jsFunction_printx("9999999999", value.toString()); //$NON-NLS-1$
			format = "999-9999"; //$NON-NLS-1$
			if (number.length() >= 10) {
				format = "(999) 999-9999"; //$NON-NLS-1$
			}
			break;
		
		case 3: // SSN
			format = "999-99-9999"; //$NON-NLS-1$
			break;
		}
		// An unknown type leaves format empty, and that empty format is still passed to printx.
		evt.jsSet_value(Util.jsFunction_printx(format, value.toString()));
	}
	
	/**
	 * Returns the index of the first placeholder at or after startIndex, or -1. A startIndex at or
	 * beyond the end returns -1.
	 */
	private static int indexOfPlaceholder(String str, int startIndex) {
		for (int pos = startIndex; pos < str.length(); pos += 1) {
			if (isPlaceholderChar(str.charAt(pos))) {
				return pos;
			}
		}
		return -1;
	}
	
	/**
	 * Keystroke handler for percent fields; it runs AFNumber_Keystroke with the second argument as
	 * the separator style.
	 */
	public static void AFPercent_Keystroke(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Object nLeft, nRight;
		if (args.length > 0)
			nLeft = args[0];
		else
			nLeft = null;
		if (args.length > 1)
			nRight = args[1];
		else
			nRight = null;
		// Slot 1 is the separator style AFNumber_Keystroke reads; a value above 1 selects the
		// comma patterns.
		Object[] oArr = new Object[] { nLeft, nRight, new Integer(0),
				new Integer(0), "", Boolean.TRUE }; //$NON-NLS-1$
		
		AFNumber_Keystroke(cx, scope, oArr, funObj);

	}
	/**
	 * Format handler for percent fields: it multiplies the value by 100, formats it with printf
	 * using args[0] as the decimals and args[1] as the width, and appends "%".
	 */
	public static void AFPercent_Format(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		int nDec = -1, nLen = -1;
		String sPattern = "", sValue = ""; //$NON-NLS-1$ //$NON-NLS-2$

		// A null or empty value displays as empty text.
		if (evt.jsGet_value() == null || evt.jsGet_value().equals("")) { //$NON-NLS-1$

			sValue = ""; //$NON-NLS-1$
		} else {

			if (args.length > 0){
				nDec = Double.valueOf(args[0].toString()).intValue();
			}
			if (args.length > 1){
				nLen = Double.valueOf(args[1].toString()).intValue();
			}

			// The value must parse as a Java double; anything else throws NumberFormatException
			// out of the handler.
			double nValue = Double.valueOf(evt.jsGet_value().toString())
					.doubleValue();
			nValue *= 100;
			sValue = nValue + ""; //$NON-NLS-1$
			// For value 0.125, nDec 1 and nLen 0 the pattern is "%,0.1f" with the text "12.5".
			sPattern = "%," + nLen + "." + nDec + "f"; //$NON-NLS-1$ //$NON-NLS-2$

			if (sValue.equals("")) { //$NON-NLS-1$
				evt.jsSet_value(sValue);
				return; // Treat empty text as special case
			}
			Object[] objs = new Object[]{sPattern, sValue};
			sValue = new String(Util.jsFunction_printf(cx, scope, objs, funObj));
			sValue = sValue + "%"; //$NON-NLS-1$
		}
		evt.jsSet_value(sValue);
	}
	
	/**
	 * Number format handler. Reads the decimal count, separator style, negative style, currency
	 * text and whether the currency goes in front, then rebuilds the sign, parentheses and
	 * currency around the printf output.
	 */
	public static void AFNumber_Format(Context cx, Scriptable scope, Object[] args, Function funObj) {
		int nDec = -1, nSepStyle = -1, nNegStyle = -1;
		String strCurrency = null;
		boolean bCurrencyPrepend = false;

		if (args.length > 0) {
			nDec = Double.valueOf(args[0].toString()).intValue();
		}
		if (args.length > 1) {
			nSepStyle = Double.valueOf(args[1].toString()).intValue();
		}
		if (args.length > 2) {
			nNegStyle = Double.valueOf(args[2].toString()).intValue();
		}
		if (args.length > 4) {
			strCurrency = args[4].toString();
		}
		if (args.length > 5) {
			// Boolean.parseBoolean accepts only "true" in any letter case; anything else means the
			// currency is appended.
			bCurrencyPrepend = Boolean.parseBoolean(args[5].toString());
		}

		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		// Text without digits clears the field.
		Double dValue = AFMakeNumber(evt.jsGet_value());
		if (dValue == null) {
			evt.jsSet_value(""); //$NON-NLS-1$
			return;
		}

		int nSign = -1;
		// Zero counts as positive.
		if (!(dValue < 0.0)) {
			nSign = 1;
		}

		Field fld = (Field) evt.jsGet_target();
		String sPrefix = ""; //$NON-NLS-1$
		// negative styles 1 and 3 show negative values in red, others in black
		if (nNegStyle == 1 || nNegStyle == 3) {
			// Colour is set only for styles 1 and 3; other styles leave the field colour
			// unchanged.
			fld.jsSet_textColor(nSign > 0 ? android.graphics.Color.BLACK : android.graphics.Color.RED);
		}

		// The separator style is placed where a printf width goes, followed by the decimal count.
		Object[] oArr = new Object[]{"%," + nSepStyle + "." + nDec + "f", ValueConverter.toDisplayString(dValue)}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String sValue = new String(Util.jsFunction_printf(cx, scope, oArr, funObj));
		// The minus sign from printf is kept only for style 0 with the currency appended; in every
		// other case the sign is rebuilt below.
		if ((nNegStyle != 0 || bCurrencyPrepend) && sValue.charAt(0) == '-') {
			sValue = sValue.substring(1);
		}
		// Style 0 with the currency in front moves the minus ahead of the currency: formatted
		// "-5.00" with "$" becomes "-$5.00".
		if (nSign < 0 && bCurrencyPrepend && nNegStyle == 0) {
			sPrefix = "-"; //$NON-NLS-1$
		}
		// negative styles 2 and 3 wrap negative values in parentheses
		if ((nNegStyle == 2 || nNegStyle == 3) && nSign < 0) {
			sPrefix = sPrefix + "("; //$NON-NLS-1$
		}
		if (bCurrencyPrepend) {
			sPrefix = sPrefix + strCurrency;
		}
		String sResult = sPrefix + sValue;
		if (!bCurrencyPrepend) {
			sResult = sResult + strCurrency;
		}
		if ((nNegStyle == 2 || nNegStyle == 3) && nSign < 0) {
			sResult = sResult + ")"; //$NON-NLS-1$
		}
		evt.jsSet_value(sResult);
	}
	
	/**
	 * Keystroke handler for number fields: it checks the merged text against number patterns and,
	 * on commit with comma styles, turns commas into dots.
	 */
	public static void AFNumber_Keystroke(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		int nValue = -1;
		
		Object sbMerged = AFMergeChange(evt);
		if (sbMerged == null)
			return;

		if (args.length > 1){
			// Styles above 1 accept ',' as the decimal mark; styles up to 1, and a missing
			// argument, use '.'.
			nValue = Double.valueOf(args[1].toString()).intValue();
		}
			
		Pattern[] ptnCommit, ptnEntry;
		if (nValue > 1) { // Comma separator
			ptnCommit = AFNumberCommaSepCommitRegExp;
			ptnEntry = AFNumberCommaSepEntryRegExp;
		} else {
			ptnCommit = AFNumberDotSepCommitRegExp;
			ptnEntry = AFNumberDotSepEntryRegExp;
		}

		boolean result;
		// While typing, partial text such as "-", "12." or "" is allowed; on commit a complete
		// number such as "12", "12.5", ".5" or "12." is needed.
		result = AFExactMatch(evt.jsGet_willCommit() ? ptnCommit : ptnEntry, sbMerged.toString());
		if (!result) {
			// Fail the current keystroke
			if (evt.jsGet_willCommit() && !evt.jsGet_silenceErrors()) {
				String sMsg = IDS_INVALID_VALUE;
				if (evt.jsGet_target() != null)
					sMsg += " [ " + ((Field) evt.jsGet_target()).jsGet_name() + " ]"; //$NON-NLS-1$ //$NON-NLS-2$
					
				Object[] oArgs = new Object[]{sMsg};
				App app = getApp(scope);
				app.jsFunction_alert(cx, scope, oArgs, funObj);
			}
			evt.jsSet_rc(Boolean.FALSE);
		}

		// This runs whether or not the value was rejected above.
		if (evt.jsGet_willCommit()) {
			// with the comma separator styles, replace every "," by a "."
			if (nValue > 1) {
				String sRet = evt.jsGet_value().toString();
				// "2,5" becomes "2.5", so later steps that read a Java double see the dot form.
				sRet = sRet.replaceAll(",", "."); // change comma (Euro sep) to dot //$NON-NLS-1$ //$NON-NLS-2$
				evt.jsSet_value(sRet);
			}
		}
	}

	/**
	 * Splits time text off a date string: returns [rest, time] or null. "1/2/03 4:05 pm" gives
	 * ["1/2/03  ", "4:05pm"].
	 */
	public static Object AFExtractTime(String strTime) {
		String[] strArray;
		String sPMAM = ""; //$NON-NLS-1$

		strArray = AFExtractRegExp(AFPMRegExp, strTime);
		if (strArray != null) {
			// The pm text is kept so it can be appended to the time for AFParseTime.
			sPMAM = strArray[1];
			strTime = strArray[0];
		}

		strArray = AFExtractRegExp(AFAMRegExp, strTime);
		// The am text is removed from the date part, but it is not carried into the returned time.
		if (strArray != null)
			strTime = strArray[0];
		// The pm text, if any, is appended to whichever time form matched.
		strArray = AFExtractRegExp(AFTimeLongRegExp, strTime);
		if (strArray != null) {
			strArray[1] += sPMAM;
			return strArray;
		}
		strArray = AFExtractRegExp(AFTimeShortRegExp, strTime);

		if (strArray != null) {
			strArray[1] += sPMAM;
			return strArray;
		} else
			return null;
	}

	/**
	 * Removes the first match of regex (a Pattern) from strSource. Returns [source without it,
	 * matched text] or null when nothing matches.
	 */
	public static String[] AFExtractRegExp(Object regex, String strSource) {
		String[] strArray = new String[2];
		String strTrim,
				strExtracted;
		Matcher matcher = null;
		
		matcher = ((Pattern)regex).matcher(strSource);

		if (matcher.find()) {
			int nStart = matcher.start();
			int nEnd = matcher.end();
			strTrim = strSource.substring(0, nStart);
			strTrim += strSource.substring(nEnd);
			strArray[0] = strTrim;
			strExtracted = matcher.group();
			strArray[1] = strExtracted;
			return strArray;
		}else
			return null;
	}

	/**
	 * Reduces a date format to the order of its first m, d and y, appending any that are missing
	 * in m, d, y order. "yy-mm-dd" gives "ymd", "mmm-yy" gives "myd" and "m/d/yy h:MM tt" gives
	 * "mdy"; uppercase M is not counted.
	 */
	public static String AFParseDateOrder(String cFormat) {
		String sOrder = ""; //$NON-NLS-1$
		for (int i = 0; i < cFormat.length(); i++) {
			char c = cFormat.charAt(i);
			switch (c) {
			// A backslash escapes the next format character, which is skipped.
			case 0x5C: // "\\"
				i += 1;
				break;
			case 'm':
				if (sOrder.indexOf("m") == -1) //$NON-NLS-1$
					sOrder += 'm';
				break;
			case 'd':
				if (sOrder.indexOf("d") == -1) //$NON-NLS-1$
					sOrder += 'd';
				break;
			case 'y':
				if (sOrder.indexOf('y') == -1)
					sOrder += 'y';
				break;
			}
		}

		if (sOrder.indexOf('m') == -1)
			sOrder += 'm';
		if (sOrder.indexOf('d') == -1)
			sOrder += 'd';
		if (sOrder.indexOf("y") == -1) //$NON-NLS-1$
			sOrder += "y"; //$NON-NLS-1$

		return sOrder;
	}
	
	/**
	 * Parses strDate with one of 14 fixed formats chosen by index; nFormat must be 0 to 13.
	 */
	public static Object AFParseDateWithPDF(String strDate, Integer nFormat) {
		String[] formatTypes = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd",
				"mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM" };
		return AFParseDateEx(strDate, formatTypes[nFormat.intValue()]);
	}
	
	/**
	 * Counts unescaped 'y' in a format: "mmmm d, yyyy" gives 4, so AFParseDateEx then rejects
	 * two-digit years.
	 */
	public static Integer AFParseDateYCount(String strFormat) {
		int nCount = 0;

		for (int i = 0; i < strFormat.length(); i++) {
			char c = strFormat.charAt(i);
			switch (c) {
			case 0x5C: // '\\
				i += 1;
				break;
			case 'y':
				nCount += 1;
			}
		}

		return nCount;
	}
	
	/**
	 * Sets the time of day in 24-hour form; milliseconds keep whatever the calendar held.
	 */
	private static void setHourMinuteSecond(Calendar cal, int nHour, int nMinute, int nSecond) {
		cal.set(Calendar.HOUR_OF_DAY, nHour);
		cal.set(Calendar.MINUTE, nMinute);
		cal.set(Calendar.SECOND, nSecond);
	}
	
	/**
	 * Maps two-digit years: 0 to 49 become 2000 to 2049 and 50 to 99 become 1950 to 1999; other
	 * values pass unchanged, e.g. 100 stays 100.
	 */
	public static Integer AFDateHorizon(Integer nYear) {
		if (nYear.intValue() < 100 && nYear.intValue() >= 50) {
			nYear += 1900;
		} else if (nYear.intValue() >= 0 && nYear.intValue() < 50) {
			nYear += 2000;
		}

		return nYear;
	}
	
	/**
	 * nMonth is zero-based as Calendar expects. With the default lenient Calendar an out-of-range
	 * day rolls over, so February 30 becomes a day in March. The time of day is the current one
	 * until the caller sets it.
	 */
	public static Object AFDateFromYMD(Integer nYear, Integer nMonth,
			Integer nDay) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, nYear);
		cal.set(Calendar.MONTH, nMonth);
		cal.set(Calendar.DATE, nDay);

		return cal.getTime();
	}
	
	/**
	 * Returns the month number of the first month name found in strDate, or 0, using
	 * AFMonthsRegExp and AFGetMonthIndex.
	 */
	public static Integer AFMatchMonth(String strDate) {
		for (int i = 0; i < AFMonthsRegExp.length; i++) {
			Pattern pptn = AFMonthsRegExp[i];
			Matcher mresult = pptn.matcher(strDate);
			if (mresult.find()) {
				String sMatch = mresult.group();
				return AFGetMonthIndex(sMatch);
			}
		}

		return new Integer(0);
	}
	
	/**
	 * Formats the field with one of 14 fixed date formats; an index outside 0 to 13 leaves the
	 * value as it is.
	 */
	public static void AFDate_Format(Context cx, Scriptable scope, Object args[], Function funObj) {
		int nFormat = -1;
		if (args.length > 0) {
			nFormat = Double.valueOf(args[0].toString()).intValue();
		}
		String[] formatTypes = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd",
				"mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM" };
		
		if (nFormat > -1 && nFormat < formatTypes.length) {
			Object[] oArr = new Object[]{formatTypes[nFormat]};
			AFDate_FormatEx(cx, scope, oArr, funObj);
		}
	}
	
	/**
	 * Keystroke counterpart of AFDate_Format; unlike it there is no range check, so nFormat must
	 * be 0 to 13.
	 */
	public static void AFDate_Keystroke(Context cx, Scriptable scope, Object args[], Function funObj) {
		int nFormat = -1;
		if (args.length > 0) {
			nFormat = Double.valueOf(args[0].toString()).intValue();
		}
		String[] formatTypes = { "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd",
				"mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM" };
		
		Object[] oArr = new Object[]{formatTypes[nFormat]};
		AFDate_KeystrokeEx(cx, scope, oArr, funObj);
	}
	
	/**
	 * Reparses the field value with the given format and writes it back through printd in that
	 * same format; unparseable text clears the field.
	 */
	public static void AFDate_FormatEx(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		String strFormat = ""; //$NON-NLS-1$

		// Allow empty field to pass the format test
		if (evt.jsGet_value() == null){
			return;
		}

		String strDate = evt.jsGet_value().toString();
		if (args.length > 0) {
			strFormat = args[0].toString();
		}
		Object date = AFParseDateEx(strDate, strFormat);

		if (date == null) {
			evt.jsSet_value(""); //$NON-NLS-1$
		} else {
			Object[] oArr = new Object[]{strFormat, date};
			String strNewDate = Util.jsFunction_printd(cx, scope, oArr, funObj);
			evt.jsSet_value(strNewDate);
		}
	}
	
	/**
	 * Parses date text against a format. Digit runs are assigned by how many there are (3, 2 or 1)
	 * and by the m/d/y order of the format, a month name can replace the month number, and any
	 * time part is applied afterwards. Returns null when the text cannot be read.
	 */
	public static Object AFParseDateEx(String strDate, String strFormat) {
		String[] strArray;
		int nYear, nMonth, nDay;
		Calendar calDate = Calendar.getInstance();
		
		// The starting value is noon today; the date branches below overwrite the date and set the
		// time.
		setHourMinuteSecond(calDate, 12, 0, 0);
		
		if (strDate == null){
			// Null text yields noon today rather than null, so an empty field is not rejected.
			return calDate.getTime(); // Allows the field to be empty
		}

		// When the format has more than two y characters, a year below 100 is rejected in every
		// branch.
		int nYCountSpecified = AFParseDateYCount(strFormat).intValue();

		String sOrder = AFParseDateOrder(strFormat);

		String[] xArray;
		// The time part is removed first so its digits are not read as date numbers.
		xArray = (String[]) AFExtractTime(strDate);
		
		if (xArray != null)
			strDate = xArray[0];

		strArray = (String[]) AFExtractNums(strDate);

		if (strArray == null)
			return null;

		// Three numbers are placed by order: format "yy-mm-dd" with "03-07-15" gives year 3, which
		// becomes 2003, month index 6 (July) and day 15.
		if (strArray.length == 3) {

			int nYPOSpecified = sOrder.indexOf("y");	 //$NON-NLS-1$
			nYear = Double.valueOf(strArray[nYPOSpecified]).intValue();
			// Year 3 is accepted for "yy" but rejected for "yyyy", as is any year above 9999.
			if ((nYCountSpecified > 2 && nYear < 100) || nYear > 9999){
				return null;
			}

			// Transform two digit years: 1/10/99 becomes 1/10/1999 and
			// 1/10/12 becomes 1/10/2012
			nYear = AFDateHorizon(new Integer(nYear)).intValue();

			int nMon = Double.valueOf(strArray[sOrder.indexOf("m")]).intValue() //$NON-NLS-1$
					- 1;
			nDay = Double.valueOf(strArray[sOrder.indexOf("d")]).intValue(); //$NON-NLS-1$
			calDate.setTime((Date) AFDateFromYMD(new Integer(nYear),
					new Integer(nMon), new Integer(nDay)));

			// With no time text the result is midnight; otherwise AFParseTime sets the time on the
			// parsed date.
			if (xArray != null)
				calDate.setTime((Date) AFParseTime(xArray[1], calDate.getTime()));
			else {
				if (calDate != null)
					setHourMinuteSecond(calDate, 0, 0, 0);
			}
			return calDate.getTime();
		}

		// A month name is searched for only when there are fewer than three numbers.
		int nMonIndex = AFMatchMonth(strDate).intValue();
		if (strArray.length == 2) {
			int nYPOSpecified = sOrder.indexOf("y"); //$NON-NLS-1$
			int nMPO = sOrder.indexOf("m"); //$NON-NLS-1$
			int nDPO = sOrder.indexOf("d"); //$NON-NLS-1$
			if (nMonIndex > 0) {

				// With a month name and two numbers, the numbers are year and day, in the order
				// the format gives them. "mmm d, yyyy" has order "mdy", so "Jan 5, 2020" gives day
				// 5, year 2020.
				if (nYPOSpecified < nDPO) {
					nYear = Double.valueOf(strArray[0]).intValue();
					nDay = Double.valueOf(strArray[1]).intValue();
					if ((nYCountSpecified > 2 && nYear < 100) || nYear > 9999){
						return null;
					}
					nYear = AFDateHorizon(new Integer(nYear)).intValue();
					calDate.setTime((Date) AFDateFromYMD(new Integer(nYear),
							new Integer(nMonIndex - 1), new Integer(nDay)));
					if (xArray != null) {
						calDate.setTime((Date) AFParseTime(xArray[1], calDate
								.getTime()));
					} else {
						if (calDate != null)
							setHourMinuteSecond(calDate, 0, 0, 0);
					}
					return calDate.getTime();
				}

				else {
					nYear = Double.valueOf(strArray[1]).intValue();
					nDay = Double.valueOf(strArray[0]).intValue();
					// reject a two digit year when more digits are required
					if ((nYCountSpecified > 2 && nYear < 100) || nYear > 9999)
					{
						return null;
					}

					nYear = AFDateHorizon(new Integer(nYear)).intValue();
					calDate.setTime((Date) AFDateFromYMD(new Integer(nYear),
							new Integer(nMonIndex - 1), new Integer(nDay)));
					if (xArray != null) {
						calDate.setTime((Date) AFParseTime(xArray[1], calDate
								.getTime()));
					} else {
						if (calDate != null)
							setHourMinuteSecond(calDate, 0, 0, 0);
					}
					return calDate.getTime();
				}
			}

			// Because did not find month in string must have d/m,m/d,m/y,y/m
			// format
			else {
				// Without a month name, a year that does not come before the day in the format
				// means the numbers are day and month in the current year: "m/d" with "7/4" gives
				// July 4.
				if (nYPOSpecified >= nDPO) {
					nYear = calDate.get(Calendar.YEAR);
					if (nDPO < nMPO) {
						nMonth = Double.valueOf(strArray[1]).intValue() - 1;
						nDay = Double.valueOf(strArray[0]).intValue();
					} else {
						nMonth = Double.valueOf(strArray[0]).intValue() - 1;
						nDay = Double.valueOf(strArray[1]).intValue();
					}
				} else {
					// Otherwise the numbers are year and month, and the day is 1: "mm/yy" has
					// order "myd", so "07/15" gives July 1, 2015.
					if (nYPOSpecified < nMPO) {
						nYear = Double.valueOf(strArray[0]).intValue();
						nMonth = Double.valueOf(strArray[1]).intValue() - 1;
					} else {
						nYear = Double.valueOf(strArray[1]).intValue();
						nMonth = Double.valueOf(strArray[0]).intValue() - 1;
					}
					// reject a two digit year when more digits are required
					if ((nYCountSpecified > 2 && nYear < 100)
							|| nYear > 9999)
					{
						return null;
					}
					nYear = AFDateHorizon(new Integer(nYear)).intValue();
					nDay = 1;
				}
				calDate.setTime((Date) AFDateFromYMD(new Integer(nYear),
						new Integer(nMonth), new Integer(nDay)));
				if (xArray != null) {
					calDate.setTime((Date) AFParseTime(xArray[1], calDate
							.getTime()));
				} else {
					if (calDate != null)
						setHourMinuteSecond(calDate, 0, 0, 0);
				}
				return calDate.getTime();
			}
		}
		// One number with a month name is a year for formats such as "mmm-yy" ("Jan-20" gives
		// January 1, 2020) and a day for formats such as "d-mmm" ("5-Jan" gives January 5 of the
		// current year).
		if (strArray.length == 1) {
			int nYPOSpecified = sOrder.indexOf("y");	 //$NON-NLS-1$
			int nDPO = sOrder.indexOf("d"); //$NON-NLS-1$
			if (nMonIndex > 0) {

				if (nYPOSpecified < nDPO) {
					nYear = Double.valueOf(strArray[0]).intValue();
					if ((nYCountSpecified > 2 && nYear < 100) || nYear > 9999){
						return null;
					}
					nYear = AFDateHorizon(new Integer(nYear)).intValue();
					calDate.setTime((Date) AFDateFromYMD(new Integer(nYear),
							new Integer(nMonIndex - 1), new Integer(1)));
				} else {
					nMonth = nMonIndex - 1;
					nDay = Double.valueOf(strArray[0]).intValue();
					nYear = calDate.get(Calendar.YEAR);
					calDate.setTime((Date) AFDateFromYMD(new Integer(nYear),
							new Integer(nMonth), new Integer(nDay)));
				}
				if (xArray != null) {
					calDate.setTime((Date) AFParseTime(xArray[1], calDate
							.getTime()));
				} else {
					if (calDate != null)
						setHourMinuteSecond(calDate, 0, 0, 0);
				}
				return calDate.getTime();
			} else {
				// Without a month name, a single run of digits is read digit by digit against the
				// format, so both must have the same length.
				if (strFormat.length() != strDate.length())
					return null;
				nMonth = 0;
				nDay = 0;
				nYear = 0;
				// Format "mmddyy" with "071520" builds month 7, day 15 and year 20, which becomes
				// July 15, 2020; an escaped character still uses up its position in the date text.
				for (int i = 0; i < strFormat.length(); i++) {
					char c = strFormat.charAt(i);
					switch (c) {
					case 0x5C: // '\\'
						i += 1;
						break;
					case 'm':
						nMonth = nMonth * 10 + (strDate.charAt(i) - '0');
						break;
					case 'd':
						nDay = nDay * 10 + (strDate.charAt(i) - '0');
						break;
					case 'y':
						nYear = nYear * 10 + (strDate.charAt(i) - '0');
						break;
					}
				}

				// A month of 0 stays at index 0 (January) and a day of 0 becomes 1.
				if (nMonth > 0)
					nMonth--;
				if (nDay == 0)
					nDay++;

				// reject a two digit year when more digits are required
				if ((nYCountSpecified > 2 && nYear < 100) || nYear > 9999)
					return null;

				nYear = AFDateHorizon(new Integer(nYear)).intValue();
				calDate.setTime((Date) AFDateFromYMD(new Integer(nYear),
						new Integer(nMonth), new Integer(nDay)));
				if (xArray != null) {
					calDate.setTime((Date) AFParseTime(xArray[1], calDate
							.getTime()));
				} else {
					if (calDate != null)
						setHourMinuteSecond(calDate, 0, 0, 0);
				}
				return calDate.getTime();
			}
		}
		// More than three numbers cannot be placed and give null.
		return null;
	}

	/**
	 * Applies time text to dateBottom, or to today when it is null. Returns dateBottom unchanged
	 * for null text and null unless there are two or three numbers.
	 */
	public static Object AFParseTime(String strTime, Object dateBottom) {
		String[] strArray;
		Date dateBase = (Date) dateBottom;
		if (strTime == null)
			return dateBase;
		
		strArray = (String[]) AFExtractNums(strTime);

		if (strArray == null)
			return null;

		if (strArray.length < 2 || strArray.length > 3)
			return null;

		// "1:05 pm" gives 13:05 and "12:30 am" gives 0:30; 12 pm stays 12. Text with neither
		// marker is read as 24-hour time.
		boolean bPM = AFPMRegExp.matcher(strTime).find();
		boolean bAM = AFAMRegExp.matcher(strTime).find();
		int nHours = Double.valueOf(strArray[0]).intValue();
		if (bPM) {
			if (nHours < 12)
				nHours += 12;
		} else {
			if (bAM) {
				if (nHours >= 12)
					nHours -= 12;
			}
		}
		int nMin = Double.valueOf(strArray[1]).intValue();
		int nSec = 0;

		if (strArray.length == 3)
			nSec = Double.valueOf(strArray[2]).intValue();

		Calendar date = Calendar.getInstance();

		if (dateBase != null)
			date.setTime(dateBase);

		setHourMinuteSecond(date, nHours, nMin, nSec);

		return date.getTime();
	}
	
	/**
	 * Formats the field as a time using one of four fixed formats; args[0] must be 0 to 3.
	 */
	public static void AFTime_Format(Context cx, Scriptable scope, Object[] args, Function funObj) {
		String[] strTimeFormats = { "HH:MM", "h:MM tt", "HH:MM:ss", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"h:MM:ss tt" }; //$NON-NLS-1$
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		int nFormat = -1;
		String strFormat, oTime;
		Object oDate;

		if (evt.jsGet_value() == null){
			return;
		}
		if (args.length > 0){
			nFormat = Double.valueOf(args[0].toString()).intValue();
		}
		strFormat = strTimeFormats[nFormat];

		// The field value must be a String here, or the cast fails.
		oTime = (String) evt.jsGet_value();
		oDate = AFParseTime(oTime, null);

		if (oDate == null) {
			evt.jsSet_value(""); //$NON-NLS-1$
		} else {
			Date date = (Date)oDate;
			Object[] oArr = new Object[]{ strFormat, date };

			evt.jsSet_value(Util.jsFunction_printd(cx, scope, oArr, funObj));
		}
	}
	
	/**
	 * Date keystroke handler: it checks only on commit that the merged text parses with the
	 * format. The alert is not silenced by silenceErrors.
	 */
	public static void AFDate_KeystrokeEx(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		String format = ""; //$NON-NLS-1$

		if (args.length > 0) {
			format = args[0].toString();
		}
		
		if (evt.jsGet_willCommit()) {
			// merge the current text of the field with the change to perform
			// validation against the format being entered.
			Object mergedChanged = AFMergeChange(evt);
			// A null merge would fail here, so on commit the field value is expected to be
			// non-null.
			Object date = AFParseDateEx(mergedChanged.toString(), format);
			
			if (date == null) {
				if (evt.jsGet_willCommit()) {
					Object[] oArgs = new Object[]{IDS_INVALID_DATE + " [ " + ((Field) evt.jsGet_target()).jsGet_name() + " ]", new Integer(0)}; //$NON-NLS-1$ //$NON-NLS-2$
					App app = getApp(scope);
					app.jsFunction_alert(cx, scope, oArgs, funObj);
				}
				evt.jsSet_rc(Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Time keystroke handler: it checks only on commit that the field value parses as a time.
	 */
	public static void AFTime_Keystroke(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$

		if (evt.jsGet_willCommit()) {
			Object oResult = AFParseTime(evt.jsGet_value().toString(), null);

			if (oResult == null) {
				if (evt.jsGet_willCommit() && !evt.jsGet_silenceErrors()) {
					String sMsg = IDS_INVALID_VALUE;
					if (evt.jsGet_target() != null)
						sMsg += " [ " + ((Field) evt.jsGet_target()).jsGet_name() + " ]"; //$NON-NLS-1$ //$NON-NLS-2$
					
					Object[] oArgs = new Object[]{sMsg};
					App app = getApp(scope);
					app.jsFunction_alert(cx, scope, oArgs, funObj);
				}
				evt.jsSet_rc(Boolean.FALSE);
			}
		}
	}
	/**
	 * Static fields are initialized in textual order when the class loads, before any handler can
	 * run, so their place after the methods does not matter.
	 */
	public static Pattern[] AFNumberCommaSepCommitRegExp = createCommaSepCommitPatterns();
	
	private static Pattern[] createDotSepCommitPatterns() {
		// Complete dot-decimal numbers: "12", "-12.5", ".5" and "12." are accepted, while "1.2.3"
		// and "" are not.
		return new Pattern[] {
				Pattern.compile("[+-]?\\d+(\\.\\d+)?"), Pattern.compile("[+-]?\\.\\d+"), Pattern.compile("[+-]?\\d+\\.") //$NON-NLS-5$ //$NON-NLS-1$ //$NON-NLS-3$
			};
	}

	private static Pattern[] createCommaSepCommitPatterns() {
		return new Pattern[] {
				Pattern.compile("[+-]?\\d+([.,]\\d+)?"), Pattern.compile("[+-]?[.,]\\d+"), Pattern.compile("[+-]?\\d+[.,]") //$NON-NLS-5$ //$NON-NLS-1$ //$NON-NLS-3$
			};
	}
	
	private static Pattern[] createDotSepEntryPatterns() {
		// Matches every prefix of a dot-decimal number, including the empty string and a lone
		// sign.
		return new Pattern[] {
				Pattern.compile("[+-]?\\d*\\.?\\d*") //$NON-NLS-1$
			};
	}

	private static Pattern[] createCommaSepEntryPatterns() {
		return new Pattern[] {
				Pattern.compile("[+-]?\\d*,?\\d*") //$NON-NLS-1$
			};
	}
	
	public static Pattern[] AFNumberCommaSepEntryRegExp = createCommaSepEntryPatterns();
	public static Pattern[] AFNumberDotSepEntryRegExp = createDotSepEntryPatterns();	
	
	public static Pattern[] AFNumberDotSepCommitRegExp = createDotSepCommitPatterns();
	
	
	private static Pattern[] createZipEntryPatterns() {
		// Entry allows up to five digits; commit needs exactly five.
		return new Pattern[] {
				Pattern.compile("\\d{0,5}")
			};
	}
	public static Pattern[] AFZipEntryRegExp = createZipEntryPatterns();
	
	private static Pattern[] createZipCommitPatterns() {
		return new Pattern[] {
				Pattern.compile("\\d{5}")
			};
	}
	public static Pattern[] AFZipCommitRegExp = createZipCommitPatterns();
	
	
	
	private static Pattern[] createZip4EntryPatterns() {
		// The optional separator between the two groups is a dot, hyphen or space: "12345-6789"
		// and "123456789" both commit.
		return new Pattern[] {
				Pattern.compile("\\d{0,5}(\\.|[- ])?\\d{0,4}")
			};
	}
	public static Pattern[] AFZip4EntryRegExp = createZip4EntryPatterns();

	private static Pattern[] createZip4CommitPatterns() {
		return new Pattern[] {
				Pattern.compile("\\d{5}(\\.|[- ])?\\d{4}")
			};
	}
	public static Pattern[] AFZip4CommitRegExp = createZip4CommitPatterns();

	
	private static Pattern[] createPhoneEntryPatterns() {
		// Partial phone entry: plain digit groups, an opening parenthesis with up to three digits,
		// forms with one unmatched parenthesis, or any digits, spaces, dots and hyphens after a
		// leading 011.
		return new Pattern[] {
				Pattern.compile("\\d{0,3}(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
				Pattern.compile("\\(\\d{0,3}"),
				Pattern.compile("\\(\\d{0,3}\\)(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
				Pattern.compile("\\(\\d{0,3}(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
				Pattern.compile("\\d{0,3}\\)(\\.|[- ])?\\d{0,3}(\\.|[- ])?\\d{0,4}"),
				Pattern.compile("011(\\.|[- \\d])*") //< note: "011 41 31 43" is a valid phone number
			};
	}
	public static Pattern[] AFPhoneEntryRegExp = createPhoneEntryPatterns();
	
	private static Pattern[] createPhoneCommitPatterns() {
		// Complete phone numbers: seven digits, ten digits, ten with the first three in
		// parentheses, or the 011 form.
		return new Pattern[] {
				Pattern.compile("\\d{3}(\\.|[- ])?\\d{4}"),
				Pattern.compile("\\d{3}(\\.|[- ])?\\d{3}(\\.|[- ])?\\d{4}"),
				Pattern.compile("\\(\\d{3}\\)(\\.|[- ])?\\d{3}(\\.|[- ])?\\d{4}"),
				Pattern.compile("011(\\.|[- \\d])*") //< note: "011 41 31 43" is a valid phone number
			};
	}
	public static Pattern[] AFPhoneCommitRegExp = createPhoneCommitPatterns();
	
	
	private static Pattern[] createSsnEntryPatterns() {
		// Three, two and four digits, each group optionally followed by a dot, hyphen or space.
		return new Pattern[] {
				Pattern.compile("\\d{0,3}(\\.|[- ])?\\d{0,2}(\\.|[- ])?\\d{0,4}")
			};
	}
	public static Pattern[] AFSSNEntryRegExp = createSsnEntryPatterns();
	
	private static Pattern[] createSsnCommitPatterns() {
		return new Pattern[] {
				Pattern.compile("\\d{3}(\\.|[- ])?\\d{2}(\\.|[- ])?\\d{4}")
			};
	}
	public static Pattern[] AFSSNCommitRegExp = createSsnCommitPatterns();


	/**
	 * Signature format handler: a non-empty field value counts as signed, and the result is passed
	 * to AFSignatureLock with the action in args[0] and the field list in args[1].
	 */
	public static void AFSignature_Format(Context cx, Scriptable scope, Object[] args, Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		String sList = ""; //$NON-NLS-1$
		Object oList = null;

		if (args.length > 0)
			sList = args[0].toString();
		if (args.length > 1)
			oList = args[1];

		Boolean bSigned = !(evt.jsGet_value().toString()).equals(""); //$NON-NLS-1$

		Doc doc = (Doc) ScriptableObject.getProperty(scope, "doc"); //$NON-NLS-1$
		AFSignatureLock(doc, sList, oList, bSigned);
	}
	
	/**
	 * Sets read-only flags for a signature. THESE sets only the listed fields to bReadOnly. EXCEPT
	 * with bReadOnly true locks every field and then unlocks the listed ones; with bReadOnly false
	 * it unlocks every field. Any other action sets every field to bReadOnly.
	 */
	public static void AFSignatureLock(Doc doc, String sAction, Object oList, Boolean bReadOnly) {
		boolean bFieldLock = false;
		// The list is converted first, so for every action oList must be a String, a script array,
		// a String[] or null.
		Object[] oArr = AFMakeArrayFromList(oList);

		if (!sAction.equals("THESE")) { //$NON-NLS-1$
			for (int i = 0; i < doc.jsGet_numFields(); i++) {
				Field fld = (Field) doc.jsFunction_getField(doc.jsFunction_getNthFieldName(new Integer(i)));
				fld.jsSet_readonly(bReadOnly);
			}
		}

		if (sAction.equals("EXCEPT")) { //$NON-NLS-1$
			if (bReadOnly)
				bFieldLock = false;
			else
				bFieldLock = true;
		} else {
			bFieldLock = bReadOnly;
		}

		// For EXCEPT the listed fields are touched only when bFieldLock is false, i.e. when the
		// document was just locked.
		if (sAction.equals("THESE") || (sAction.equals("EXCEPT") && !bFieldLock)) { //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 0; i < oArr.length; i++) {
				Field fld = (Field)doc.jsFunction_getField(oArr[i].toString());
				Field fieldArray[] = fld.jsFunction_getArray();
				for(int j = 0; j < fieldArray.length; j++){
					fieldArray[j].jsSet_readonly(bFieldLock);
				}
			}
			return;
		}
	}
	
	/**
	 * Range validator: args are (check lower bound, lower bound, check upper bound, upper bound).
	 * A value outside the enabled bounds triggers an alert and is rejected.
	 */
	public static void AFRange_Validate(Context cx, Scriptable scope, Object[] args, Function funObject) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		Boolean bGt = null, bLt = null;
		Double dGt = null, dLt = null;
		String sMsg = ""; //$NON-NLS-1$
		
		// As with all other Acrobat validation scripts, empty field must pass
		if (evt.jsGet_value().equals("")){
			return;
		}

		if (args.length > 0){
			// The Boolean constructor gives true only for "true" in any letter case.
			bGt = new Boolean(args[0].toString());
		}
		if (args.length > 1){
			dGt = new Double(args[1].toString());
		}
		if (args.length > 2){
			bLt = new Boolean(args[2].toString());
		}
		if (args.length > 3){
			dLt = new Double(args[3].toString());
		}

		String sVal = evt.jsGet_value().toString();
		// A comma decimal mark is accepted: "2,5" is checked as 2.5.
		sVal = sVal.replace(',', '.');
	
		// Bounds are inclusive: with 1 and 10, both 1 and 10 pass and 10.5 fails.
		if (bGt != null && bLt != null && bGt.equals(true)
				&& bLt.equals(true)) {
			if (Double.parseDouble(sVal) < dGt
					|| Double.parseDouble(sVal) > dLt) { // both bounds apply, report the dual range failure
				Object[] obj = new Object[]{ IDS_GT_AND_LT, dGt, dLt };
				sMsg = Util.jsFunction_printf(cx, scope, obj, funObject);
			}
		} else
			// otherwise only a single bound is checked
			if (bGt != null && bGt.equals(true)) { // lower bound only
				if (Double.parseDouble(sVal) < dGt) {
					Object[] obj = new Object[]{ IDS_GREATER_THAN, dGt };
					sMsg = Util.jsFunction_printf(cx, scope, obj, funObject);
				}
			} else if (bLt != null && bLt.equals(true)){ // upper bound only
				if (Double.parseDouble(sVal) > dLt) {
					Object[] obj = new Object[]{ IDS_LESS_THAN, dLt };
					sMsg = Util.jsFunction_printf(cx, scope, obj, funObject);
				}
			}

		// This compares references: sMsg still refers to the initial literal unless one of the
		// checks above assigned a printf result.
		if (sMsg != "") { //$NON-NLS-1$
			Object[] oArgs = new Object[]{sMsg};
			App app = getApp(scope);
			app.jsFunction_alert(cx, scope, oArgs, funObject);
			evt.jsSet_rc(Boolean.FALSE);
		}
	}

	/**
	 * True if some pattern's first match covers the whole test string. Accepts a Pattern, a script
	 * RegExp, a script array or a Java array of these. With "\d{5}" on "123456" the first match is
	 * "12345", which is not the whole text, so the result is false.
	 */
	public static Boolean AFExactMatch(Object oRegEx, String sTest) {
		boolean result = false;
		Pattern pttrn;
		Matcher matcher = null;
		Object[] testArray;

		if (oRegEx instanceof Pattern || oRegEx instanceof NativeRegExp) {
			testArray = new Object[1];
			testArray[0] = oRegEx;
		} else if (oRegEx instanceof NativeArray) {
			NativeArray nativeArray = (NativeArray) oRegEx;
			testArray = nativeArray.toArray();
		} else {
			// Any other value must be an Object[] holding Pattern or NativeRegExp elements.
			testArray = (Object[]) oRegEx;
		}

		for (int i = 0; i < testArray.length; i += 1) {
			if (testArray[i] instanceof NativeRegExp) {
				pttrn = toPattern((NativeRegExp) testArray[i]);
			} else {
				pttrn = (Pattern) testArray[i];
			}

			matcher = pttrn.matcher(sTest);
			// Only the first match of each pattern is compared with the whole string.
			result = matcher.find();
			if (result) {
				String str = matcher.group();
				if (str.equals(sTest)) {
					return Boolean.TRUE;
				}
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Rebuilds a Java Pattern from the script's "/body/flags" text: the part between the first two
	 * slashes is the body, and the flags i and m become CASE_INSENSITIVE and MULTILINE; other
	 * flags are ignored.
	 */
	private static Pattern toPattern(NativeRegExp inp) {
		String pat = "";  //$NON-NLS-1$
		String[] arr = inp.toString().split("/");  //$NON-NLS-1$
		pat = arr[1];
		int length = arr.length;
		int flags = 0;
		if (length > 2) {
			if (arr[2].indexOf("i") >= 0) { //$NON-NLS-1$
				flags = flags + Pattern.CASE_INSENSITIVE;
			}
			if (arr[2].indexOf("m") >= 0) { //$NON-NLS-1$
				flags = flags + Pattern.MULTILINE;
			}
		}
		return Pattern.compile(pat, flags);
		
	}
	
	/**
	 * Like AFTime_Format, but the output format string comes directly from args[0]; unparseable
	 * time text clears the field.
	 */
	public static void AFTime_FormatEx(Context cx, Scriptable scope, Object args[], Function funObj) {
		Event evt = (Event) ScriptableObject.getProperty(scope, "event"); //$NON-NLS-1$
		String strFormat = ""; //$NON-NLS-1$

		if (evt.jsGet_value() == null) {
			return;
		}

		if (args.length > 0) {
			strFormat = args[0].toString();
		}

		Object date = AFParseTime(evt.jsGet_value().toString(), null);

		if (date == null) {
			evt.jsSet_value(""); //$NON-NLS-1$
		} else {
			Object[] oArr = new Object[]{strFormat, date};
			evt.jsSet_value(Util.jsFunction_printd(cx, scope, oArr, funObj));
		}
	}

	/**
	 * The app object, whose alert method the handlers call, is read from the same scope as the
	 * event.
	 */
	private static App getApp(Scriptable scope){
		return (App) ScriptableObject.getProperty(scope, "app"); //$NON-NLS-1$
	}
}
