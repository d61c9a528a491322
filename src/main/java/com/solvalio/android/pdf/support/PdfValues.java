package com.solvalio.android.pdf.support;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.fonts.encoding.FontTextEncoder;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Methods for converting values to and from PdfObjects.
 */
public class PdfValues {
	public static final int LITERAL_FORMAT = 0;
	public static final int HEX_FORMAT = 1;

	/**
	 * Get the int value of a PdfObject or the default value if obj is null.
	 * 
	 * @param obj
	 *            Any PdfObject derivation or null
	 * @return The int value or the default value if the object is null
	 */
	public static int intOrDefault(PdfObject obj, int defaultVal) {
		return obj == null ? defaultVal : obj.intValue();
	}

	/**
	 * Convert a four element array of numbers into a RectF. This method is
	 * unflipped. That means in cases where y=0 is at the top the y1 number in
	 * the PdfArray is mapped to the top of the rect. If the four array numbers
	 * are out of order the y values are compared and the smaller of the two is
	 * used as the top. Likewise the x values are compare and the the smaller is
	 * used as the left.
	 * 
	 * @param array
	 *            the array of four numbers. The base order is x1, y1, x2, y2
	 * @return RectF object, or null if array is null.
	 */
	public static RectF toRectF(PdfArray array) throws PDFException {
		RectF result = null;

		if (array != null) {
			float x1 = GeometryUtils.toFloat(array.resolveElement(0));
			float y1 = GeometryUtils.toFloat(array.resolveElement(1));
			float x2 = GeometryUtils.toFloat(array.resolveElement(2));
			float y2 = GeometryUtils.toFloat(array.resolveElement(3));

			float width = x2 - x1;
			float height = y2 - y1;

			/*
			 * Fix reversed coordinates
			 */
			if (width < 0) {
				x1 = x1 + width;
				width = Math.abs(width);
			}
			if (height < 0) {
				y1 = y1 + height;
				height = Math.abs(height);
			}
			result = new RectF(x1, y1, x1 + width, y1 + height);
		}

		return result;
	}

	/**
	 * Convert a four element array of numbers into a RectF. This method is
	 * flipped, i.e. the y coordinates are mirrored within page_h.
	 * 
	 * @param array
	 *            the array of four numbers. The base order is x1, y1, x2, y2
	 * @return RectF object, or null if array is null.
	 */
	public static RectF toFlippedRectF(PdfArray array, float page_h)
			throws PDFException {
		RectF result = null;

		if (array != null) {
			float x1 = GeometryUtils.toFloat(array.resolveElement(0));
			float y1 = GeometryUtils.toFloat(array.resolveElement(1));
			float x2 = GeometryUtils.toFloat(array.resolveElement(2));
			float y2 = GeometryUtils.toFloat(array.resolveElement(3));

			float width = x2 - x1;
			float height = y2 - y1;

			/*
			 * Fix reversed coordinates
			 */
			if (width < 0) {
				x1 = x1 + width;
				width = Math.abs(width);
			}
			if (height < 0) {
				y1 = y1 + height;
				height = Math.abs(height);
			}

			y1 = page_h - (y1 + height);
			result = new RectF(x1, y1, x1 + width, y1 + height);
		}

		return result;
	}

	/**
	 * convert a set of coordinate to a PdfArray. This method is unflipped. In
	 * this method the order of coordinates within the array will be in the
	 * following order x1, y1, x2, y2. No sanity checking is done to ensure x1
	 * represents the left of a rectangle y1 represents the top of a rectangle
	 * etc.
	 * 
	 * @param x1
	 *            coordinate
	 * @param y1
	 *            coordinate
	 * @param x2
	 *            coordinate
	 * @param y2
	 *            coordinate
	 */
	public static PdfArray coordsToPdfArray(float x1, float y1, float x2,
			float y2) {
		PdfArray array = new PdfArray();

		array.addElement(new PDFNumber(x1));
		array.addElement(new PDFNumber(y1));
		array.addElement(new PDFNumber(x2));
		array.addElement(new PDFNumber(y2));

		return array;
	}

