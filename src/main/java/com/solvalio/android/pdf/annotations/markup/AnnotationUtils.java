/*
 * Converts annotation data between PDF objects and other forms. It reads PDF color arrays into
 * packed ARGB ints, border-style dictionaries into Android paints and back, and normal, rollover
 * and down appearance streams into an AnnotationContent. Element-tree helpers read and write
 * attributes, ink gestures, flag lists, colors and inline streams. Number, point and color strings
 * are parsed into PDF arrays and numbers. All methods are static and keep no state apart from the
 * shared DECIMAL_FORMAT, which always uses a US locale so decimals are written with a dot.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.graphics.DashedPathEffect;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.AnnotationContent;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.support.ByteAccumulator;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.xml.PdfDict;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Utilities for annotation parsing and writing...
 *
 */
public class AnnotationUtils {

	/**
	 * border color.
	 */
	public static final String BORDER_COLOR = "BC";

	/**
	 * border style name.
	 */
	public static final String STYLE = "S";

	/**
	 * fill color.
	 */
	public static final String FILL_COLOR = "F";

	/**
	 * rollover appearance.
	 */
	public static final String ROLLOVER_APPEARANCE = "R";

	/**
	 * alpha value.
	 */
	public static final String OPACITY = "CA";

	/**
	 * Annotation's appearance dict.
	 */
	public static final String APPEARANCE = "AP";

	/**
	 * background color.
	 */
	public static final String BACKGROUND = "BG";

	/**
	 * line thickness.
	 */
	public static final String WIDTH = "W";

	/**
	 * Temp format for writing out values.
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0###", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$

	/**
	 * Convert a color space object into a color integer...
	 * 
	 * @throws PDFException
	 * 
	 */
	static int toColor(PdfArray channelArr) throws PDFException, InvalidColorException {
		// The number of components picks the color space: 1 is gray, 3 is RGB and 4 is CMYK, which
		// is converted through PdfViewerSupport.
		if (channelArr != null) {
			if (channelArr.size() == 1) {
				// gray
				int channel = (int) (GeometryUtils.toFloat(channelArr.resolveElement(0)) * 255.0f);
				// The gray value is scaled to 0–255 and copied into all three channels at full
				// alpha; for example [0.5] gives channel 127.
				return Color.argb(255, channel, channel, channel);
			} else if (channelArr.size() == 3) {
				// rgb
				return Color.argb(255, (int) (GeometryUtils.clamp(channelArr.resolveElement(0), 0.0f, 1.0f) * 255.0f),
						(int) (GeometryUtils.clamp(channelArr.resolveElement(1), 0.0f, 1.0f) * 255.0f),
						(int) (GeometryUtils.clamp(channelArr.resolveElement(2), 0.0f, 1.0f) * 255.0f));
			} else if (channelArr.size() == 4) {
				// cmyk
				return CmykColorSpace.getInstance()
						.toRgb(new float[] { GeometryUtils.clamp(channelArr.resolveElement(0), 0.0f, 1.0f),
								GeometryUtils.clamp(channelArr.resolveElement(1), 0.0f, 1.0f),
								GeometryUtils.clamp(channelArr.resolveElement(2), 0.0f, 1.0f),
								GeometryUtils.clamp(channelArr.resolveElement(3), 0.0f, 1.0f) });
			}
		}
		// Reached for a null array or for any other component count, such as an empty array or one
		// with two entries.
		throw new InvalidColorException();

	}

