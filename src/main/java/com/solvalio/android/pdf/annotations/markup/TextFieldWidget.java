/*
 * Generates and refreshes the normal appearance stream of a text form-field widget.
 * prepareAppearance formats the field value on a background thread and hands it to
 * updateAppearance on the main thread. updateAppearance either builds a new form XObject or
 * replaces the /Tx marked section of the existing one with the output of buildContentStream. That
 * content lays text out as one line, as evenly spaced comb cells, or as wrapped lines produced by
 * wrapLines and WordTokenizer. All width measurements share the widget's current font and
 * measureContext, and autoSizeFont changes the font in 0.1 steps until the wrapped text fits the
 * box height.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.os.AsyncTask;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.TextFieldImpl;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.ByteAccumulator;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.TransformedRect;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.GraphicsState2;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.android.pdfViewer.fonts.encoding.FontTextEncoder;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextFieldWidget extends WidgetAnnotation implements WidgetText {
	private static String barcodeErrorMessage = "Error drawing barcode";
	/**
	 * Read from MaxLen in initFromDictionary and exposed through get/setMaxLength; comb layout
	 * uses the field's own max length instead.
	 */
	private int maxLength2 = 0;
	/**
	 * Shared graphics state passed to every width measurement here except in horizontalOffset,
	 * which uses a fresh one.
	 */
	private GraphicsState2 measureContext = new GraphicsState2 ();

	public TextFieldWidget (float pageHeight,BaseFormField field) {
		super(pageHeight,field);
	}

	// Vertical text position for single-line fields
	private double verticalOffset (FontMetrics font, double height){
		// Alignment 3 puts the baseline at the descent, 1 puts the ascent just under the top
		// inset, and anything else centres, e.g. height 20, ascent 8, descent 2 gives (20 - 8 + 2)
		// / 2 = 7.
		int alignment = ((TextFieldImpl)field).getVerticalAlign(0);
		if (alignment == 3)
			return font.getDescent();
		if (alignment == 1)
			return height - ((TextFieldImpl)field).getTopInset(DEFAULT_PADDING) - font.getAscent();
		return (height - font.getAscent() + font.getDescent()) / 2.0;
	}

	private StringBuffer wrapLine (String token, Vector lines, double width,
								   Vector widths){
		// Splits one token that is too wide into width-sized pieces, character by character. Each
		// full piece goes into lines with a 0 in widths, and the unfinished remainder is returned
		// for the caller to keep filling.
		StringBuffer line = new StringBuffer ();
		// token must be non-empty, or charAt(0) throws.
		line.append (token.charAt (0));
		getCurrentFont ().measureText(line.toString().toCharArray());

		for (int i = 1; i < token.length (); i++)
		{
			line.append (token.charAt (i));

			// A space never starts a new piece, so a trailing space may overhang the width.
			if (getCurrentFont ().measureText(line.toString().toCharArray()) > width && token.charAt (i) != ' ')
			{
				widths.add (new Integer (0)); // this is not the last line of the paragraph
				lines.add (line.substring (0, line.length () - 1));
				line = new StringBuffer ();
				line.append (token.charAt (i));
				getCurrentFont ().measureText(line.toString().toCharArray());
			}
		}

		if (line.length () > 0)
			return line;

		return new StringBuffer ();
	}

	private byte[] buildContentStream (String sText, double width, double height) {
		// The text is wrapped in a /Tx marked-content section so updateAppearance can later find
		// and replace it.
		ByteAccumulator sb = new ByteAccumulator(256);

		sb.append (FontTextEncoder.toBytes("/Tx BMC q "));

		// re W n clips all later drawing to the field box without painting the rectangle.
		sb.append (FontTextEncoder.toBytes ("0 0 " + width + " " + height + " re W n"));

		sb.append (FontTextEncoder.toBytes ("\nBT\n"));

		String defaultAppearance = getDefaultAppearance ();

		// 1. define font
		sb.append (FontTextEncoder.toBytes (defaultAppearance == null ? "/" + field.createFieldView().getFontName()
				+ " " + field.createFieldView().getFontSize() + " Tf" : defaultAppearance));
		// This second Tf comes after the default appearance, so its current-font size takes effect
		// over any size given there.
		sb.append (FontTextEncoder.toBytes ("\n/" + ((BaseFormField)getField()).createFieldView().getFontName()
				+ " " + getCurrentFont().getSize() + " Tf"));

		// Blank text leaves only the clip and font setup in the stream.
		if (!GeometryUtils.isBlank(sText)) {

			FontMetrics font = getCurrentFont();

			if (!isMultiLine()){
				double tx = horizontalOffset(sText, font, width, getHorzTextAlign());
				double ty = verticalOffset(font, height);

				if (isCombFormat()){
					// Comb text first moves only to the baseline. Each glyph then moves tx right
					// to centre in its cell, is shown, and moves the rest of the cell, so the next
					// cell starts one combWidth later. E.g. a cell of 10 and a glyph 4 wide give
					// tx 3, then 7.
					sb.append (FontTextEncoder.toBytes ("\n" + decimalFormat.format(0) + " " + decimalFormat.format (ty) + " Td"));

					double combWidth = combCellWidth();

					byte[] data = FontTextEncoder.getInstance().encode(sText, false);
					for (int i = 0; i < data.length; i++) {
						tx = horizontalOffset(sText.substring(i, i + 1), getCurrentFont(), combWidth, 0);

						sb.append (FontTextEncoder.toBytes ("\n" + decimalFormat.format (tx) + " " + decimalFormat.format (0) + " Td"));

						sb.append (FontTextEncoder.toBytes ("\n("));
						// Bytes that are special inside a PDF literal string get a preceding
						// backslash.
						if (PdfString.needsEscape (data[i])) {
							sb.append ((byte)'\\');
						}
						sb.append (data[i]);
						sb.append (FontTextEncoder.toBytes (") Tj"));

						sb.append (FontTextEncoder.toBytes ("\n" + decimalFormat.format (combWidth - tx) + " " + decimalFormat.format (0) + " Td"));
					}
				}else{

					// 2. position text
					sb.append (FontTextEncoder.toBytes ("\n" + decimalFormat.format (tx) + " " + decimalFormat.format (ty) + " Td"));

					// 3. insert text
					sb.append (FontTextEncoder.toBytes ("\n("));

					byte[] data = FontTextEncoder.getInstance().encode(sText, false);
					sb.append(PdfString.encode(data, false, false));

					sb.append (FontTextEncoder.toBytes (") Tj"));
				}
			}
			else{
				sb.append(buildMultiLineStream(sText, font, width, height));
			}
		}

		// Closes the text object, the saved graphics state and the marked content, in the reverse
		// order they were opened.
		sb.append (FontTextEncoder.toBytes ("\nET \nQ EMC\n"));

		return sb.toByteArray();
	}

	private byte[] buildMultiLineStream(String text, FontMetrics font, double width, double height){
		ByteAccumulator sb = new ByteAccumulator(256);

		// The wrap width leaves the text inset on both sides.
		Vector lines = wrapText (text, width - getTextInset() * 2);
		double leading = getFormTextField().getLineHeight((font.getAscent() - font.getDescent()));
		double topInset = getFormTextField().getTopInset(DEFAULT_PADDING);

		if (lines != null && lines.size() > 0){
			String firstLine = (String)lines.get(0);
			double tx = horizontalOffset(firstLine, font, width, getHorzTextAlign());
			// The first baseline sits one leading below the top inset, e.g. height 50, top inset
			// 2, leading 12 gives 36.
			double ty = height - topInset - leading;

			sb.append (FontTextEncoder.toBytes ("\n " + decimalFormat.format (tx) + " " + decimalFormat.format (ty) + " Td"));

			// TL sets the leading, so each ' operator below moves down one line before showing its
			// text.
			sb.append (FontTextEncoder.toBytes ("\n " + leading + " TL"));

			// 3. insert text
			sb.append (FontTextEncoder.toBytes ("\n("));

			byte[] data = FontTextEncoder.getInstance().encode(firstLine, false);
			sb.append(PdfString.encode(data, false, false));

			sb.append (FontTextEncoder.toBytes (") Tj"));

			if (lines.size () > 1){
				// Td moves relative to the previous line start, so only the change in horizontal
				// offset is written. E.g. centred lines at tx 10 then 14 emit 4 0.0 Td, while '
				// supplies the vertical step.
				double oldTx = tx;

				for (int i = 1; i < lines.size(); i++){
					String line = (String)lines.get(i);
					tx = horizontalOffset(line, font, width, getHorzTextAlign());
					double dx = tx - oldTx;
					oldTx += dx;

					sb.append (FontTextEncoder.toBytes ("\n " + decimalFormat.format(dx) + " 0.0 Td"));

					// 3. insert text
					sb.append (FontTextEncoder.toBytes ("\n("));

					data = FontTextEncoder.getInstance().encode(line, false);
					sb.append(PdfString.encode(data, false, false));

					sb.append (FontTextEncoder.toBytes (") '"));
				}
			}
		}

		return sb.toByteArray();
	}

	private char[] encodeToChars (String text, FontMetrics font) {
		// Null or empty text gives an empty array; a failed encoding gives null.
		if (text == null || text.length() == 0)
			return new char[0];
		
		byte[] data = FontTextEncoder.getInstance().encode(text, true);
		return data != null ? PdfString.toChars (data) : null;
	}

	private double horizontalOffset (String sText, FontMetrics font,
									 double width, int horzTextAlign){
		double textWidth = font.measureText(GeometryUtils.toStringOrEmpty(sText).toCharArray());
		double tx;

		// 4 aligns right, 0 centres, anything else aligns left
		if (horzTextAlign == 4)
			tx = width - textWidth - getTextInset ();
		else if (horzTextAlign == 0)
			tx = (width - textWidth) / 2;

		else{
			tx = getTextInset ();

			// A single-line left-aligned text that does not fit between both insets starts at
			// twice the border width instead, e.g. border 1 gives 2.
			if (width - 2 * tx < textWidth && !isMultiLine()) {
				tx = 2 * getBorderWidth ();
			}
		}
		return tx;
	}

	private void updateAppearance (String sText) throws PDFException {
		PdfDictionary dictionary = this.dictionary;
		PdfDictionary resources = ((BaseFormField)getField()).getDocument ().getDefaultResources();
		if (dictionary != null) {
			PdfDictionary ap = (PdfDictionary)dictionary.getResolved("AP");
			PdfObject normal = ap != null ? ap.getResolved ("N") : null;
			// A new AP dictionary replaces the old one, so only the N entry written below is
			// carried over.
			PdfDictionary ap2 = new PdfDictionary();
			dictionary.put("AP", ap2);

			// The box size and rotation matrix used below both come from this transform of the
			// widget rotation and rectangle.
			TransformedRect tr = GeometryUtils.buildRotationTransformForRect(this.getRotation(), getRectangle());

			if (normal == null || normal instanceof PdfNull) {
				// new appearance stream
				PDFStream h = new PDFStream();

				{
					PdfArray bbox = new PdfArray();
					bbox.addElement(new PDFNumber(0.0));
					bbox.addElement(new PDFNumber(0.0));
					bbox.addElement(new PDFNumber(Math.abs(tr.point.x)));
					bbox.addElement(new PDFNumber(Math.abs(tr.point.y)));
					h.put("BBox", bbox);
				}

				if (getRotation() != 0) {
					PdfArray matrix = new PdfArray();
					DrawingUtil.writeMatrix(matrix, tr.matrix);
					h.put("Matrix", matrix);
				}

				{
					PdfObject fromCopy = null;
					// Default resources are shallow-copied when present; otherwise a minimal Type1
					// WinAnsi font resource is built under the field's resource name.
					if (resources != null)
						fromCopy = resources.shallowCopy();
					else {
						PdfDictionary font = new PdfDictionary();
						font.put("Type", new PdfName("Font"));
						font.put("Subtype", new PdfName("Type1"));
						font.put("Name", new PdfName (((BaseFormField)getField()).createFieldView().getFontName()));
						String fontName = getCurrentFont().getBaseFontName();
						font.put("BaseFont", new PdfName(fontName));
						font.put("Encoding", new PdfName("WinAnsiEncoding"));

						PdfDictionary fontDict = new PdfDictionary();
						fontDict.putRef (((BaseFormField)getField()).createFieldView().getFontName(), font);

						PdfDictionary resourcesDict = new PdfDictionary();
						resourcesDict.put("Font", fontDict);

						fromCopy = resourcesDict;
					}

					h.put("Resources", fromCopy);
				}

				h.setData (buildContentStream (sText, Math.abs(tr.point.x), Math.abs(tr.point.y)));
				ap2.putRef ("N", h);

			} else if (normal != null && normal instanceof PDFStream) {
				PDFStream hIn = ((PDFStream)normal);

				byte[] data = hIn.getBytes();

				PDFStream hOut = new PDFStream();

				mergeResources (hOut, resources);

				{
					PdfObject bboxValue = hIn.getResolved ("BBox");
					PdfObject bbox;
					// BBox and Matrix are copied from the old stream when present, and otherwise
					// built as for a new stream.
					if (bboxValue instanceof PdfArray)
						bbox = ((PdfArray)bboxValue).shallowCopy();
					else {
						PdfArray newBox = new PdfArray();
						newBox.addElement(new PDFNumber(0.0));
						newBox.addElement(new PDFNumber(0.0));
						newBox.addElement(new PDFNumber(Math.abs(tr.point.x)));
						newBox.addElement(new PDFNumber(Math.abs(tr.point.y)));
						bbox = newBox;
					}
					hOut.put("BBox", bbox);
				}

				{
					PdfObject matrixValue = hIn.getResolved("Matrix");
					if (matrixValue instanceof PdfArray) {
						hOut.put ("Matrix", ((PdfArray)matrixValue).shallowCopy());
					} else if (getRotation() != 0) {
						PdfArray matrix = new PdfArray();
						DrawingUtil.writeMatrix(matrix, tr.matrix);
						hOut.put ("Matrix", matrix);
					}
				}

				// Only the part from /Tx to the last EMC is replaced, keeping content before and
				// after it. Without a /Tx marker the new section is appended after the old
				// content. e + 3 skips the EMC keyword itself.
				String s = new String (data, Charset.forName ("ISO-8859-1"));
				int t = s.indexOf ("/Tx");
				int e = s.lastIndexOf ("EMC");

				ByteAccumulator sb = new ByteAccumulator (512);
				if (t < 0) {
					sb.append (data);
					sb.append ((byte)' ');
					sb.append (buildContentStream (sText, Math.abs(tr.point.x), Math.abs(tr.point.y)));
				} else {
					sb.append (Arrays.copyOfRange (data, 0, t));
					sb.append (buildContentStream (sText, Math.abs(tr.point.x), Math.abs(tr.point.y)));
					if (e != -1)
						sb.append (Arrays.copyOfRange (data, e + 3, data.length));
				}

				hOut.setData (sb.toByteArray());
				// FormType is set to 1 only when the old stream had none.
				if (hOut.getResolved("FormType") == null) {
					hOut.put ("FormType", new PdfInteger2(1));
				}

				ap2.putRef ("N", hOut);
			}
		}

		// Cached appearance data is cleared so the next draw uses the new stream, then the widget
		// event is fired.
		drawingPicture = null;
		appearanceCache = null;

		fireWidgetEvent();
	}


	public double charWidth (char c) {
		byte[] data = FontTextEncoder.getInstance().encode(Character.toString (c), false);
		return getCurrentFont().measureText(PdfString.toChars(data));
	}

	public Vector wrapText (String sText, double width){
		// The break markers collected by wrapLines are discarded here.
		Vector lines = wrapLines (sText, width, new Vector ());

		return lines;
	}

	/**
	 * Greedy word wrap: a token is appended while the measured line still fits width. A token that
	 * does not fit starts a new line, or is split by wrapLine when the line is empty. breaks gets
	 * 1 after a line ended by a newline and 0 after a width break. Single-line fields and null
	 * text come back unchanged as one entry.
	 */
	public Vector wrapLines (String s, double width, Vector breaks){
		Vector lines = new Vector ();
		if (s == null || !isMultiLine()) {
			lines.add(s);
			return lines;
		}

		// With delimiters returned as tokens this is false only for an empty string, which comes
		// back as one empty line.
		boolean hasTokens = (new StringTokenizer(s, " ,\r\n", true).hasMoreTokens());
		if (!hasTokens) {
			lines.add(s);
			return lines;
		}

		WordTokenizer st = new WordTokenizer (s);
		String token = st.nextToken();

		if (token == null) {
			lines.add(s);
			return lines;
		}

		StringBuffer line = new StringBuffer ();

		while (token != null){
			char[] testChars = (new StringBuilder(String.valueOf(line.toString())).append(token)).toString().toCharArray();
			if (getCurrentFont().measureText(testChars) <= width){
				line.append (token);
			} else {
				if (line.length () > 0){
					breaks.add (new Integer (0)); // not last line on para
					lines.add (line.toString ());
					line = getCurrentFont().measureText(token.toCharArray()) <= width ? new StringBuffer (token) : wrapLine (token, lines, width, breaks);
				} else {
					line = wrapLine (token, lines, width, breaks);
				}
			}

			// A newline always ends the line, even an empty one, so blank lines are kept. A space
			// delimiter is appended back, while a comma is already part of the token.
			if (st.getDelimiter() == '\n'){
				breaks.add (new Integer (1)); // last line on para
				lines.add (line.toString ());
				line = new StringBuffer ();
			}
			else if (st.getDelimiter () == ' ')
				line.append (' ');

			token = st.nextToken();
		}

		if (line.length() > 0){
			if (getCurrentFont().measureText(line.toString().toCharArray()) <= width){
				breaks.add (new Integer (0)); // last line on para (but by width)
				lines.add (line.toString ());
			} else {
				// A leftover too wide for the box is split, and the last piece is added as the
				// final line.
				line = wrapLine (line.toString (), lines, width, breaks);

				if (line.length() <= 0)
					return lines;

				breaks.add (new Integer (0));//last line on para (but by width)
				lines.add (line.toString ());
			}
		}
		return lines;
	}

	@Override
	protected void buildAppearanceStream(final ContentStreamWriter writer, final ProcessOptions foptions) throws PDFException {
		// Formatting runs in the background, and any exception there yields an empty string so the
		// appearance is still rebuilt. The update itself runs in onPostExecute on the main thread,
		// and failures there are only printed.
		new AsyncTask<Object, Void, String>(){
			@Override
			protected String doInBackground(Object... values) {
				String value = null;
				try {
					value = formatValue(getFormTextField().getValue());
				} catch (Exception ex) {
					value = "";
				}

				return value;
			}

			@Override
			protected void onPostExecute(String value) {
				try {
					TextFieldWidget.this.updateAppearance (value);
				} catch (Exception e2) {
					e2.printStackTrace ();
				}
			}
		}.execute();
	}

	/**
	 * Splits text at spaces, commas and line breaks, recording in delimiter which character ended
	 * the last token. E.g. "a, b\r\nc" gives "a," (','), "" (' '), "b" ('\n') and "c".
	 */
	private static class WordTokenizer{
		private String text;
		private int pos = 0;
		private char delimiter;

		public WordTokenizer (String text){
			this.text = text;
		}

		public char getDelimiter (){
			return delimiter;
		}

		public String nextToken (){
			// Returns null once the text is used up, so a trailing delimiter yields no empty final
			// token.
			if (pos >= text.length ())
				return null;

			StringBuffer sb = new StringBuffer ();

			while (true){
				// The final token is returned without changing delimiter, which still holds the
				// previous token's value.
				if (pos >= text.length ())
					return sb.toString();

				char c = text.charAt(pos++);

				if (c == '\n' || c == ' ' || c  == ',' ){
					// a comma stays part of the token
					if (c == ',')
						sb.append(c);
					delimiter = c;
					return sb.toString();
				} else if (c == '\r'){
					// Both \r and \r\n are reported as a single '\n' delimiter.
					if (pos < text.length () && text.charAt (pos) == '\n')
						++pos;
					delimiter = '\n';
					return sb.toString();
				} else
					sb.append(c);
			}
		}
	}

	@Override
	protected void parseSpecific (PdfDictionary pd, GraphicsState gs, PageResources resources, Destinations dests, float pageHeight) throws PDFException {
		// Only MaxLen is read here; the page resources are prepared when given.
		maxLength2 = GeometryUtils.toInt(pd.getResolved("MaxLen"));
		if (resources != null)
			resources.ensureResources(null, false);
	}

	/** Check if the scroll option is disabled
	 *
	 * @return bool indicates scroll option is disabled
	 */
	@Override
	public boolean doNotScroll (){
		return getFormTextField().isDoNotScroll();
	}

	@Override
	public void applyChanges () throws PDFException {
		// A font size of 0 means auto-size in PDF form appearances, so the font is fitted to the
		// box before the superclass applies the changes.
		if (((BaseFormField)getField()).createFieldView().getFontSize() == 0)
			autoSizeFont();

		super.applyChanges();
	}

	@Override
	public int getMaxLength (){
		return maxLength2;
	}

	@Override
	public boolean isCombFormat (){
		// Comb layout requires the flag, a positive max length and a single-line field;
		// combCellWidth relies on this to avoid dividing by zero.
		return getFormTextField().isComb() && getFormTextField().getMaxLength() > 0 && !getFormTextField().isMultiLine();
	}

	@Override
	public boolean isMultiLine (){
		return ((TextFieldImpl)field).isMultiLine();
	}

	@Override
	public boolean isPassword (){
		return getFormTextField().isPassword();
	}

	@Override
	public void setMaxLength (int maxLength){
		this.maxLength2 = maxLength;
	}

	@Override
	public double stringWidth (String s){
		byte[] data = FontTextEncoder.getInstance().encode(s, false);
		return getCurrentFont().measureText(PdfString.toChars(data));
	}

	public TextFieldImpl getFormTextField (){
		return (TextFieldImpl)field;
	}

	public double combCellWidth (){
		if (!isCombFormat())
			return 0;

		// E.g. a width of 100 and a max length of 10 give cells 10 wide.
		return getRectangle().width() / getFormTextField().getMaxLength ();
	}

	public static final double DEFAULT_PADDING = 2.0;

	public double getLineHeight (){
		return (getCurrentFont().getAscent() - getCurrentFont().getDescent());
	}

	public void autoSizeFont(){
		double width = getRectangle().width();
		double height = getRectangle().height();

		// For 90 or 270 degrees the box's width and height swap roles.
		if ((getRotation() % 180) != 0){
			height = getRectangle().width();
			width = getRectangle().height();
		}

		// The size cap is 62% of the height, further capped at 12 for multi-line and 42 for
		// single-line, e.g. height 20 gives 12.4.
		float grid = (float)(.31 * 2d * height);

		float maxSize = (float)Math.min(isMultiLine() ? 12f : 42f, grid);

		FontMetrics font;

		String text = getFormTextField().getValue();
		if (text == null)
			return;

		if (!getFormTextField().isMultiLine()){
			font = getCurrentFont();
			// Scales the current size by available width over measured text width, clamped to [4,
			// maxSize], e.g. 96 available with text 120 wide at size 10 gives 8.
			font = font.withSize(Math.min(maxSize, Math.max(4f, (float)((width - 2 * getTextInset()) / font.measureText(text.toCharArray())) * font.getSize())));
		}else{
			int lineCount = wrapText(text, width - getTextInset() * 2).size();
			// A trailing newline adds a blank line that the wrap does not count.
			lineCount = text.endsWith("\n") ? lineCount + 1 : lineCount;

			font = getCurrentFont();

			double totalHeight = lineCount * (font.getAscent() - font.getDescent()) + getFormTextField().getTopInset(DEFAULT_PADDING) * 2 + font.getDescent();

			if (!(totalHeight < height)){
				if (totalHeight > height){
					// Shrinks by 0.1 down to a minimum of 4. setFont is needed on every step
					// because wrapText measures with the current font, and the line count is
					// recomputed at each size.
					while (totalHeight > height && font.getSize() > 4){
						font = font.withSize(Math.max(4f, font.getSize() - 0.1f));
						setFont(font);

						lineCount = wrapText(text, width - getTextInset() * 2).size();
						lineCount = text.endsWith("\n") ? lineCount + 1 : lineCount;

						totalHeight = lineCount * (font.getAscent() - font.getDescent()) + getFormTextField().getTopInset(DEFAULT_PADDING) * 2 + font.getDescent();
					}
				}
				return;
			}

			if (!(font.getSize() < maxSize))
				return;

			// Grows by 0.1 until the text no longer fits or the size passes maxSize, then steps
			// back 0.1.
			while (totalHeight < height && font.getSize() <= maxSize){
				font = font.withSize(Math.min(maxSize + 0.1f, font.getSize() + 0.1f));
				setFont(font);

				lineCount = wrapText(text, width - getTextInset() * 2).size();
				lineCount = text.endsWith("\n") ? lineCount + 1 : lineCount;

				totalHeight = lineCount * (font.getAscent() - font.getDescent()) + getFormTextField().getTopInset(DEFAULT_PADDING) * 2 + font.getDescent();
			}

			font = font.withSize(font.getSize() - 0.1f);
		}

		setFont(font);
	}

	public double getTextInset(){
		// The default inset is the border width plus 2, which the field's left inset setting may
		// replace.
		double inset = getBorderWidth() + 2;
		inset = getFormTextField().getLeftInset(inset);

		return inset;
	}
}