	/**
	 * Convert a rect to a PdfArray. This method is unflipped. The rect is
	 * represneted by in the following order
	 * <li>left</li>
	 * <li>top</li>
	 * <li>right</li>
	 * <li>bottom</li>
	 * 
	 * @param rect
	 *            Any rect
	 * @return PdfArray with four PDFNumbers in the following order left, top,
	 *         right, bottom
	 */
	public static PdfArray rectToPdfArray(RectF rect) {
		PdfArray array = new PdfArray();

		array.addElement(new PDFNumber(rect.left));
		array.addElement(new PDFNumber(rect.top));
		array.addElement(new PDFNumber(rect.right));
		array.addElement(new PDFNumber(rect.bottom));

		return array;
	}

	/**
	 * Convert a rect to a PdfArray. This method is flipped. The suppled rect is
	 * flipped around the middle of page_h and the resulting rect is returned as
	 * a PdfArray. The rect as represented by in the following order
	 * <li>left</li>
	 * <li>top</li>
	 * <li>right</li>
	 * <li>bottom</li>
	 * 
	 * @param rect
	 *            Any rect
	 * @param page_h
	 *            native page height in pdf units
	 * @return PdfArray with four PDFNumbers in the following order left, top,
	 *         right, bottom
	 */
	public static PdfArray flippedRectToPdfArray(RectF rect, float page_h) {
		PdfArray array = new PdfArray();

		array.addElement(new PDFNumber(rect.left));
		array.addElement(new PDFNumber(page_h - rect.bottom));
		array.addElement(new PDFNumber(rect.right));
		array.addElement(new PDFNumber(page_h - rect.top));

		return array;
	}

	/**
	 * Convert a date to a PDF date representation.
	 */
	public static PdfString toPdfDate(Date date) {
		String result = "D:";

		result += new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		int offsetSeconds = TimeZone.getDefault().getOffset(date.getTime()) / 1000;

		if (offsetSeconds > 0)
			result += '+';
		else if (offsetSeconds < 0) {
			result += '-';
			offsetSeconds *= -1;
		} else
			result += 'Z';

		DecimalFormat df = new DecimalFormat("00");
		result += df.format(offsetSeconds / 3600) + '\'';
		result += df.format((offsetSeconds % 3600) / 60) + '\'';

		return new PdfString(result);
	}

	/**
	 * Get the unicode string held by a PdfString object. It handles both
	 * PDFDocEncoding and UTF-16 style unicode strings.
	 * 
	 * @return String representation of string in PDFDocEncoding or UTF-16
	 */
	public static String toTextString(PdfString obj) {
		String textString = null;

		if (obj != null) {
			textString = decodeUtf16(obj.getString());
		}
		return textString;
	}

	/**
	 * Utility method to encode a string as a literal or hex string and wrap it
	 * using () or {@literal <>}
	 * 
	 * @param text
	 *            the text to encode
	 * @param format
	 *            LITERAL_FORMAT or HEX_FORMAT
	 * @return the encoded string
	 */
	public static String encodeString(String text, int format) {
		StringBuffer sb = new StringBuffer();

		if (format == LITERAL_FORMAT) {
			sb.append('(');

			for (int i = 0, imax = text.length(); i < imax; ++i) {
				char ch = text.charAt(i);
				if (ch == '(' || ch == ')' || ch == '\\')
					sb.append('\\');

				if (ch == '\n')
					sb.append("\\n");
				else if (ch == '\r')
					sb.append("\\r");
				else if (ch == '\t')
					sb.append("\\t");
				else if (ch == '\b')
					sb.append("\\b");
				else if (ch == '\f')
					sb.append("\\f");
				else
					sb.append(ch);
			}
			sb.append(')');
		} else {
			sb.append('<');

			for (int i = 0, imax = text.length(); i < imax; ++i) {
				int val = text.charAt(i) & 0xff;
				if (val < 0x10)
					sb.append('0');
				sb.append(Integer.toHexString(val));
			}

			sb.append('>');
		}

		return sb.toString();
	}

