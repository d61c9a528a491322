/*
 * Fills a text template with document and date/time values taken from a Hashtable under the *_KEY
 * names. expandPlaceholders first substitutes page, total-pages, file and author values, then
 * Bates numbers, then "$date<<pattern>>" tokens, then the plain date and time placeholders from
 * the calendar in the table. The order matters: "$date<<" tokens must be consumed before the bare
 * "$date" replacement, which would otherwise eat their prefix. Each step works on the output of
 * the previous one, so inserted values that themselves contain placeholders are expanded by later
 * steps.
 */
package com.solvalio.android.pdf.support;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Expands placeholders in text.
 * 
 * Also handles the following formatted placeholders:
 * $bates<<num_digits,start,"pre","post">> eg: $bates<<5,23,"PRE","POST">> $date<<format>>
 * 
 */
public class PlaceholderExpander {

	/* Properties */
	/* the page number */
	public static final String PAGE_PLACEHOLDER = "$page"; //$NON-NLS$

	/* the date in the default date format */
	public static final String DATE_PLACEHOLDER = "$date"; //$NON-NLS$

	/* the date in the short date format */
	public static final String SHORT_DATE_PLACEHOLDER = "$shortdate"; //$NON-NLS$

	/* the time in the default time format */
	public static final String TIME_PLACEHOLDER = "$time"; //$NON-NLS$
	/* the total number of pages in the document */
	public static final String TOTAL_PAGES_PLACEHOLDER = "$totalpages";//$NON-NLS$
	/* the filename */
	public static final String FILENAME_PLACEHOLDER = "$filename";//$NON-NLS$
	/* the filename and directory */
	public static final String FILEPATH_PLACEHOLDER = "$filepath";//$NON-NLS$
	/* the author of the document */
	public static final String AUTHOR_PLACEHOLDER = "$author";//$NON-NLS$

	public static final String DAY_PLACEHOLDER = "$day"; //$NON-NLS$

	public static final String MONTH_PLACEHOLDER = "$month"; //$NON-NLS$

	public static final String YEAR_PLACEHOLDER = "$year"; //$NON-NLS$

	/* 2 digit year */
	public static final String SHORT_YEAR_PLACEHOLDER = "$shortyear"; //$NON-NLS$

	public static final String SECOND_PLACEHOLDER = "$second"; //$NON-NLS$

	public static final String MINUTE_PLACEHOLDER = "$minute"; //$NON-NLS$

	public static final String HOUR_PLACEHOLDER = "$hour"; //$NON-NLS$

	public static final String LONG_HOUR_PLACEHOLDER = "$longhour"; //$NON-NLS$

	/* 'AM' or 'PM' depending on time */
	public static final String AMPM_PLACEHOLDER = "$ampm"; //$NON-NLS$

	/* Hash Table Keys */
	public static final String PAGE_NUMBER_KEY = "PageNumber"; //$NON-NLS$
	/**
	 * Read as an integer and added to the Bates start number; a missing entry counts as 0.
	 */
	public static final String CURRENT_PAGE_COUNT_KEY = "CurrentPageCount";//$NON-NLS$
	public static final String PAGE_COUNT_KEY = "PageCount";//$NON-NLS$
	public static final String CURRENT_DOC_COUNT_KEY = "CurrentDocCount";//$NON-NLS$
	public static final String FILENAME_KEY = "Filename";//$NON-NLS$
	public static final String FILEPATH_KEY = "Filepath";//$NON-NLS$
	public static final String AUTHOR_KEY = "Author";//$NON-NLS$
	/**
	 * Must hold a GregorianCalendar; the date steps cast it and call it without a null check.
	 */
	public static final String CALENDAR_KEY = "Calendar";//$NON-NLS$ GregorianCalendar object

	
	/* Date Formats */
	public static final DateFormat SHORT_DATE_FORMAT = SimpleDateFormat
			.getDateInstance(DateFormat.SHORT);
	public static final DateFormat DEFAULT_DATE_FORMAT = SimpleDateFormat.getDateInstance();
	public static final DateFormat TIME_FORMAT = SimpleDateFormat.getTimeInstance();

