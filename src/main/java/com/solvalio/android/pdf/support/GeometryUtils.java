/*
 * Static helpers that coerce loosely typed values (PDF number objects, boxed numbers, strings) to
 * float, int, double and boolean, compare and test them with null-tolerant rules, and escape or
 * unescape the five XML special characters. The same class builds Android rotation matrices that
 * keep a rotated box in positive coordinates, and handles byte/char/hex conversion, number
 * formatting and file-name parsing. The escape and unescape tables are filled once in the static
 * initializer and only read afterwards. Most conversions fall back to 0, null or a default instead
 * of throwing, so callers can pass raw dictionary values directly.
 */
package com.solvalio.android.pdf.support;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdfProcess.PDFPage;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class GeometryUtils {
	public static final int VALUE_ONE = 1;
	public static final int VALUE_TWO = 2;
	public static final int VALUE_ZERO = 0;

	public static final Character CARRIAGE_RETURN = new Character((char) 13);
	public static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3',
		'4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	public static final String QUOTE = "\"";

	public static final String AMPERSAND = "&";
	public static final String GREATER_THAN = ">";
	public static final String LESS_THAN = "<";
	public static final String APOSTROPHE = "'";

	public static String SCHEMA_NAME = "Schema";
	public static String INCLUDE_ROOT_NAME = "IncludeRoot";
	public static final String TRUE_TEXT = "True";
	public static final String FALSE_TEXT = "False";
	public static final String ONE_TEXT = "1";
	public static final String ZERO_TEXT = "0";

	/**
	 * Opaque mid gray, RGB 102,102,102 (0x666666).
	 */
	public static final int GRAY_COLOR = Color.argb(255, 102, 102, 102);

	/**
	 * One shared SecureRandom serves every randomBytes call.
	 */
	private static Random random = new SecureRandom();

	/**
	 * Maps each special character to its entity; UNESCAPE_TABLE holds the same pairs reversed.
	 * Both are keyed by one-character strings, not chars.
	 */
	private static Hashtable ESCAPE_TABLE = new Hashtable();
	private static Hashtable UNESCAPE_TABLE = new Hashtable();
	private static DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.00");

	static {
		ESCAPE_TABLE.put(AMPERSAND, "&amp;");
		UNESCAPE_TABLE.put("&amp;", AMPERSAND);
		ESCAPE_TABLE.put(GREATER_THAN, "&gt;");
		UNESCAPE_TABLE.put("&gt;", GREATER_THAN);
		ESCAPE_TABLE.put(APOSTROPHE, "&apos;");
		UNESCAPE_TABLE.put("&apos;", APOSTROPHE);
		ESCAPE_TABLE.put(QUOTE, "&quot;");
		UNESCAPE_TABLE.put("&quot;", QUOTE);
		ESCAPE_TABLE.put(LESS_THAN, "&lt;");
		UNESCAPE_TABLE.put("&lt;", LESS_THAN);
	}

	/**
	 * Studio-range luma from 0–255 RGB: black gives 16 and white gives 0.859 * 255 + 16 = 235.
	 */
	public static double luma(double r, double g, double b) {
		return 0.257 * r + 0.504 * g + 0.098 * b + 16;
	}

	/**
	 * Java's % keeps the sign of the dividend, so negative remainders are shifted up: -90 becomes
	 * 270, and 450 becomes 90.
	 */
	public static float normalizeAngle(float fAngle) {
		float fTranslatedAngle = fAngle % 360;
		return fTranslatedAngle < 0 ? 360 + fTranslatedAngle : fTranslatedAngle;
	}

	/**
	 * A rotation that is not a multiple of 180 (90, 270) swaps the displayed width and height;
	 * rotatedPageWidth is the mirror of this.
	 */
	public static float rotatedPageHeight(PDFPage Page) {
		return Page.getPageRotation() % 180 == 0 ? Page.getDisplayHeight()
				: Page.getDisplayWidth();
	}

	/**
	 * Converts through toFloat, so null or unparseable input counts as 0 before being limited to
	 * [x, y]; if x > y the result is always y.
	 */
	public static float clamp(Object o, float x, float y) {
		return Math.min(y, Math.max(x, toFloat(o)));
	}

	public static int toIntOrDefault(Object o, int iDefaultValue) {
		return o == null ? iDefaultValue : toInt(o);
	}

	/**
	 * Nulls sort before everything else. Mismatched Comparables that throw ClassCastException, and
	 * non-Comparables, fall through to comparing their string forms.
	 */
	public static int compareObjects(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		} else if (o1 instanceof Comparable && o2 instanceof Comparable) {
			try {
				return ((Comparable) o1).compareTo(o2);
			} catch (ClassCastException ccex) {
				// ignore, handled below
			}
		}

		return o1.toString().compareTo(o2.toString());
	}

	/**
	 * Lowercases with the default locale before comparing; nulls sort first, as in compareObjects.
	 */
	public static int compareIgnoreCase(String str1, String str2) {
		if (str1 == null && str2 == null) {
			return 0;
		} else if (str1 == null) {
			return -1;
		} else if (str2 == null) {
			return 1;
		} else
			return str1.toString().toLowerCase()
					.compareTo(str2.toString().toLowerCase());
	}

	/**
	 * Each comma and each space is a separate delimiter, so "0, 0, 10, 20" yields four tokens.
	 * Extra tokens are ignored, fewer than four give null, and non-numeric tokens throw
	 * NumberFormatException.
	 */
	public static RectF parseRect(String sRect) {
		RectF rect = null;
		if (sRect != null) {
			StringTokenizer tok = new StringTokenizer(sRect, ", ");
			if (tok.countTokens() >= 4) {
				float left = Float.parseFloat(tok.nextToken());
				float top = Float.parseFloat(tok.nextToken());
				float right = Float.parseFloat(tok.nextToken());
				float bottom = Float.parseFloat(tok.nextToken());
				rect = new RectF(left, top, right, bottom);
			}
		}
		return rect;
	}

	/**
	 * Rotates about the origin, then shifts the source box so its rotated image lands in positive
	 * coordinates. For 100x50 at 90 degrees the corner maps to (-50, 100); x < 0 adds a
	 * pre-translation of (0, -50), so source (0, 0) ends at (50, 0). The returned point is the
	 * rotated corner before any shift.
	 */
	public static TransformedRect buildRotationTransform(float fAngle,
			float fWidth, float fHeight) {
		Matrix mt = new Matrix();
		mt.setRotate(fAngle);
		TransformedRect xr = new TransformedRect();
		xr.matrix = mt;
		float[] tp = { fWidth, fHeight };
		xr.matrix.mapPoints(tp);
		xr.point = new PointF(tp[0], tp[1]);
		if (xr.point.x < 0) {
			xr.matrix.preTranslate(0, -fHeight);
		}
		if (xr.point.y < 0) {
			xr.matrix.preTranslate(-fWidth, 0);
		}
		return xr;
	}

	/**
	 * Same as buildRotationTransform with a uniform scale applied before rotation. The
	 * pre-translations use the unscaled size because they act in source space, ahead of the scale.
	 */
	public static TransformedRect buildScaledRotationTransform(float fAngle,
			float fScale, float fWidth, float fHeight) {
		TransformedRect xr = new TransformedRect();
		Matrix mt = new Matrix();
		mt.setRotate(fAngle);
		mt.preScale(fScale, fScale);
		xr.matrix = mt;
		float[] tempPoint = { fWidth, fHeight };
		xr.matrix.mapPoints(tempPoint, tempPoint);
		xr.point = new PointF(tempPoint[VALUE_ZERO], tempPoint[VALUE_ONE]);
		if (xr.point.x < 0) {
			xr.matrix.preTranslate(0, -fHeight);
		}

		if (xr.point.y < 0) {
			xr.matrix.preTranslate(-fWidth, 0);
		}
		return xr;
	}

	/**
	 * Unlike buildRotationTransform, the shift amounts come from the magnitudes of the rotated
	 * corner instead of the rect's own width and height.
	 */
	public static TransformedRect buildRotationTransformForRect(float fAngle,
			RectF Rect) {
		Matrix mt = new Matrix();
		mt.setRotate(fAngle);
		TransformedRect xr = new TransformedRect();
		xr.matrix = mt;
		float[] tp = { Rect.width(), Rect.height() };
		xr.matrix.mapPoints(tp, tp);
		xr.point = new PointF(tp[0], tp[1]);
		if (xr.point.x < 0) {
			xr.matrix.preTranslate(0, -Math.abs(xr.point.y));
		}
		if (xr.point.y < 0) {
			xr.matrix.preTranslate(-Math.abs(xr.point.x), 0);
		}
		return xr;
	}

	/**
	 * Sizes under 1024 print the raw double, e.g. "500.0b"; larger sizes use two decimals, e.g.
	 * 1536 gives "1.50kb".
	 */
	public static String formatByteSize(double dSize) {
		String retval = "";
		if (dSize < 1024) {
			retval = dSize + "b";
		} else if (dSize < 1024 * 1024) {
			String fileSize = TWO_DECIMAL_FORMAT.format(dSize / 1024);
			retval = fileSize + "kb";
		} else {
			String fileSize = TWO_DECIMAL_FORMAT.format(dSize / (1024 * 1024));
			retval = fileSize + "mb";
		}
		return retval;
	}

	/**
	 * The pattern of iDigits zeros sets a minimum width only: (7, 3) gives "007", and 12345 with 3
	 * digits stays "12345".
	 */
	public static String formatWithDigits(int iValue, int iDigits) {
		String sVal = "";
		for (int i = 0; i < iDigits; i++)
			sVal += '0';

		DecimalFormat df = new DecimalFormat(sVal);

		return df.format(iValue);
	}

	/**
	 * Writes left, top, width, height, which is not the left, top, right, bottom order that
	 * parseRect reads.
	 */
	public static String rectToString(RectF Rect) {
		String sRect = null;
		if (Rect != null)
			sRect = Rect.left + "," + Rect.top + "," + Rect.width() + ","
					+ Rect.height();
		return sRect;
	}

	public static String toStringOrNull(Object o) {
		return o != null ? o.toString() : null;
	}

	/**
	 * Compares string forms, so Integer 1 and "1" are equal.
	 */
	public static boolean equalObjects(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return true;
		} else if (o1 == null || o2 == null) {
			return false;
		}

		return o1.toString().equals(o2.toString());
	}

	/**
	 * Scanning resumes after the inserted replacement, so a replacement that contains the pattern
	 * is not replaced again: ("aa", "a", "ab") gives "abab". Null or empty source or pattern
	 * returns source unchanged.
	 */
	public static String replaceAll(String source, String pattern,
			String replacement) {
		if (source != null && source.length() > 0 && pattern != null
				&& pattern.length() > 0) {
			int nStrPos = 0;
			int nIndex = -1;
			while ((nIndex = source.indexOf(pattern, nStrPos)) >= nStrPos) {
				source = source.substring(0, nIndex) + replacement
						+ source.substring(nIndex + pattern.length());
				nStrPos = nIndex + replacement.length();
			}

		}
		return source;
	}

	/**
	 * Exclude lists the one-character keys to leave alone. Blank input, including whitespace-only
	 * text, returns "".
	 */
	public static String xmlEscape(String sText, Vector Exclude) {
		String sRet = null;

		if (!isBlank(sText)) {
			// "&" goes first so that the entities added for the other characters are not escaped again
			if (Exclude == null || !Exclude.contains(AMPERSAND))
				sText = replaceAll(sText, AMPERSAND,
						toStringOrNull(ESCAPE_TABLE.get(AMPERSAND)));

			// The remaining entities introduce only '&', which is skipped here, so the Hashtable's
			// unspecified key order does not matter.
			Enumeration e = ESCAPE_TABLE.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				String sStringKey = toStringOrNull(key);

				if (!AMPERSAND.equals(sStringKey)
						&& (Exclude == null || !Exclude.contains(sStringKey)))
					sText = replaceAll(sText, sStringKey,
							toStringOrNull(ESCAPE_TABLE.get(key)));
			}
			sRet = sText;
		} else {
			sRet = "";
		}
		return sRet;
	}

	/**
	 * Two uppercase hex digits per byte, with a leading zero below 16; bytesToUpperHex gives the
	 * same output from a lookup table.
	 */
	public static String toHexString(byte[] array) {
		if (array == null)
			return null;

		StringBuffer buffer = new StringBuffer(array.length * 2);
		for (int i = 0; i < array.length; i++) {
			int v = array[i] & 0xFF;
			if (v < 16)
				buffer.append('0');
			buffer.append(Integer.toHexString(v).toUpperCase());
		}
		return buffer.toString();
	}

	/**
	 * Inserts the source elements in order, starting at nPos; a position past the end of vDst does
	 * nothing.
	 */
	public static void insertAll(Vector vDst, Vector vSrc, int nPos) {
		if (vDst == null || vSrc == null || vDst.size() < nPos)
			return;

		for (int i = 0; i < vSrc.size(); ++i) {
			Object o = vSrc.get(i);
			vDst.insertElementAt(o, nPos + i);
		}
	}

	public static boolean isDigit(int iCode) {
		if (iCode >= '0' && iCode <= '9')
			return true;
		return false;
	}

	/**
	 * Only "false" or "0" (any case) count as false, so "abc" gives true here, whereas toBoolean
	 * gives false for it.
	 */
	public static boolean toBooleanOrDefault(Object o, boolean bDefaultValue) {
		return o == null ? bDefaultValue : !isFalse(o);

	}

	/**
	 * Returns 16 fresh bytes on each call.
	 */
	public static byte[] randomBytes() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Keeps only the low 8 bits of each char; bytesToChars reverses this as unsigned values 0–255.
	 */
	public static byte[] charsToBytes(char[] array) {
		byte[] byteArray = new byte[array.length];
		for (int i = 0; i < array.length; i++)
			byteArray[i] = (byte) (array[i]);
		return byteArray;
	}

	public static float[] toFloatArray(PdfArray Array) throws PDFException {
		float[] f = new float[Array.size()];

		for (int i = 0; i < f.length; i++) {
			f[i] = toFloat(Array.resolveElement(i));
		}

		return f;
	}

	public static float rotatedPageWidth(PDFPage Page) {
		return Page.getPageRotation() % 180 == 0 ? Page.getDisplayWidth()
				: Page.getDisplayHeight();
	}

	/**
	 * PDF number types are checked before java.lang.Number; any other object is parsed from its
	 * string form. Null or unparseable input yields 0.
	 */
	public static float toFloat(Object o) {
		if (o != null) {
			if (o instanceof PDFNumber) {
				return (float) (((PDFNumber) o).doubleValue());
			} else if (o instanceof PdfInteger2) {
				return (float) (((PdfInteger2) o).getValue());
			} else if (o instanceof Number) {
				return ((Number) o).floatValue();
			} else {
				try {
					return (Double.valueOf(o.toString())).floatValue();
				} catch (Exception ex) {
					// ignore, return 0 below
				}
			}

		}

		return 0;
	}

	/**
	 * "&amp;" is decoded last so "&amp;lt;" becomes "&lt;" rather than "<". Blank input is
	 * returned as given, null included, unlike xmlEscape.
	 */
	public static String xmlUnescape(String sText) {
		String sRet = null;

		if (!isBlank(sText)) {
			Enumeration e = UNESCAPE_TABLE.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				if (!"&amp;".equals(key))
					sText = replaceAll(sText, toStringOrNull(key),
							toStringOrNull(UNESCAPE_TABLE.get(key)));
			}
			// "&amp;" goes last so that its result is not unescaped again
			sText = replaceAll(sText, "&amp;",
					toStringOrNull(UNESCAPE_TABLE.get("&amp;")));
			sRet = sText;
		} else {
			sRet = sText;
		}

		return sRet;
	}

	/**
	 * Masks with 0xFF so negative bytes become 128–255 instead of sign-extended chars;
	 * bytesToCharArray does the same.
	 */
	public static char[] bytesToChars(byte[] array) {
		char[] charArray = new char[array.length];
		for (int i = 0; i < array.length; i++)
			charArray[i] = (char) (array[i] & 0xFF);

		return charArray;
	}

	public static DecimalFormat zeroPadFormatter(int len) {
		String sFormat = "";
		for (int i = 0; i < len; i++)
			sFormat += '0';
		return new DecimalFormat(sFormat);
	}

	public static boolean equalsIgnoreCaseObjects(Object o1, Object o2) {
		if (o1 == null && o2 == null) {
			return true;
		} else if ((o1 != null && o2 == null) || (o1 == null && o2 != null)) {
			return false;
		}

		return o1.toString().equalsIgnoreCase(o2.toString());
	}

	/**
	 * Narrowing truncates toward zero: "3.9" gives 3 and "-3.9" gives -3. Null or unparseable
	 * input gives 0.
	 */
	public static int toInt(Object o) {
		if (o != null) {
			if (o instanceof PDFNumber) {
				return (int) (((PDFNumber) o).doubleValue());
			} else if (o instanceof PdfInteger2) {
				return ((PdfInteger2) o).getValue();
			} else if (o instanceof Number) {
				return ((Number) o).intValue();
			} else {
				try {
					return (Double.valueOf(o.toString())).intValue();
				} catch (Exception ex) {
					// ignore, return 0 at the end
				}
			}
		}

		return 0;
	}

	/**
	 * Returns the lowercased text after the last dot: "report.PDF" gives "pdf".
	 */
	public static String fileExtension(String file) {
		if (file == null)
			return null;
		String ext = "";
		int pos = file.lastIndexOf('.');
		// No dot, a leading dot (".profile") or a trailing dot ("a.") all give "".
		if (pos <= -1 || pos <= 0 || pos >= file.length() - 1)
			return ext;
		return file.substring(pos + 1).toLowerCase();
	}

	public static String bytesToUpperHex(byte[] array) {
		final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] chars = new char[array.length * 2];
		for (int i = 0; i < array.length; i++) {
			int v = array[i] & 0xFF;
			chars[i * 2] = hexArray[v >>> 4];
			chars[i * 2 + 1] = hexArray[v & 0x0F];
		}

		return new String(chars);
	}

	public static boolean isHexDigit(int nCode) {
		return (isDigit(nCode) || (nCode >= 'a' && nCode <= 'f') || (nCode >= 'A' && nCode <= 'F'));
	}

	/**
	 * Maps '0'–'9' to 0–9 and 'a'–'f' in either case to 10–15, e.g. 'b' gives 11; anything else
	 * gives -1.
	 */
	public static int hexDigitValue(int nCode) {
		if (nCode >= '0' && nCode <= '9')
			return nCode - '0';

		if (nCode >= 'A' && nCode <= 'F') {
			return nCode - 'A' + 10;
		}

		if (nCode >= 'a' && nCode <= 'f') {
			return nCode - 'a' + 10;
		}

		return -1;
	}

	/**
	 * Cuts at the last dot: "a.b.c" gives "a.b", and a name without a dot is returned whole.
	 */
	public static String stripExtension(String fileName) {
		int extension = fileName.lastIndexOf(".");
		int nameLen = extension > -1 ? extension : fileName.length();
		fileName = fileName.substring(0, nameLen);
		return fileName;
	}

	/**
	 * A PdfBoolean gives its own value; otherwise only "true" or "1" in any case count as true.
	 */
	public static boolean toBoolean(Object o) {
		if (o instanceof PdfBoolean)
			return ((PdfBoolean) o).getValue();
		return o != null
				&& (equalsIgnoreCaseObjects(TRUE_TEXT, o) || equalsIgnoreCaseObjects(
						ONE_TEXT, o));
	}

	public static char[] bytesToCharArray(byte[] bytes) {
		char[] charArray = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			charArray[i] = (char) (bytes[i] & 0xFF);
		}

		return charArray;
	}

	public static String trimOrNull(String sVal) {
		return (sVal != null) ? sVal.trim() : null;
	}

	/**
	 * Whitespace-only string forms count as blank.
	 */
	public static boolean isBlank(Object o) {
		if (o == null)
			return true;

		return o.toString().trim().length() == 0;
	}

	public static boolean isFalse(Object o) {
		return (o != null && (equalsIgnoreCaseObjects(FALSE_TEXT, o) || equalsIgnoreCaseObjects(
				ZERO_TEXT, o)));
	}

	public static String toStringOrEmpty(Object o) {
		return (o != null) ? o.toString() : "";
	}

	/**
	 * Accepts whatever Double.valueOf accepts, including "1e3", "NaN" and values with surrounding
	 * spaces.
	 */
	public static boolean isNumeric(Object o) {
		if (o == null)
			return false;

		try {
			Double.valueOf(o.toString());
			return true;
		} catch (Exception ex) {
			// not a number
		}
		return false;
	}

	/**
	 * Same type order and zero fallback as toFloat, without narrowing.
	 */
	public static double toDouble(Object o) {
		if (o != null) {
			if (o instanceof PDFNumber) {
				return ((PDFNumber) o).doubleValue();
			} else if (o instanceof PdfInteger2) {
				return ((PdfInteger2) o).getValue();
			} else if (o instanceof Number) {
				return ((Number) o).doubleValue();
			} else {
				try {
					return Double.valueOf(o.toString());
				} catch (Exception ex) {
					// ignore, return 0 below
				}
			}

		}

		return 0;
	}
}