	/**
	 * Parse a PDF date string of the form D:YYYYMMDDHHmmSSOHH'mm'. Only the
	 * year is required; a missing month or day defaults to 1 and missing time
	 * fields default to 0. If no '+' or '-' offset is given the time is taken
	 * as GMT.
	 * 
	 * @param date
	 *            PDF date string
	 * @return the parsed Date, or null if the string does not start with "D:"
	 *         or is shorter than six characters
	 */
	public static Date parsePdfDate(String date) {
		if (date.startsWith("D:") && date.length() >= 6) {
			int year = GeometryUtils.toInt(date.substring(2, 6));
			int month = 1;
			int day = 1;
			int hour = 0;
			int min = 0;
			int sec = 0;
			TimeZone tz = TimeZone.getTimeZone("GMT");
			if (date.length() >= 8)
				month = GeometryUtils.toInt(date.substring(6, 8));
			if (date.length() >= 10)
				day = GeometryUtils.toInt(date.substring(8, 10));
			if (date.length() >= 12)
				hour = GeometryUtils.toInt(date.substring(10, 12));
			if (date.length() >= 14)
				min = GeometryUtils.toInt(date.substring(12, 14));
			if (date.length() >= 16)
				sec = GeometryUtils.toInt(date.substring(14, 16));
			if (date.length() >= 19) {
				char tzSign = date.charAt(16);
				if (tzSign == '+' || tzSign == '-') {
					String tzid = "GMT" + tzSign + date.substring(17, 19);
					if (date.length() >= 21)
						tzid += ':' + (date.charAt(19) == '\'' ? date.substring(
								20, 22) : date.substring(19, 21));
					tz = TimeZone.getTimeZone(tzid);
				}
			}

			GregorianCalendar result = new GregorianCalendar(tz);
			result.set(year, month - 1, day, hour, min, sec);
			result.set(Calendar.MILLISECOND, 0);
			return new Date(result.getTime().getTime());
		} else {
			return null;
		}
	}

	/**
	 * Convert a RectF to a PDF array of the form [ x, y, w, h ].
	 * 
	 * @param rect
	 *            Any rect
	 * @return PdfArray with four PDFNumbers in the order left, top, width,
	 *         height
	 */
	public static PdfArray rectToXywhArray(RectF rect) {
		PdfArray array = new PdfArray();
		array.addElement(new PDFNumber(rect.left));
		array.addElement(new PDFNumber(rect.top));
		array.addElement(new PDFNumber(rect.width()));
		array.addElement(new PDFNumber(rect.height()));
		return array;
	}

	/**
	 * Encode the passed text into bytes using the shared font text encoder.
	 * 
	 * @param text
	 *            the text to encode
	 * @return the encoded bytes
	 */
	public static byte[] toFontBytes(String text) {
		return FontTextEncoder.getInstance().encode(text, false);
	}
	
	/**
	 * Decode the passed string which may be encoded in PDFDocEncoding or be a
	 * UTF-16 class unicode string.
	 * 
	 * @param pdfStr
	 *            Of the form output by StringBuffer.toString() or
	 *            PdfString.getString()
	 * @return Decoded unicode string
	 */
	public static String decodeUtf16(String pdfStr) {
		if (pdfStr == null) {
			return null;
		}
		if (pdfStr.length() < 2) {
			return pdfStr;
		}

		if (pdfStr.charAt(0) == 254 && pdfStr.charAt(1) == 255) {
			byte[] data = new byte[pdfStr.length()];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) pdfStr.charAt(i);
			}
			try {
				return new String(data, 2, data.length - 2, "UTF-16");
			} catch (UnsupportedEncodingException e) {
				return pdfStr;
			}
		} else {
			return pdfStr;
		}
	}

}