	/**
	 * Create a paint object that reflects the border width and style (solid or dash) of an annotation.
	 * 
	 * @param bs
	 *            border style object
	 * @return paint.
	 * 
	 * @throws PDFException
	 */
	static Paint toPaint(PdfDictionary bs) throws PDFException {
		// Without a border-style dictionary, a 1-unit solid square-capped stroke is returned.
		if (bs != null) {
			float lineWidth = 1.0f;

			// W is optional, and the width defaults to 1.
			if (bs.getResolved(WIDTH) != null) {
				lineWidth = GeometryUtils.toFloat(bs.getResolved(WIDTH));
			}

			// Only style /D gives a dashed paint, and only when a D array is present; every other
			// style falls through to a solid stroke.
			if (bs.getResolved(STYLE) != null && ((PdfName) bs.getResolved(STYLE)).isKey("D")) { //$NON-NLS-1$
				PdfArray dashes = (PdfArray) bs.getResolved("D"); //$NON-NLS-1$
				if (dashes != null) {
					float prms[] = new float[dashes.size()];
					for (int i = 0; i < dashes.size(); ++i) {
						prms[i] = GeometryUtils.toFloat(dashes.resolveElement(i));
					}
					// Each dash array entry becomes one interval, in order, with butt caps and a
					// zero phase.
					return DrawingUtil.createDashPaint(lineWidth, Cap.BUTT, Join.MITER, prms, 0f);
				}
			}
			// A solid stroke uses square caps, unlike the dashed case.
			return DrawingUtil.createStrokePaint(lineWidth, Cap.SQUARE, Join.MITER);
		}
		return DrawingUtil.createStrokePaint(1.0f, Cap.SQUARE, Join.MITER);
	}

	public static AnnotationContent buildAppearance(PdfDictionary dict, GraphicsState fromState, PageResources fromResources,
			RectF bbox) throws PDFException {
		// Only the normal (N) entry decides the shape: either a single stream or a dictionary of
		// streams keyed by appearance state.
		PdfObject ap = dict.getResolved("N"); //$NON-NLS-1$
		// Single-stream case: the rollover (R) and down (D) appearances are loaded only when
		// present, and are drawn against the same state, resources and bbox.
		if (ap instanceof PDFStream) {
			AppearanceDrawable primary = fromState.getFormFactory().create((PDFStream) ap, fromState, fromResources,
					bbox);
			AnnotationContent content = new AnnotationContent(primary);
			PDFStream rollover = (PDFStream) dict.getResolved(AnnotationUtils.ROLLOVER_APPEARANCE);
			if (rollover != null) {
				content.setCurrent(fromState.getFormFactory().create(rollover, fromState, fromResources, bbox));
			}
			PDFStream value = (PDFStream) dict.getResolved("D"); //$NON-NLS-1$
			if (value != null) {
				content.setValue(fromState.getFormFactory().create(value, fromState, fromResources, bbox));
			}
			return content;
		} else if (ap instanceof PdfDictionary) {
			// State-dictionary case: three maps keyed by state name are filled for the normal,
			// rollover and down appearances.
			Hashtable<String, AppearanceDrawable> primary = new Hashtable<String, AppearanceDrawable>();
			Hashtable<String, AppearanceDrawable> rollover = new Hashtable<String, AppearanceDrawable>();
			Hashtable<String, AppearanceDrawable> value = new Hashtable<String, AppearanceDrawable>();

			PdfDictionary rollDict = (PdfDictionary) dict.getResolved(AnnotationUtils.ROLLOVER_APPEARANCE);
			PdfDictionary valueDict = (PdfDictionary) dict.getResolved("D"); //$NON-NLS-1$

			PdfDictionary apDict = (PdfDictionary) ap;
			// Iteration runs over the normal dictionary's keys only, so a state that appears only
			// under R or D is never loaded.
			for (Enumeration<?> keys = apDict.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				PdfObject appearance = apDict.getResolved(key);
				// Entries that are not streams are skipped, so a map can hold fewer states than
				// the dictionary.
				if (appearance instanceof PDFStream) {
					PDFStream app = (PDFStream) appearance;
					primary.put(key,
							fromState.getFormFactory().create(app, fromState, fromResources,
									bbox));
				}

				if (rollDict != null) {
					appearance = rollDict.getResolved(key);
					if (appearance instanceof PDFStream) {
						PDFStream app = (PDFStream) appearance;
						rollover.put(key,
								fromState.getFormFactory().create(app, fromState, fromResources, bbox));
					}
				}

				if (valueDict != null) {
					appearance = valueDict.getResolved(key);
					if (appearance instanceof PDFStream) {
						PDFStream app = (PDFStream) appearance;
						value.put(key,
								fromState.getFormFactory().create(app, fromState, fromResources, bbox));
					}
				}
			}

			// Empty rollover or down maps are not set, so the content keeps whatever it has by
			// default for them.
			AnnotationContent content = new AnnotationContent(primary);
			if (!rollover.isEmpty()) {
				content.setCurrent(rollover);
			}
			if (!value.isEmpty()) {
				content.setValue(value);
			}
			return content;
		}

		// Returned when N is missing or is neither a stream nor a dictionary.
		return null;
	}

