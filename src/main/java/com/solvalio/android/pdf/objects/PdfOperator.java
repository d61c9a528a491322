/*
 * Holds a content-stream operator or file-structure keyword as plain text, along with string
 * constants for PDF syntax tokens and content-stream operators. When the class loads, the static
 * block registers each constant in OPERATOR_NAMES, mapped to itself. Instances compare by exact
 * operator text through isEqual and isName, and toNode returns no node, so PdfDictionary.toNode
 * leaves operators out.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;

import java.io.IOException;
import java.util.Hashtable;

public class PdfOperator extends PdfObject {
	/**
	 * Braces delimit the body of a PostScript calculator function.
	 */
	public static final String BRACE_OPEN = "{";
	public static final String BRACE_CLOSE = "}";
	/**
	 * Array and dictionary delimiters; PdfDictionary.write emits DICT_START and DICT_END around
	 * its entries.
	 */
	public static final String ARRAY_OPEN = "[";
	public static final String ARRAY_CLOSE = "]";
	public static final String DICT_START = "<<";
	public static final String PDF_HEADER = "PDF";
	public static final String VERYPDF_DOMAIN = "verypdf.com";
	/**
	 * Ends a PDF file, and also each section appended by an incremental update.
	 */
	public static final String EOF_MARKER = "%%EOF";
	public static final String DICT_END = ">>";
	/**
	 * xref, trailer and startxref frame the cross-reference part at the file's end, and startxref
	 * is followed by the byte offset of the xref section.
	 */
	public static final String XREF = "xref";
	public static final String TRAILER = "trailer";
	public static final String START_XREF = "startxref";
	/**
	 * obj and endobj bracket an indirect object, R forms a reference such as 12 0 R, and stream
	 * and endstream bracket stream data that follows its dictionary.
	 */
	public static final String OBJ = "obj";
	public static final String END_OBJ = "endobj";
	public static final String REFERENCE = "R";
	public static final String STREAM = "stream";
	public static final String END_STREAM = "endstream";

	/**
	 * Path painting: S strokes, s closes and then strokes, f and F fill by the nonzero winding
	 * rule, and B and b fill and stroke. The starred forms use the even-odd rule, n ends the path
	 * without painting, and sh paints a shading.
	 */
	public static final String STROKE = "S";
	public static final String CLOSE_STROKE = "s";
	public static final String FILL_PATH = "f";
	public static final String FILL_PATH_LEGACY = "F";
	public static final String FILL_PATH_COMPAT = "f";
	public static final String FILL_STROKE = "B";
	public static final String CLOSE_FILL_STROKE = "b";
	public static final String FILL_EO = "f*";
	public static final String FILL_STROKE_EO = "B*";
	public static final String CLOSE_FILL_STROKE_EO = "b*";
	public static final String END_PATH = "n";
	public static final String END_PATH_ALT = "n";
	public static final String SHADING = "sh";

	// Color operators
	public static final String RGB_NONSTROKE = "rg";
	/**
	 * RG and rg set DeviceRGB color, G and g DeviceGray, and K and k DeviceCMYK; the uppercase
	 * form sets the stroking color, the lowercase the nonstroking one. CS and cs choose a color
	 * space, SC and sc set components in it, and SCN and scn also accept pattern and special color
	 * spaces.
	 */
	public static final String RGB_STROKE = "RG";
	public static final String GRAY_NONSTROKE = "g";
	public static final String GRAY_STROKE = "G";
	public static final String CMYK_NONSTROKE = "k";
	public static final String CMYK_STROKE = "K";
	public static final String SET_COLOR_NONSTROKE = "sc";
	public static final String SET_COLOR_STROKE = "SC";
	public static final String SET_COLOR_N_NONSTROKE = "scn";
	public static final String SET_COLOR_N_STROKE = "SCN";
	public static final String COLORSPACE_NONSTROKE = "cs";
	public static final String COLORSPACE_STROKE = "CS";

	// Text operators
	public static final String BEGIN_TEXT = "BT";
	/**
	 * BT and ET bracket a text object. Tf selects font and size, while TL, Tc, Tw, Tz, Tr and Ts
	 * set leading, character spacing, word spacing, horizontal scaling, rendering mode and rise.
	 */
	public static final String END_TEXT = "ET";
	public static final String TEXT_FONT = "Tf";
	public static final String TEXT_LEADING = "TL";
	public static final String CHAR_SPACING = "Tc";
	public static final String WORD_SPACING = "Tw";
	public static final String TEXT_HSCALE = "Tz";
	public static final String TEXT_RENDER_MODE = "Tr";
	public static final String TEXT_RISE = "Ts";
	/**
	 * Td moves to the start of the next line by an offset, and TD does the same while setting
	 * leading to the negated y offset. Tm replaces the text matrix, and T* moves down by the
	 * current leading.
	 */
	public static final String MOVE_TEXT = "Td";
	public static final String MOVE_TEXT_SET_LEADING = "TD";
	public static final String TEXT_MATRIX = "Tm";
	public static final String NEXT_LINE = "T*";
	/**
	 * Tj shows a string, and TJ shows an array that mixes strings with position adjustments. The
	 * single quote moves to the next line before showing, and the double quote also sets word and
	 * character spacing first.
	 */
	public static final String SHOW_TEXT = "Tj";
	public static final String SHOW_TEXT_ARRAY = "TJ";
	public static final String NEXT_LINE_SHOW = "'";
	public static final String DOUBLE_QUOTE_SHOW = "\"";

	//Type3 font
	public static final String SET_GLYPH_WIDTH = "d0";
	/**
	 * Open a Type 3 glyph description: d0 gives only the glyph width, while d1 also gives a
	 * bounding box.
	 */
	public static final String SET_GLYPH_WIDTH_BBOX = "d1";

	//General graphics operators
	public static final String GRAPHICS_STATE = "gs";
	/**
	 * gs applies a named graphics state parameter dictionary, q and Q save and restore the whole
	 * graphics state in nested pairs, and cm multiplies the current transformation matrix.
	 */
	public static final String SAVE_STATE = "q";
	public static final String RESTORE_STATE = "Q";
	public static final String CONCAT_MATRIX = "cm";
	/**
	 * These set line width (w), cap style (J), join style (j), miter limit (M), dash pattern (d),
	 * rendering intent (ri) and flatness tolerance (i).
	 */
	public static final String LINE_WIDTH = "w";
	public static final String LINE_CAP = "J";
	public static final String LINE_JOIN = "j";
	public static final String MITER_LIMIT = "M";
	public static final String SET_DASH = "d";
	public static final String RENDERING_INTENT = "ri";
	public static final String SET_FLATNESS = "i";

	//XObject
	public static final String XOBJECT = "Do";

	//Path constructions operators
	public static final String MOVE_TO = "m";
	/**
	 * Path construction: m starts a subpath, l adds a line, and c a cubic Bezier curve with two
	 * control points. v and y are shorter curve forms that reuse the current point or the end
	 * point as a control point, re adds a rectangle, and h closes the subpath.
	 */
	public static final String LINE_TO = "l";
	public static final String CURVE_TO = "c";
	public static final String CURVE_TO_V = "v";
	public static final String CURVE_TO_Y = "y";
	public static final String RECTANGLE = "re";
	public static final String CLOSE_PATH = "h";

	//Clipping paths
	public static final String CLIP = "W";
	/**
	 * W and W* set the clip from the current path by the nonzero and even-odd rules; the clip
	 * takes effect after the next painting operator, often n.
	 */
	public static final String CLIP_EO = "W*";

	//Compatibility operators
	public static final String BEGIN_COMPAT = "BX";
	/**
	 * BX and EX bracket a section in which unrecognized operators are ignored rather than reported
	 * as errors.
	 */
	public static final String END_COMPAT = "EX";

	//Marked Content
	public static final String BEGIN_MARKED_CONTENT = "BMC";
	/**
	 * BMC opens a marked-content sequence, BDC opens one with a property list, and EMC closes it;
	 * MP and DP mark a single point, the latter with properties.
	 */
	public static final String BEGIN_MARKED_CONTENT_PROPS = "BDC";
	public static final String END_MARKED_CONTENT = "EMC";
	public static final String MARKED_POINT = "MP";
	public static final String DESIGNATE_PROPERTIES = "DP";

	//Inline images
	public static final String BEGIN_INLINE_IMAGE = "BI";
	/**
	 * BI opens an inline image's dictionary, ID starts its raw data, and EI ends it.
	 */
	public static final String END_INLINE_IMAGE = "EI";
	public static final String INLINE_IMAGE_DATA = "ID";

	/**
	 * Each key maps to the identical string. The table is filled only by the static block below
	 * and is not changed afterwards in this class.
	 */
	private final static Hashtable OPERATOR_NAMES = new Hashtable();
	/**
	 * Stays null after the protected constructor unless a subclass sets it. In that case isEqual
	 * throws NullPointerException, while isName returns false for any non-null argument.
	 */
	protected String operator;

	// table of the known operator and keyword names
	static {
		OPERATOR_NAMES.put(DICT_START, DICT_START);
		OPERATOR_NAMES.put(DICT_END, DICT_END);
		OPERATOR_NAMES.put(ARRAY_OPEN, ARRAY_OPEN);
		OPERATOR_NAMES.put(ARRAY_CLOSE, ARRAY_CLOSE);
		OPERATOR_NAMES.put(XREF, XREF);
		OPERATOR_NAMES.put(TRAILER, TRAILER);
		OPERATOR_NAMES.put(START_XREF, START_XREF);
		OPERATOR_NAMES.put(OBJ, OBJ);
		OPERATOR_NAMES.put(END_OBJ, END_OBJ);
		OPERATOR_NAMES.put(REFERENCE, REFERENCE);
		OPERATOR_NAMES.put(STREAM, STREAM);
		OPERATOR_NAMES.put(END_STREAM, END_STREAM);
		OPERATOR_NAMES.put(STROKE, STROKE);
		OPERATOR_NAMES.put(CLOSE_STROKE, CLOSE_STROKE);
		OPERATOR_NAMES.put(FILL_PATH, FILL_PATH);
		OPERATOR_NAMES.put(FILL_PATH_LEGACY, FILL_PATH_LEGACY);
		OPERATOR_NAMES.put(FILL_EO, FILL_EO);
		OPERATOR_NAMES.put(FILL_STROKE_EO, FILL_STROKE_EO);
		OPERATOR_NAMES.put(CLOSE_FILL_STROKE_EO, CLOSE_FILL_STROKE_EO);
		OPERATOR_NAMES.put(FILL_STROKE, FILL_STROKE);
		OPERATOR_NAMES.put(CLOSE_FILL_STROKE, CLOSE_FILL_STROKE);
		OPERATOR_NAMES.put(END_PATH, END_PATH);
		OPERATOR_NAMES.put(SHADING, SHADING);
		OPERATOR_NAMES.put(RGB_NONSTROKE, RGB_NONSTROKE);
		OPERATOR_NAMES.put(RGB_STROKE, RGB_STROKE);
		OPERATOR_NAMES.put(GRAY_NONSTROKE, GRAY_NONSTROKE);
		OPERATOR_NAMES.put(GRAY_STROKE, GRAY_STROKE);
		OPERATOR_NAMES.put(CMYK_NONSTROKE, CMYK_NONSTROKE);
		OPERATOR_NAMES.put(CMYK_STROKE, CMYK_STROKE);
		OPERATOR_NAMES.put(SET_COLOR_STROKE, SET_COLOR_STROKE);
		OPERATOR_NAMES.put(SET_COLOR_NONSTROKE, SET_COLOR_NONSTROKE);
		OPERATOR_NAMES.put(SET_COLOR_N_STROKE, SET_COLOR_N_STROKE);
		OPERATOR_NAMES.put(SET_COLOR_N_NONSTROKE, SET_COLOR_N_NONSTROKE);
		OPERATOR_NAMES.put(COLORSPACE_STROKE, COLORSPACE_STROKE);
		OPERATOR_NAMES.put(COLORSPACE_NONSTROKE, COLORSPACE_NONSTROKE);
		OPERATOR_NAMES.put(BEGIN_TEXT, BEGIN_TEXT);
		OPERATOR_NAMES.put(END_TEXT, END_TEXT);
		OPERATOR_NAMES.put(MOVE_TEXT, MOVE_TEXT);
		OPERATOR_NAMES.put(MOVE_TEXT_SET_LEADING, MOVE_TEXT_SET_LEADING);
		OPERATOR_NAMES.put(TEXT_MATRIX, TEXT_MATRIX);
		OPERATOR_NAMES.put(NEXT_LINE, NEXT_LINE);
		OPERATOR_NAMES.put(CHAR_SPACING, CHAR_SPACING);
		OPERATOR_NAMES.put(WORD_SPACING, WORD_SPACING);
		OPERATOR_NAMES.put(TEXT_HSCALE, TEXT_HSCALE);
		OPERATOR_NAMES.put(TEXT_LEADING, TEXT_LEADING);
		OPERATOR_NAMES.put(TEXT_FONT, TEXT_FONT);
		OPERATOR_NAMES.put(TEXT_RENDER_MODE, TEXT_RENDER_MODE);
		OPERATOR_NAMES.put(TEXT_RISE, TEXT_RISE);
		OPERATOR_NAMES.put(SHOW_TEXT, SHOW_TEXT);
		OPERATOR_NAMES.put(NEXT_LINE_SHOW, NEXT_LINE_SHOW);
		OPERATOR_NAMES.put(DOUBLE_QUOTE_SHOW, DOUBLE_QUOTE_SHOW);
		OPERATOR_NAMES.put(SHOW_TEXT_ARRAY, SHOW_TEXT_ARRAY);
		OPERATOR_NAMES.put(SET_GLYPH_WIDTH, SET_GLYPH_WIDTH);
		OPERATOR_NAMES.put(SET_GLYPH_WIDTH_BBOX, SET_GLYPH_WIDTH_BBOX);
		OPERATOR_NAMES.put(SAVE_STATE, SAVE_STATE);
		OPERATOR_NAMES.put(RESTORE_STATE, RESTORE_STATE);
		OPERATOR_NAMES.put(CONCAT_MATRIX, CONCAT_MATRIX);
		OPERATOR_NAMES.put(LINE_WIDTH, LINE_WIDTH);
		OPERATOR_NAMES.put(LINE_CAP, LINE_CAP);
		OPERATOR_NAMES.put(LINE_JOIN, LINE_JOIN);
		OPERATOR_NAMES.put(MITER_LIMIT, MITER_LIMIT);
		OPERATOR_NAMES.put(SET_DASH, SET_DASH);
		OPERATOR_NAMES.put(RENDERING_INTENT, RENDERING_INTENT);
		OPERATOR_NAMES.put(SET_FLATNESS, SET_FLATNESS);
		OPERATOR_NAMES.put(GRAPHICS_STATE, GRAPHICS_STATE);
		OPERATOR_NAMES.put(XOBJECT, XOBJECT);
		OPERATOR_NAMES.put(MOVE_TO, MOVE_TO);
		OPERATOR_NAMES.put(LINE_TO, LINE_TO);
		OPERATOR_NAMES.put(CURVE_TO, CURVE_TO);
		OPERATOR_NAMES.put(CURVE_TO_V, CURVE_TO_V);
		OPERATOR_NAMES.put(CURVE_TO_Y, CURVE_TO_Y);
		OPERATOR_NAMES.put(RECTANGLE, RECTANGLE);
		OPERATOR_NAMES.put(CLOSE_PATH, CLOSE_PATH);
		OPERATOR_NAMES.put(CLIP, CLIP);
		OPERATOR_NAMES.put(CLIP_EO, CLIP_EO);
		OPERATOR_NAMES.put(BEGIN_COMPAT, BEGIN_COMPAT);
		OPERATOR_NAMES.put(END_COMPAT, END_COMPAT);
		OPERATOR_NAMES.put(BEGIN_MARKED_CONTENT, BEGIN_MARKED_CONTENT);
		OPERATOR_NAMES.put(BEGIN_MARKED_CONTENT_PROPS, BEGIN_MARKED_CONTENT_PROPS);
		OPERATOR_NAMES.put(END_MARKED_CONTENT, END_MARKED_CONTENT);
		OPERATOR_NAMES.put(MARKED_POINT, MARKED_POINT);
		OPERATOR_NAMES.put(DESIGNATE_PROPERTIES, DESIGNATE_PROPERTIES);
		OPERATOR_NAMES.put(BEGIN_INLINE_IMAGE, BEGIN_INLINE_IMAGE);
		OPERATOR_NAMES.put(END_INLINE_IMAGE, END_INLINE_IMAGE);
		OPERATOR_NAMES.put(INLINE_IMAGE_DATA, INLINE_IMAGE_DATA);
		// FILL_PATH_COMPAT and END_PATH_ALT hold the same strings as FILL_PATH and END_PATH, so
		// these puts replace existing entries with equal values.
		OPERATOR_NAMES.put(FILL_PATH_COMPAT, FILL_PATH_COMPAT);
		OPERATOR_NAMES.put(END_PATH_ALT, END_PATH_ALT);
		OPERATOR_NAMES.put(EOF_MARKER, EOF_MARKER);
		OPERATOR_NAMES.put(BRACE_OPEN, BRACE_OPEN);
		OPERATOR_NAMES.put(BRACE_CLOSE, BRACE_CLOSE);
		OPERATOR_NAMES.put(PDF_HEADER, PDF_HEADER);
		OPERATOR_NAMES.put(VERYPDF_DOMAIN, VERYPDF_DOMAIN);
	}

	protected PdfOperator() {
	}

	/**
	 * Accepts any string, including ones that are not registered in OPERATOR_NAMES.
	 */
	public PdfOperator(String oper) throws PDFException {
		this.operator = oper;
	}

	@Override
	public PdfDict toNode(String key) throws PDFException {
		// No node is produced, so dictionaries exporting to nodes leave operators out.
		return null;
	}

	@Override
	public void write(CountingOutputStream out, SecurityContext decrypter, int objectNumber, int generation) throws IOException, PDFException {
	}

	@Override
	public boolean isEqual(PdfObject rhs) {
		// Matches only another PdfOperator with the same case-sensitive text; a PdfName with equal
		// text is not equal.
		if (rhs instanceof PdfOperator)
			return this.operator.equals(((PdfOperator) rhs).operator);
		return false;
	}

	@Override
	public boolean isName(String val) {
		// Compares with exact case, unlike PdfName.isKey, and a null val throws
		// NullPointerException.
		return val.equals(this.operator);
	}

	@Override
	public String toString() {
		return this.operator;
	}

	public String getOperator() {
		return operator;
	}
}