	public static final DecimalFormat TWO_DIGIT_FORMAT = new DecimalFormat("00"); //$NON-NLS$

	/**
	 * Null replacement becomes "", so a placeholder whose key is missing is erased. The search
	 * continues after the inserted replacement text, which is not searched again.
	 */
	private static String replaceAllOccurrences(String target,
			String originalText, String replacement) {
		if (replacement == null) {
			replacement = ""; //$NON-NLS$
		}

		int index = target.indexOf(originalText);
		while (index != -1) {
			if (index == 0) {
				target = replacement + target.substring(originalText.length());
			} else {
				target = target.substring(0, index) + replacement
						+ target.substring(index + originalText.length());
			}
			index = target.indexOf(originalText, index + replacement.length());
		}

		return target;
	}

	public static String expandPlaceholders(String target,
			Hashtable expansionData) {
		target = GeometryUtils.toStringOrEmpty(target);

		target = replaceAllOccurrences(target, PAGE_PLACEHOLDER,
				GeometryUtils.toStringOrNull(expansionData.get(PAGE_NUMBER_KEY)));
		target = replaceAllOccurrences(target, TOTAL_PAGES_PLACEHOLDER,
				GeometryUtils.toStringOrNull(expansionData.get(PAGE_COUNT_KEY)));
		target = replaceAllOccurrences(target, FILENAME_PLACEHOLDER,
				GeometryUtils.toStringOrNull(expansionData.get(FILENAME_KEY)));
		target = replaceAllOccurrences(target, FILEPATH_PLACEHOLDER,
				GeometryUtils.toStringOrNull(expansionData.get(FILEPATH_KEY)));
		target = replaceAllOccurrences(target, AUTHOR_PLACEHOLDER,
				GeometryUtils.toStringOrNull(expansionData.get(AUTHOR_KEY)));

		// $bates<<
		target = expandBatesNumbers(target, expansionData);

		// Every date and time placeholder below reads from this single calendar, so all of them
		// describe the same instant.
		GregorianCalendar cal = (GregorianCalendar) expansionData.get(CALENDAR_KEY);

		// $date<<format>>
		int nDateIndex = target.indexOf("$date<<", 0);
		while (nDateIndex >= 0) {
			int nEndIndex = target.indexOf(">>", nDateIndex);
			if (nEndIndex <= nDateIndex)
				break;

			// Skips the 7 characters of "$date<<"; the pattern is the text up to the next ">>".
			String sFormat = target.substring(nDateIndex + 7, nEndIndex);
			try {
				SimpleDateFormat dateformat = new SimpleDateFormat(sFormat);
				// Replacing the whole token text also replaces identical tokens elsewhere, and the
				// search then restarts at the same index.
				target = replaceAllOccurrences(target,
						target.substring(nDateIndex, nEndIndex + 2),
						dateformat.format(cal.getTime()));
				nDateIndex = target.indexOf("$date<<", nDateIndex);
			} catch (Throwable th) {
				// A pattern SimpleDateFormat rejects leaves its token in place, and the search
				// moves past it.
				nDateIndex = target.indexOf("$date<<", nDateIndex + 7);
			}
		}
		
		target = replaceAllOccurrences(target, DATE_PLACEHOLDER,
				DEFAULT_DATE_FORMAT.format(cal.getTime()));
		target = replaceAllOccurrences(target, SHORT_DATE_PLACEHOLDER,
				SHORT_DATE_FORMAT.format(cal.getTime()));
		target = replaceAllOccurrences(target, TIME_PLACEHOLDER,
				TIME_FORMAT.format(cal.getTime()));


		target = replaceAllOccurrences(target, DAY_PLACEHOLDER,
				TWO_DIGIT_FORMAT.format(cal.get(Calendar.DAY_OF_MONTH)));
		// Calendar.MONTH is zero-based, hence the +1; day, month, short year, second and minute
		// are zero-padded to two digits.
		target = replaceAllOccurrences(target, MONTH_PLACEHOLDER,
				TWO_DIGIT_FORMAT.format(cal.get(Calendar.MONTH) + 1));
		target = replaceAllOccurrences(target, YEAR_PLACEHOLDER, Integer.toString(cal.get(Calendar.YEAR)));
		target = replaceAllOccurrences(target, SHORT_YEAR_PLACEHOLDER,
				TWO_DIGIT_FORMAT.format(cal.get(Calendar.YEAR) % 100));
		target = replaceAllOccurrences(target, SECOND_PLACEHOLDER,
				TWO_DIGIT_FORMAT.format(cal.get(Calendar.SECOND)));
		target = replaceAllOccurrences(target,MINUTE_PLACEHOLDER,
				TWO_DIGIT_FORMAT.format(cal.get(Calendar.MINUTE)));
		// $hour uses the 12-hour field (0–11, noon is 0) without padding; $longhour uses 0–23.
		target = replaceAllOccurrences(target, HOUR_PLACEHOLDER, Integer.toString(cal.get(Calendar.HOUR)));
		target = replaceAllOccurrences(target, LONG_HOUR_PLACEHOLDER, Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
		// AM_PM is 0 for the morning half of the day.
		target = replaceAllOccurrences(target, AMPM_PLACEHOLDER,
				(cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM"));
		return target;
	}

	/**
	 * Each "$bates<<digits,start,"pre","post">>" is replaced by pre + (start + CurrentPageCount) +
	 * post, padded to the given width. For "5,23,"PRE","POST"" on current page count 4 the result
	 * is "PRE00027POST".
	 */
	private static String expandBatesNumbers(String target,
			Hashtable expansionData) {
		int nCurrPageCount = GeometryUtils.toInt(expansionData
				.get(CURRENT_PAGE_COUNT_KEY));

		int nIndex = target.indexOf("$bates<<", 0);
		while (nIndex >= 0) {
			int nEndIndex = target.indexOf(">>", nIndex);

			if (nEndIndex <= nIndex)
				break;

			String sFormat = target.substring(nIndex + 8, nEndIndex);
			// Commas and quotes are returned as tokens, so an empty prefix or postfix shows up as
			// two adjacent quote tokens.
			StringTokenizer sTokens = new StringTokenizer(sFormat, ",\"", true);

			// Nine tokens is the shortest valid form, with both strings empty: 5 , 23 , " " , " ".
			// Anything shorter stops processing all remaining Bates tokens.
			if (sTokens.countTokens() < 9)
				break;

			int nNumDigits = GeometryUtils.toInt(sTokens.nextToken());

			sTokens.nextToken(); // comma

			int nStartNum = GeometryUtils.toInt(sTokens.nextElement());

			sTokens.nextToken();// comma

			String sPrefix = "";
			sTokens.nextToken(); // quote

			// a quote here means an empty prefix
			String sToken = sTokens.nextToken();
			// With a non-empty prefix, its closing quote is still pending and is consumed here. In
			// both cases the next two tokens are the comma and the postfix's opening quote.
			if (!GeometryUtils.equalObjects(sToken, GeometryUtils.QUOTE)) {
				sPrefix = sToken;
				sTokens.nextToken(); // closing quote
			}

			sTokens.nextToken();
			sTokens.nextToken();

			// Either the postfix text or, when empty, the closing quote.
			String sPostfix = sTokens.nextToken();
			if (GeometryUtils.equalObjects(sPostfix, GeometryUtils.QUOTE))
				sPostfix = "";

			// Equal minimum and maximum integer digits give an exact width with no grouping: 27 at
			// width 5 prints "00027", and numbers wider than the width lose their high-order
			// digits.
			DecimalFormat batesNumberFormat = new DecimalFormat();
			batesNumberFormat.setGroupingUsed(false);
			batesNumberFormat.setMaximumIntegerDigits(nNumDigits);
			batesNumberFormat.setMinimumIntegerDigits(nNumDigits);

			target = replaceAllOccurrences(
					target,
					target.substring(nIndex, nEndIndex + 2),
					sPrefix
							+ batesNumberFormat.format(nStartNum
									+ nCurrPageCount) + sPostfix);
			// The token has been replaced, so the search restarts at the same index.
			nIndex = target.indexOf("$bates<<", nIndex);
		}

		return target;
	}

}
