/*
 * Shares static SimpleDateFormat instances and static helpers that turn date strings into Date
 * objects and back. The static block pins the GMT-suffixed, ISO8601 and RFC1123 formatters to GMT;
 * all the others keep the default time zone. Display dates are parsed from the Date.toString
 * layout and printed as "MMMM dd, yyyy" with a 12- or 24-hour clock chosen by the device setting.
 * Form values go through parseDate, which tries several formats in order. Most helpers catch
 * failures, print the stack trace and return null; all callers share the formatter objects,
 * including the one cached for the last pattern.
 */
package net.qualavik.naturalforms.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.qualavik.naturalforms.NaturalFormsApplication;

public class DateUtil {

    // Date formatter for MMMM dd, yyyy HH:mm
    public final static SimpleDateFormat DATE_FORMAT_MMDDYYYY_24HR = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.ENGLISH);

    // Date formatter for MMMM dd, yyyy hh:mm a
    public final static SimpleDateFormat DATE_FORMAT_MMDDYYYY_12HR = new SimpleDateFormat("MMMM dd, yyyy hh:mm aa", Locale.ENGLISH);

    /**
     * Not final; the static block sets it to GMT.
     */
    public static SimpleDateFormat TIME_FORMAT_HMS_12HR_GMT = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

    // Date formatter for hh:mm a
    public final static SimpleDateFormat TIME_FORMAT_HMS_12HR = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

    // Date formatter for dd-MMM-yy
    public final static SimpleDateFormat DATE_FORMAT_DMY_SHORT = new SimpleDateFormat("dd-MMM-yy", Locale.ENGLISH);

    public static SimpleDateFormat DATE_FORMAT_DMY_LONG_GMT = new SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH);
    // Date formatter for dd-MMM-yyyy
    public final static SimpleDateFormat DATE_FORMAT_DMY = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);

    public final static SimpleDateFormat DATE_FORMAT_DMY_WITH_TIMEZONE = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

    public static SimpleDateFormat DATE_FORMAT_LONG_WITH_TIMEZONE_GMT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

    public final static SimpleDateFormat DATE_FORMAT_JAVA = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);

    /**
     * Both use the device's default locale, so day and month names follow the user's language,
     * unlike the Locale.ENGLISH formatters.
     */
    public static final SimpleDateFormat DATE_FORMAT_LONG_WITH_DOW = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT_LONG_WITH_DIM = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
    public final static SimpleDateFormat DATE_FORMAT_US_SHORT = new SimpleDateFormat(
                "MM/dd/yy", Locale.getDefault());

    /**
     * Follows the device's short-date setting and needs the NaturalFormsApplication instance to
     * exist when this class is first loaded.
     */
    public final static SimpleDateFormat DATE_FORMAT_SYSTEM_SHORT = (SimpleDateFormat) DateFormat
            .getDateFormat(NaturalFormsApplication.GetInstance().getApplicationContext());

    public static SimpleDateFormat DATE_FORMAT_SYSTEM_SHORT_GMT = (SimpleDateFormat) DateFormat
            .getDateFormat(NaturalFormsApplication.GetInstance().getApplicationContext());


    // Date formatter for Thu, 07 Jun 2012 15:36:55 GMT
    public static SimpleDateFormat DATE_FORMAT_RFC1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    public static SimpleDateFormat DATE_FORMAT_ISO8601_A = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    public static SimpleDateFormat DATE_FORMAT_ISO8601_B = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

    /**
     * One-entry cache used by formatDate(String, String): the last pattern text and the formatter
     * built from it.
     */
    private static SimpleDateFormat lastDateFormat = null;
    private static String lastDateFormatString = null;

    static {
        // Runs after the field initializers above, since static initializers execute in textual
        // order, so every formatter it changes already exists.
        TimeZone utcTimeZone = TimeZone.getTimeZone("GMT");

        DATE_FORMAT_LONG_WITH_TIMEZONE_GMT.setTimeZone(utcTimeZone);
        DATE_FORMAT_DMY_LONG_GMT.setTimeZone(utcTimeZone);
        TIME_FORMAT_HMS_12HR_GMT.setTimeZone(utcTimeZone);
        DATE_FORMAT_SYSTEM_SHORT_GMT.setTimeZone(utcTimeZone);
        DATE_FORMAT_ISO8601_A.setTimeZone(utcTimeZone);
        DATE_FORMAT_ISO8601_B.setTimeZone(utcTimeZone);
        DATE_FORMAT_RFC1123.setTimeZone(utcTimeZone);
    }

    /**
     * Accepts only the "EEE, dd MMM yyyy HH:mm:ss zzz" layout read as GMT; null input or a parse
     * failure gives null.
     */
    public static Date getDateFromString(String date) {
        if (date != null) {
            try {
                Date formattedDate = DATE_FORMAT_LONG_WITH_TIMEZONE_GMT.parse(date);

                return formattedDate;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getStringFromDateGMT(Date date) {
        return DateUtil.getRFC1123FormatFromDateGMT(date);
    }

    public static String getDisplayFormatDate(String dateString, Context context) {

        // Read from the device settings on each call, so a changed clock preference takes effect
        // on the next row drawn.
        boolean is24HourFormat = DateFormat.is24HourFormat(context);

        // Null or text not in the Date.toString layout yields null here, and the method then
        // returns null.
        Date date = getRFC1123DateFromDateString(dateString);

        if (date != null) {
            SimpleDateFormat dateFormat = null;

            if (is24HourFormat) {
                dateFormat = DATE_FORMAT_MMDDYYYY_24HR;
            } else {
                dateFormat = DATE_FORMAT_MMDDYYYY_12HR;
            }

            try {
                return dateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    /**
     * Converts a "dd MMM yyyy HH:mm:ss zzz" string into the GMT long form; an unparseable string
     * leaves date null, so the result is null.
     */
    public static String getStringFromDateObject(String dateString) {
        Date date = null;

        if (dateString != null) {
            try {
                date = DATE_FORMAT_DMY_WITH_TIMEZONE.parse(dateString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return DateUtil.getRFC1123FormatFromDateGMT(date);
    }

    private static String getRFC1123FormatFromDateGMT(Date date) {


        String stringDate = null;

        if (date != null) {
            try {
                stringDate = DateUtil.DATE_FORMAT_LONG_WITH_TIMEZONE_GMT.format(date);
                // Removes every "+00:00" in the formatted text, so a zone printed as GMT+00:00
                // ends as GMT.
                stringDate = stringDate.replace("+00:00", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return stringDate;
    }

    private static Date getRFC1123DateFromDateString(String dateString) {
        Date date = null;

        if (dateString != null) {
            try {
                // Expects English day and month names in the Date.toString order, with the zone
                // before the year.
                date = DATE_FORMAT_JAVA.parse(dateString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Tries the formats in array order and returns the first result that parses and consumes the
     * whole string; a partial match, such as 8 of 11 characters, resets the shared position to 0
     * and moves on. value must be non-null, and an empty array or empty value gives null.
     */
    public static Date parseDate(String value, SimpleDateFormat[] formats) {
        ParsePosition pp = new ParsePosition(0);
        Date d = null;
        for (SimpleDateFormat sdf : formats) {
            d = sdf.parse(value, pp);
            if (d != null && pp.getIndex() == value.length()) {
                break;
            } else {
                d = null;
                pp.setIndex(0);
            }
        }

        return d;

    }

    public static String formatDate(String xformDate, SimpleDateFormat sdf) {
        // Parse the date using "the" parser and format using the passed in SDF.
        Date date = null;

        // Trimming keeps surrounding spaces from stopping the full-length match that parseDate
        // requires.
        String trimmed = (xformDate != null) ? xformDate.trim() : null;
        if (trimmed != null) {
            // Order matters: when a string fits more than one layout, dd-MMM-yyyy wins, then the
            // device short format, then RFC1123.
            date = parseDate(trimmed, new SimpleDateFormat[]{DATE_FORMAT_DMY,
                    DATE_FORMAT_SYSTEM_SHORT, DATE_FORMAT_RFC1123});
        }
        if (date != null) {
            try {
                return sdf.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String formatDate(String xformDate, String javaFormat) {
        // Check to see if the formatter has changed since last check.
        // Use a cached result if it hasn't
        if (!javaFormat.equals(lastDateFormatString)) {
            // A new formatter is built only when the pattern text differs from the previous
            // call's; the pattern is trimmed for compiling but stored untrimmed, so " d" and "d"
            // count as different. javaFormat must be non-null.
            lastDateFormat = new SimpleDateFormat(javaFormat.trim(), Locale.ENGLISH);
            lastDateFormatString = javaFormat;
        }
        return formatDate(xformDate, lastDateFormat);
    }

    public static boolean isValidDate(String date) {
        boolean dataValid = false;
        // True only when the whole string matches one of the three formats used by formatDate.
        if (parseDate(date, new SimpleDateFormat[]{DATE_FORMAT_DMY,
                DATE_FORMAT_SYSTEM_SHORT, DATE_FORMAT_RFC1123}) != null) {
            dataValid = true;
        }
        return dataValid;
    }

    public static Date formatTimeString(String time) {
        Date formattedTime = null;
        try {
            // Uses "hh:mm a"; a ParseException gives null.
            formattedTime = TIME_FORMAT_HMS_12HR.parse(time);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedTime;
    }

    public static Date formatPickerDate(String date) {
        date = (date != null) ? date.trim() : null;
        if (date != null) {
            Date formattedTime = null;
            try {
                // Trimmed input in "dd-MMM-yy"; null or unparseable text gives null, and the
                // two-digit year is resolved by SimpleDateFormat's century rule.
                formattedTime = DATE_FORMAT_DMY_SHORT.parse(date);

                return formattedTime;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns false only when parsing throws; null, empty or blank input returns true.
     * parse(String) may stop before the end, so trailing text after a valid time still passes.
     */
    public static boolean isTime12HoursFormat(String time) {
        try {
            time = (time != null) ? time.trim() : null;

            if (time != null && !time.equalsIgnoreCase("")) {
                Date formattedTime = TIME_FORMAT_HMS_12HR.parse(time);

                return true;
            }


        } catch (Exception e) {

            return false;
        }
        return true;
    }

    public static String formatTime(String time, String javaFormat) {

        // Falls back to the trimmed input when it cannot be reformatted
        String formattedTime = (time != null) ? time.trim() : null;
        String trimmedFormat = (javaFormat != null) ? javaFormat.trim() : null;

        // With no time or no target pattern, the trimmed input (possibly null or empty) is
        // returned unchanged.
        if (formattedTime == null || formattedTime.length() == 0 || trimmedFormat == null || trimmedFormat.length() == 0) return formattedTime;

        try {
            // On any parse or pattern failure formattedTime stays the trimmed input.
            Date date = TIME_FORMAT_HMS_12HR.parse(time);
            SimpleDateFormat targetFormat = new SimpleDateFormat(javaFormat, Locale.ENGLISH);
            formattedTime = targetFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedTime;
    }

    /**
     * Today's date in dd-MMM-yyyy using the default time zone; an empty string if formatting
     * throws.
     */
    public static String getCurrentDate() {
        Date date = new Date();
        String stringDate = "";
        try {
            stringDate = DateUtil.DATE_FORMAT_DMY.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringDate;
    }

}