	static PdfDictionary fromPaint(Paint paint) {
		// Builds the reverse of toPaint: W comes from the stroke width, and the style comes from
		// the path effect.
		PdfDictionary bs = new PdfDictionary();
		bs.put("Subtype", new PdfName("Border")); //$NON-NLS-1$ //$NON-NLS-2$

		bs.put(WIDTH, new PDFNumber(paint.getStrokeWidth()));

		PdfObject obj;
		String key = STYLE;

		// A dashed effect writes S as /D and puts the intervals in a D array; any other paint
		// writes only S as /S (solid).
		if (paint.getPathEffect() instanceof DashedPathEffect) {
			DashedPathEffect dashedEffect = (DashedPathEffect) paint.getPathEffect();
			key = "D"; //$NON-NLS-1$
			bs.put(STYLE, new PdfName("D")); //$NON-NLS-1$
			PdfArray dashArray = new PdfArray();
			obj = dashArray;
			for (int i = 0; i < dashedEffect.getIntervals().length; ++i) {
				dashArray.addElement(new PDFNumber(dashedEffect.getIntervals()[i]));
			}
		} else {
			obj = new PdfName(STYLE);
		}

		bs.put(key, obj);

		return bs;
	}

	static PdfDictionary createBorderStyle(Object style, Object bsWidth) {
		// Returns null only when both arguments are null; either one alone is enough to produce a
		// dictionary.
		if (style == null && bsWidth == null) {
			return null;
		}
		PdfDictionary bs = new PdfDictionary();
		// Only a style equal to "dash" gives /D; null or any other value gives /S.
		bs.put("S", (style == null || !GeometryUtils.equalObjects(style, "dash")) ? new PdfName("S") : new PdfName("D")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A missing width defaults to 1.0.
		if (bsWidth == null) {
			bs.put("W", new PDFNumber(1.0)); //$NON-NLS-1$
		} else {
			bs.put("W", new PDFNumber(GeometryUtils.toDouble(bsWidth))); //$NON-NLS-1$
		}
		return bs;
	}

	/**
	 * Create a border style dictionary, defining the dash pattern used to stroke the annotation's rectangle.
	 * 
	 * @param style
	 *            "dash" for a dashed border, anything else for a solid one
	 * @param bsWidth
	 *            border width
	 * @param dashPattern
	 *            comma separated list of integers
	 * @return dictionary.
	 */
	static PdfDictionary createDashedBorderStyle(Object style, Object bsWidth, Object dashPattern) {
		// A dash pattern is not added when the base dictionary is null, that is when style and
		// width are both null.
		PdfDictionary bs = createBorderStyle(style, bsWidth);
		// For example "3,2" gives D [3 2].
		if (bs != null && dashPattern != null && dashPattern instanceof String) {
			PdfArray dashes = new PdfArray();
			String numbers[] = ((String) dashPattern).split(","); //$NON-NLS-1$
			for (int i = 0; i < numbers.length; ++i) {
				try {
					// Tokens that are not plain integers, such as " 2" or "1.5", throw here and
					// are skipped, so the array can come out shorter or empty.
					dashes.addElement(new PdfInteger2(Integer.parseInt(numbers[i])));
				} catch (Exception x) {
					if (ErrorLogger.isLoggingEnabled()) {
						x.printStackTrace();
					}
				}
			}
			bs.put("D", dashes); //$NON-NLS-1$
		}
		return bs;
	}

	/**
	 * Create a dictionary holding a style name (S) and a number (I).
	 * 
	 * @param name
	 * @param intensity
	 * @return dictionary.
	 */
	static PdfDictionary createStyleEntry(String name, int intensity) {
		PdfDictionary dic = new PdfDictionary();
		dic.put("S", new PdfName(name)); //$NON-NLS-1$
		dic.put("I", new PDFNumber(intensity)); //$NON-NLS-1$
		return dic;
	}

	/**
	 * Store a color as an array of rgb floating point values.
	 * 
	 * @param color
	 * @return array.
	 */
	static PdfArray colorToArray(int color) {
		// Each channel is scaled to 0–1 and alpha is dropped; for example 0xFFFF8000 gives [1.0
		// 0.50196 0.0].
		PdfArray colorArr = new PdfArray();
		colorArr.addElement(new PDFNumber(Color.red(color) / 255.0f));
		colorArr.addElement(new PDFNumber(Color.green(color) / 255.0f));
		colorArr.addElement(new PDFNumber(Color.blue(color) / 255.0f));
		return colorArr;
	}

	/**
	 * Parse a list of numbers into an array.
	 * 
	 * @param numbers
	 *            list of floating point numbers, seperate by commas or semicolon.
	 * @return an array
	 */
	static PdfArray parseNumberList(String numbers) {
		// Commas and semicolons both separate values and empty tokens are ignored, so "1,2;;3"
		// gives [1 2 3].
		StringTokenizer st = new StringTokenizer(numbers, ",;"); //$NON-NLS-1$
		PdfArray arr = new PdfArray();
		while (st.hasMoreElements()) {
			arr.addElement(new PDFNumber(GeometryUtils.toDouble(st.nextToken())));
		}
		return arr;
	}

	/**
	 * Help method: Find the kid page object at the specified index in the kids array of the Pages dictionary.
	 * 
	 * @param pagesDict
	 *            dictionary holding the Pages entry
	 * @param kidPageIndex
	 *            a zero based index, the first kid is used when it is out of range
	 * @return an object
	 * 
	 * @throws PDFException
	 */
	static PdfObject getKidPage(PdfDictionary pagesDict, int kidPageIndex) throws PDFException {
		// Expects a Pages entry that resolves to a dictionary; Kids is then read from that
		// dictionary.
		PdfArray kidsArr = (PdfArray) ((PdfDictionary) pagesDict.getResolved("Pages")).getResolved("Kids"); //$NON-NLS-1$ //$NON-NLS-2$

		// An index out of range falls back to the first kid; for example index 5 with three kids
		// returns kid 0. A missing or empty Kids array gives null.
		return (kidsArr == null || kidsArr.size() < 1) ? null
				: ((kidPageIndex < 0 || kidPageIndex >= kidsArr.size()) ? kidsArr.resolveElement(0)
						: kidsArr.resolveElement(kidPageIndex));
	}

	/**
	 * Build a comma seperated list of flags string entries.
	 * 
	 * @param annot
	 * @return string with the print, nozoom and norotate flags that are set on the annotation.
	 */
	static String buildFlagsString(ActionAnnotation annot) {
		// Names are added in the fixed order print, nozoom, norotate, with a comma only between
		// them; for example a printable, no-rotate annotation gives "print,norotate". No flags set
		// gives an empty string.
		String flags = ""; //$NON-NLS-1$
		if (annot.isPrintable()) {
			flags = GeometryUtils.isBlank(flags) ? "print" : flags + ",print"; //$NON-NLS-1$
		}
		if (annot.isNoZoom()) {
			flags = GeometryUtils.isBlank(flags) ? "nozoom" : flags + ",nozoom"; //$NON-NLS-1$
		}
		if (annot.isNoRotate()) {
			flags = GeometryUtils.isBlank(flags) ? "norotate" : flags + ",norotate"; //$NON-NLS-1$
		}
		return flags;
	}

	/**
	 * read an inline stream.
	 * 
	 * @param element
	 * @param streamDictionary
	 * @throws PDFException
	 */
	static void readInlineStream(PdfDict element, PDFStream streamDictionary) throws PDFException {
		String encoding = element.getAttribute("encoding"); //$NON-NLS-1$
		String mode = element.getAttribute("mode"); //$NON-NLS-1$
		// Only two combinations are accepted, compared without regard to case: raw with hex, and
		// filtered with ascii. Anything else throws.
		if (GeometryUtils.equalsIgnoreCaseObjects(mode, "raw") && GeometryUtils.equalsIgnoreCaseObjects(encoding, "hex")) { //$NON-NLS-1$ //$NON-NLS-2$
			String text = element.getText();
			ByteAccumulator acc = new ByteAccumulator(512);
			// Text is read as two-digit hex pairs, with CR and LF skipped between pairs; the extra
			// increment steps past the second digit.
			for (int i = 0; i < text.length(); ++i) {
				if (text.charAt(i) != '\n' && text.charAt(i) != '\r') {
					// An odd number of digits at the end makes substring throw, and a non-hex pair
					// makes parseInt throw.
					String hex = text.substring(i, i + 2);
					acc.add((byte) Integer.parseInt(hex, 16));
					++i;
				}
			}
			streamDictionary.setData(acc.toByteArray());

			// The filter attribute is a comma list that becomes the Filter array of names, in
			// order; the data itself stays encoded.
			String filters = element.getAttribute("filter"); //$NON-NLS-1$
			if (filters != null) {
				StringTokenizer st = new StringTokenizer(filters, ","); //$NON-NLS-1$
				PdfArray arr = new PdfArray();
				while (st.hasMoreTokens()) {
					String f = st.nextToken();
					arr.addElement(new PdfName(f));
				}
				streamDictionary.put("Filter", arr); //$NON-NLS-1$
			}
		} else if (GeometryUtils.equalsIgnoreCaseObjects(mode, "filtered")
				&& GeometryUtils.equalsIgnoreCaseObjects(encoding, "ascii")) { //$NON-NLS-1$ //$NON-NLS-2$
			// The text is stored as-is, using the platform default charset.
			streamDictionary.setData(element.getText().getBytes());
		} else {
			throw new PDFException("Unsupported mode / encoding combination: " + mode + ", " + encoding); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Write ink list elements, one gesture element per path, with its points in order.
	 * 
	 * @param annot
	 * @param dict
	 * @throws PDFException
	 */
	static void writeInkList(PdfDict annot, PdfDictionary dict) throws PDFException {
		// The inklist child is always added, even when the dictionary has no InkList entry, so the
		// element can be empty.
		PdfDict inkList = new PdfDict("inklist"); //$NON-NLS-1$
		annot.addChild(inkList);

		PdfArray inklist = (PdfArray) dict.getResolved("InkList"); //$NON-NLS-1$
		if (inklist != null && inklist.size() > 0) {
			for (int j = 0; j < inklist.size(); ++j) {
				PdfArray singleList = (PdfArray) inklist.resolveElement(j);
				StringBuffer sb = new StringBuffer(""); //$NON-NLS-1$
				// Each path is a flat list of x, y values; each point is written as "x,y", with
				// ";" between points. For example [10 20 30.5 40] gives "10.0,20.0;30.5,40.0". A
				// trailing unpaired value is not written.
				for (int i = 0; i < singleList.size() - 1; i += 2) {
					float x = GeometryUtils.toFloat(singleList.resolveElement(i));
					float y = GeometryUtils.toFloat(singleList.resolveElement(i + 1));
					sb.append(DECIMAL_FORMAT.format(x) + "," + DECIMAL_FORMAT.format(y)); //$NON-NLS-1$
					if (i != singleList.size() - 2) {
						sb.append(";"); //$NON-NLS-1$
					}
				}

				// Each path becomes its own gesture child of the inklist element.
				writeAttribute(inkList, "gesture", sb.toString()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Write a color as a "#rrggbb" attribute.
	 * 
	 * @param annot
	 * @param key
	 * @param argb
	 */
	static void writeColorAttribute(PdfDict annot, String key, int argb) {
		// Alpha is masked off and the value is padded to six hex digits; for example 0xFF00A0FF
		// gives "#00a0ff".
		String value = Long.toHexString(argb & 0xffffffL);
		while (value.length() < 6) {
			value = "0" + value;
		}
		value = "#" + value;
		annot.setAttribute(key, value);
	}

	/**
	 * Add a child element holding the given text.
	 * 
	 * @param annot
	 * @param attrib
	 * @param value
	 */
	static void writeAttribute(PdfDict annot, String attrib, String value) {
		// The value is stored as the text of a new child element, not as an attribute on annot.
		PdfDict p = new PdfDict(attrib);
		p.setText(value);
		annot.addChild(p);
	}

	/**
	 * Parse numbers separated by commas or spaces into an array.
	 * 
	 * @param val
	 * @return array, empty if val is null
	 */
	static PdfArray parseNumberArray(String val) {
		PdfArray array = new PdfArray();
		if (val != null) {
			// Commas and spaces both separate values, so "1, 2 3" gives [1 2 3].
			StringTokenizer st = new StringTokenizer(val, ", "); //$NON-NLS-1$
			while (st.hasMoreElements()) {
				array.addElement(new PDFNumber(GeometryUtils.toDouble(st.nextElement())));
			}
		}
		return array;
	}

	/**
	 * @param bsDict
	 * @return "dash" for a dashed border style, else "solid"
	 * @throws PDFException
	 */
	static String getBorderStyleName(PdfDictionary bsDict) throws PDFException {
		// Any style other than /D, or a missing S entry, counts as solid.
		PdfName stl = (PdfName) bsDict.getResolved(STYLE);
		if (stl != null && GeometryUtils.equalObjects(stl, "D")) { //$NON-NLS-1$
			return "dash"; //$NON-NLS-1$
		} else {
			return "solid"; //$NON-NLS-1$
		}
	}

	/**
	 * Convert a "#rrggbb" string into an array of rgb values, black if it cannot be read.
	 * 
	 * @return array.
	 */
	static PdfArray hexToRgbArray(String colorString) {
		// Black is the fallback when the string is null or has no leading "#".
		int color = Color.BLACK;
		if (colorString != null) {
			if (colorString.startsWith("#")) { //$NON-NLS-1$
				// Digits after "#" are parsed as hex, and a non-hex value throws. For example
				// "#ff0000" gives [1.0 0.0 0.0].
				color = Integer.parseInt(colorString.substring(1), 16);
			}
		}
		PdfArray carr = new PdfArray();
		carr.addElement(new PDFNumber(Color.red(color) / 255.0));
		carr.addElement(new PDFNumber(Color.green(color) / 255.0));
		carr.addElement(new PDFNumber(Color.blue(color) / 255.0));
		return carr;
	}

	/**
	 * @param valueString
	 *            point specified as comma seperated floating point values.
	 * @return {@link PointF}, possibly null
	 */
	static PointF parsePoint(String valueString) {
		if (valueString != null) {
			// If there is no comma, indexOf gives -1 and substring throws; the exception is caught
			// and null is returned, as it is for numbers that cannot be read.
			int comma = valueString.indexOf(","); //$NON-NLS-1$
			try {
				float x = GeometryUtils.toFloat(valueString.substring(0, comma).trim());
				float y = GeometryUtils.toFloat(valueString.substring(comma + 1).trim());
				return new PointF(x, y);
			} catch (Exception x) {
				if (ErrorLogger.isLoggingEnabled()) {
					x.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Parse the print, norotate and nozoom flags from a comma seperated string.
	 * 
	 * @param flagNames
	 * @return flags.
	 */
	static PdfInteger2 parsePrintFlags(String flagNames) {
		// The words set PDF annotation flag bits: print 4, nozoom 8 and norotate 16. For example
		// "print,nozoom" gives 12.
		int f = 0;
		if (flagNames != null) {
			// Matching is by substring, so a word counts wherever it appears in the string.
			if (flagNames.indexOf("print") >= 0) { //$NON-NLS-1$
				f |= 4;
			}
			if (flagNames.indexOf("norotate") >= 0) { //$NON-NLS-1$
				f |= 0x10;
			}
			if (flagNames.indexOf("nozoom") >= 0) { //$NON-NLS-1$
				f |= 8;
			}
		}
		return new PdfInteger2(f);
	}

}
