/*
 * Models a PDF free-text annotation. It reads alignment, rotation, intent, colour and font from
 * the annotation dictionary's Q, Rotate, IT, DA and DS entries into fields, and its setters write
 * changes back into that same dictionary. Contents are split at line breaks and word-wrapped to
 * the inner width by wrapText, cached through getLines, and dropped by invalidateAppearance
 * whenever contents, font, size, colour or alignment change. The wrapped lines are laid out with
 * the same arithmetic twice: drawFill and drawText record an Android Picture for display, while
 * drawFillToPdf and drawTextToPdf write a PDF appearance stream. A lazily built Paint has to
 * follow fontSize, typeface and textColor, because both wrapping and line metrics are measured
 * with it.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.FreeText;
import com.solvalio.android.pdf.form.field.TextAppearance;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.TransformedRect;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.android.pdfViewer.fonts.StandardFonts;
import com.solvalio.android.xml.PdfDict;

import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base free-text box; createFreeTextBox can also return the CalloutAnnotation or
 * TypewriterAnnotation subclasses, depending on the dictionary.
 */
public class FreeTextBox extends BaseAnnotation implements FreeText
{
	private static final float FONT_WIDTH_A = 218;
	private static final float FONT_WIDTH_B = 931;
	private static final float FONT_WIDTH_C = 225;
	private static final float FONT_WIDTH_D = 805;
	private static final float FONT_WIDTH_E = 898;
	private static final float FONT_WIDTH_F = 250;
	
	/**
	 * Uses the PDF Q values 0, 1 and 2 for left, center and right, the same values
	 * setAlignHorizontal writes and toElement reads back.
	 */
	protected int alignHorizontal = 0; // left
	/**
	 * The drawing code centres the lines when this is 1 and computes a lower start from the box
	 * height when it is 4; any other value, including the default 3, starts the text at the top.
	 */
	protected int alignVertical = 3;
	private String intent;

	private static final StandardFontTF DEFAULT_FONT = StandardFonts.getFont("helvetica");
	/**
	 * Drives both measurement, through the Paint typeface, and the choice of standard PDF font
	 * when the appearance stream is written.
	 */
	protected StandardFontTF font = DEFAULT_FONT;
	protected static final int DEFAULT_ROTATION_STEP = 1;
	/**
	 * Defaults to 12; parseSpecific also falls back to 12 when DA gives a size of 0.
	 */
	private float fontSize = 12;
	private int rotation;

	/**
	 * Text and border colours are kept separately, but a colour found in DA sets both of them to
	 * the same value.
	 */
	protected int textColor = Color.BLACK;
	protected int borderColor = Color.BLACK;

	/**
	 * Built on first use by getPaint and then kept, so the setters can change its size, typeface
	 * and colour in place.
	 */
	private Paint paint;
	
	/**
	 * Wrapped lines for the current contents; null means they must be rewrapped on the next
	 * getLines call.
	 */
	protected Vector cachedLines;
	/**
	 * Font resource name read from DA; while set, updateDefaultAppearance writes this name back
	 * instead of deriving one from font.
	 */
	protected String defaultAppearanceFont;
	
	/**
	 * Matches e.g. "color:#1A2B3C"; parseSpecific takes the last six characters of the match as
	 * the hex colour.
	 */
	private static final Pattern COLOR_PATTERN = Pattern.compile("color\\s*:\\s*#[0-9a-f]{6}", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	/**
	 * Needs one or more words followed by a number and "pt", such as "font: bold Helvetica 12pt".
	 */
	private static final Pattern FONT_PATTERN = Pattern.compile("font\\s*:\\s*(\\w+\\s+)+\\d+pt", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	/**
	 * Matches the first text-align declaration together with its single-word value.
	 */
	private static final Pattern ALIGN_PATTERN = Pattern.compile("text-align\\s*:\\s*\\w+", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
	
	/**
	 * Starts with a one-point border and a white fill colour.
	 */
	public FreeTextBox(float pageHeight)
	{
		super(pageHeight);
		setBorderWidth(1);
		setColor(Color.WHITE);
	}

	/**
	 * Built with page height 0; setContents also clears any cached wrapping.
	 */
	public FreeTextBox(String contents)
	{
		super(0);
		setBorderWidth(1);
		
		setContents(contents);
		
		setColor(Color.WHITE);
	}

	/**
	 * Picks the concrete class. An IT name exactly equal to "FreeTextCallout" (case-sensitive)
	 * gives a callout, otherwise the typewriter test decides, otherwise a plain box. A null
	 * dictionary skips the intent lookup but is still passed to the typewriter test.
	 */
	public static FreeTextBox createFreeTextBox(float pageHeight, PdfDictionary annotDictionary)
	{
		String intent = null;
		if (annotDictionary != null)
		{
			try
			{
				// A failure to resolve IT is logged only in debug mode and leaves intent null, so
				// the method falls through to the other checks.
				PdfObject obj = annotDictionary.getResolved("IT");
				intent = obj instanceof PdfName ? ((PdfName)obj).getValue() : null;
			}
			catch (PDFException e)
			{
				if (ErrorLogger.isDebug())
					e.printStackTrace();
			}
		}
		if (!GeometryUtils.isBlank(intent) && intent.equals("FreeTextCallout"))
			return new CalloutAnnotation(pageHeight);
		if (TypewriterAnnotation.isTypewriter(annotDictionary))
			return new TypewriterAnnotation(pageHeight);
		return new FreeTextBox(pageHeight);
	}

	/**
	 * Edits the DS style string. The first match of remove is replaced by style; if nothing
	 * matches, "; " plus style is appended; if DS is missing or not a string, DS becomes style
	 * alone. Example: DS "font: Helvetica 12pt" with style "color:#FF0000" and COLOR_PATTERN gives
	 * "font: Helvetica 12pt; color:#FF0000".
	 */
	private void replaceDefaultStyle(String style, Pattern remove)
	{
		String ds = null;
		String newDS = null;
		PdfObject dsAttribute = getDictionary().getIgnoreCase("DS");
		if (dsAttribute != null && dsAttribute instanceof PdfString)
		{
			ds = ((PdfString)dsAttribute).getString();
			Matcher matcher = remove.matcher(ds);
			if (matcher.find())
				newDS = ds.substring(0, matcher.start()) + style + ds.substring(matcher.end());
			else
				newDS = ds + "; " + style; //$NON-NLS-1$
		}
		else
		{
			newDS = style;
		}

		dictionary.put("DS", new PdfString(newDS));
	}

	/**
	 * Pads each channel to two upper-case hex digits and drops alpha, so red 10, green 255, blue 0
	 * gives "#0AFF00".
	 */
	private String colorToHex(int color)
	{
		String hex = "#"; //$NON-NLS-1$
		hex = hex + (Color.red(color) < 16 ? "0" : "") + Integer.toHexString(Color.red(color)).toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
		hex = hex + (Color.green(color) < 16 ? "0" : "") + Integer.toHexString(Color.green(color)).toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
		hex = hex + (Color.blue(color) < 16 ? "0" : "") + Integer.toHexString(Color.blue(color)).toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
		return hex;
	}

	/**
	 * Draws nothing when the border width is 0 or the colour int is 0. Style 'D' dashes the
	 * stroke, 'U' draws only the bottom edge, and any other style draws the full rectangle.
	 */
	void drawBorder(Canvas canvas)
	{
		if (getBorderWidth() > 0 && getBorderColor() != 0)
		{
			Paint paint = new Paint();
			paint.setStrokeWidth(getBorderWidth());
			paint.setColor(getBorderColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);

			if (getBorderStyle() == 'D')
				paint.setPathEffect(new DashPathEffect(getDashPattern(), 0));
			
			// A stroke is centred on its path, so moving each edge in by half the width keeps it
			// inside the box; with width 2 the edges move in by 1.
			float inset = getBorderWidth()/2;
			
			float left = getInnerBounds().left + inset;
			float top = getInnerBounds().top + inset;
			float right = getInnerBounds().right - inset;
			float bottom = getInnerBounds().bottom - inset;
			
			if (getBorderStyle() == 'U')
				canvas.drawLine(left, bottom, right, bottom, paint);
			else 
				canvas.drawRect(left, top, right, bottom, paint);
		}
	}

	/**
	 * Rewrites the font declaration in DS from the current font. "courier" becomes "Courier",
	 * "times-roman" becomes "Times New Roman", and every other name becomes "Helvetica". The size
	 * is truncated, so 12.5 gives "12pt"; a bold Courier at 12 gives "font: bold Courier 12pt",
	 * which setFont maps back to the same standard font.
	 */
	private void updateDefaultStyle()
	{
		int size = (int)fontSize;
			
		String browserFont = font.getFontName();
		if (browserFont.equals("Courier"))
			browserFont = "Courier";
		else if (browserFont.equals("Times-Roman"))
			browserFont = "Times New Roman";
		else
			browserFont = "Helvetica";
		
		replaceDefaultStyle("font: " + (font.getTypeface().isBold() ? "bold " : "") + //$NON-NLS-1$ //$NON-NLS-2$ 
				(font.getTypeface().isItalic() ? "italic " : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ browserFont + " " + size +"pt", FONT_PATTERN); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Copies properties from the PdfDict form into a native dictionary. Subtype is always
	 * FreeText, and justification maps right to Q 2, center to Q 1 and anything else, including a
	 * missing value, to Q 0. IT is written only for the typewriter intent, a callout attribute
	 * adds CL and an OpenArrow LE, and a comma-separated fringe becomes RD.
	 */
	protected static void writeFreeTextProperties(PdfDict freeText, PdfDictionary nativeElement) {
		nativeElement.put("Subtype", new PdfName("FreeText")); //$NON-NLS-1$ //$NON-NLS-2$
		String justification = freeText.getAttribute("justification"); //$NON-NLS-1$
		nativeElement.put("Q", GeometryUtils.equalsIgnoreCaseObjects(justification, "right") ? new PdfInteger2(2) : //$NON-NLS-1$ //$NON-NLS-2$
			GeometryUtils.equalsIgnoreCaseObjects(justification, "center") ? new PdfInteger2(1) : new PdfInteger2(0)); //$NON-NLS-1$ 

		if (GeometryUtils.equalsIgnoreCaseObjects(freeText.getAttribute("IT"), "FreeTextTypewriter")) //$NON-NLS-1$ //$NON-NLS-2$ 
			nativeElement.put("IT", new PdfName("FreeTextTypewriter")); //$NON-NLS-1$ //$NON-NLS-2$
		if (freeText.getAttribute("callout") != null) {
			nativeElement.put("CL", AnnotationUtils.parseNumberArray(freeText.getAttribute("callout"))); //$NON-NLS-1$ //$NON-NLS-2$
			nativeElement.put("LE", new PdfName("OpenArrow")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		String fringe= freeText.getAttribute("fringe"); //$NON-NLS-1$
		
		if (fringe!=null)
		{
			// RD is put only after every token has parsed; any failure is logged in debug mode and
			// RD is left out entirely.
			try
			{
			PdfArray rd = new PdfArray();
			
			StringTokenizer st = new StringTokenizer(fringe, ","); //$NON-NLS-1$
			while(st.hasMoreElements())
			{
				String fringeValue = st.nextToken();
				if (fringeValue!=null)
					rd.addElement(new PDFNumber(GeometryUtils.toDouble(fringeValue.trim())));
			}
			
			nativeElement.put("RD", rd); //$NON-NLS-1$
			}
			catch (Throwable t)
			{
				if (ErrorLogger.isDebug())
					t.printStackTrace();
			}
		}
	}

	/**
	 * Produces a DA string such as "0.0 0.0 0.0 rg /Helv 12.0 Tf". The rg colour comes from
	 * borderColor, not textColor. With no font name read from DA, "Monospaced" maps to Cour,
	 * "Serif" to TiRo, and anything else to Helv; the size is the Paint's current text size.
	 */
	private void updateDefaultAppearance()
	{
		// rg color operator followed by the Tf font operator
		StringBuffer daBuf = new StringBuffer();
		
		double borderR = Color.red(borderColor)/255.0;
		double borderG = Color.green(borderColor)/255.0;
		double borderB = Color.blue(borderColor)/255.0;
		
		daBuf.append(borderR + " " + borderG + " " + borderB + " rg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		String fontType = defaultAppearanceFont;
		if (fontType == null)
		{
			// default to Helvetica
			if (GeometryUtils.equalsIgnoreCaseObjects(font.getFontName(), "Monospaced")) //$NON-NLS-1$
				fontType = "Cour"; //$NON-NLS-1$
			else if (GeometryUtils.equalsIgnoreCaseObjects(font.getFontName(), "Serif")) //$NON-NLS-1$
				fontType = "TiRo"; //$NON-NLS-1$
			else {
				fontType = "Helv"; //$NON-NLS-1$
			}
		}
		
		daBuf.append(" /" + fontType + " " + getPaint().getTextSize() + " Tf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		dictionary.put("DA", new PdfString(daBuf.toString())); //$NON-NLS-1$
	}

	/**
	 * Splits every string in the input at each occurrence of the delimiter and skips null entries.
	 * A trailing delimiter yields no empty piece and an empty string yields nothing: "a\nb\n"
	 * split on "\n" gives "a" and "b".
	 */
	protected Vector splitByDelimiter(String currDelimiter, Vector<String> inputStringVector)
	{
		Vector<String> out = new Vector<String>();
		if (inputStringVector != null) {
			for (int i=0; i<inputStringVector.size(); i++)
			{
				String s = inputStringVector.get(i);
				if (s == null)
					continue;
				int index = 0;
				while (index < s.length())
				{
					int newIndex = s.indexOf(currDelimiter, index);
					if (newIndex == -1)
					{
						out.add(s.substring(index));
						index = s.length();
					}
					else
					{
						out.add(s.substring(index, newIndex));
						index = newIndex + currDelimiter.length();
					}
				}
			}
	
			return out;
		}
		return out;
	}

	@Override
	public void setBounds(float x1, float y1, float x2, float y2)
	{
		super.setBounds(x1, y1, x2, y2);
	}


	/**
	 * The argument is cast to FreeTextBox, so any other annotation type throws ClassCastException
	 * after the base style has already been copied.
	 */
	@Override
	public void copyStyleTo(ActionAnnotation annot)
	{
		super.copyStyleTo(annot);

		FreeTextBox ft = (FreeTextBox)annot;
		ft.setIntent(getIntent());
		ft.setStandardFont(font);
		ft.setTextColor(getTextColor());
		ft.setBorderWidth(getBorderWidth());
		ft.setBorderColor(getBorderColor());
		ft.setAlignHorizontal(getAlignHorizontal());
		ft.setAlignVertical(getAlignVertical());
	}

	/**
	 * The fill and border are written before the text so the text paints over them.
	 */
	@Override
	public void buildAppearanceStream(ContentStreamWriter contentStreamWriter, ProcessOptions processOptions) {
		drawFillToPdf(contentStreamWriter, processOptions);
		drawTextToPdf(contentStreamWriter, processOptions);
	}
	
	/**
	 * Sets the Paint typeface before invalidating, so the next wrap measures with the new font; DS
	 * is then updated to name it.
	 */
	public void setStandardFont(StandardFontTF ft)
	{
		font = ft;
		getPaint().setTypeface(font.getTypeface());
		invalidateAppearance();
		updateDefaultStyle();
	}

	/**
	 * DA is read first and supplies the colours, font name and size; DS is read next and can
	 * override the text colour, font, size and alignment; the base class parses last. When IT
	 * matches "FreeTextTypewriter" only if case is ignored, both the field and the dictionary are
	 * rewritten with the exact spelling, which the exact-case checks in the drawing code depend
	 * on.
	 */
	@Override
	protected void parseSpecific(PdfDictionary annotDictionary, GraphicsState gs, PageResources resources, Destinations cachedDestinations, float pageHeight) throws PDFException 
	{
		alignHorizontal = GeometryUtils.toInt(annotDictionary.getResolved("Q")); //$NON-NLS-1$
		rotation = GeometryUtils.toInt(annotDictionary.getResolved("Rotate")); //$NON-NLS-1$
		String intent = null;
		if (annotDictionary.getResolved("IT") != null && annotDictionary.getResolved("IT") instanceof PdfName)
		{
			intent = ((PdfName)annotDictionary.getResolved("IT")).toString();
			if (GeometryUtils.equalsIgnoreCaseObjects("FreeTextTypewriter", intent) && !GeometryUtils.equalObjects("FreeTextTypewriter", intent))
			{
				intent = "FreeTextTypewriter";
				annotDictionary.put("IT", new PdfName("FreeTextTypewriter")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		this.intent = intent;
		
		if (annotDictionary.getResolved("DA") != null) //$NON-NLS-1$
		{
			TextAppearance texap = new TextAppearance(annotDictionary, null, gs, null);
			
			if (texap.isColorSet())
			{
				int tc = texap.getTextColor();
				
				// The DA colour keeps the fill colour's alpha, and the text colour is set to the
				// same value as the border colour.
				borderColor = Color.argb(Color.alpha(getColor()),
						Color.red(tc), Color.green(tc), Color.blue(tc));
				textColor = borderColor;
				
				defaultAppearanceFont = texap.getFontName();
				fontSize = texap.getFontSize() == 0 ? 12 : texap.getFontSize();

			}
		}
		
		// check the default style attribute (rich text format)
		PdfObject ds = annotDictionary.getResolved("DS"); //$NON-NLS-1$
		if (ds != null && ds instanceof PdfString) {
			String dsValue = ((PdfString)ds).getString();
			
			Matcher colorMatcher = COLOR_PATTERN.matcher(dsValue);
			if (colorMatcher.find())
			{
				// The match always ends in six hex digits, so "color: #0A1B2C" gives r 10, g 27
				// and b 44.
				String hex = dsValue.substring(colorMatcher.end() - 6, colorMatcher.end());
				int r = Integer.parseInt(hex.substring(0, 2), 16);
				int g = Integer.parseInt(hex.substring(2, 4), 16);
				int b = Integer.parseInt(hex.substring(4), 16);
				textColor = Color.argb(Color.alpha(getColor()), r, g, b);
			}
			
			Matcher fontMatcher = FONT_PATTERN.matcher(dsValue);
			if (fontMatcher.find())
			{
				// Takes the text between the colon and the end of the match, so "font: bold
				// Helvetica 12pt" leaves "bold Helvetica 12pt".
				int start = dsValue.indexOf(':', fontMatcher.start());
				if (start > -1 && start + 1 < fontMatcher.end()) {
					String fontStr = dsValue.substring(start + 1, fontMatcher.end()).trim();
					
					// Removes "italic" and the character after it only when more text follows, so
					// "bold Helvetica 12pt" becomes "Helvetica 12pt" once the bold step below has
					// run too.
					Matcher italic = Pattern.compile("(italic)", Pattern.CASE_INSENSITIVE).matcher(fontStr); //$NON-NLS-1$
					if (italic.find() && italic.end() + 1 < fontStr.length())
						fontStr = fontStr.substring(0, italic.start()) + fontStr.substring(italic.end() + 1);
					Matcher bold = Pattern.compile("(bold)", Pattern.CASE_INSENSITIVE).matcher(fontStr); //$NON-NLS-1$
					if (bold.find() && bold.end() + 1 < fontStr.length())
						fontStr = fontStr.substring(0, bold.start()) + fontStr.substring(bold.end() + 1);
						
					// The last space separates the name from the size, so a name may contain
					// spaces: "Times New Roman 10pt" gives "Times New Roman" and 10. A size that
					// fails to parse stays at 12. Both setters also rewrite the DS font entry.
					int spaceIdx = fontStr.lastIndexOf(' ');
					if (spaceIdx > 0 && spaceIdx < fontStr.length() - 1) {
						String fontName = fontStr.substring(0, spaceIdx);
						int fontSize = 12;
						try {
							String sizeStr = fontStr.substring(spaceIdx + 1);
							sizeStr = sizeStr.replaceAll("(pt)", ""); //$NON-NLS-1$ //$NON-NLS-2$
							fontSize = Integer.parseInt(sizeStr);
						} catch (Throwable th) {
							
						}
						setFont(fontName);
						setFontSize(fontSize);
					}
					
				}
			}
			
			// A value equal to "center", ignoring case, maps to 1, "right" maps to 2, and anything
			// else maps to 0.
			Matcher alignMatcher = ALIGN_PATTERN.matcher(dsValue);
			if (alignMatcher.find())
			{
				int start = dsValue.indexOf(':', alignMatcher.start());
				if (start > -1 && start + 1 < alignMatcher.end()) 
				{
					String align = dsValue.substring(start + 1, alignMatcher.end()).trim();
					if (GeometryUtils.equalsIgnoreCaseObjects(align, "center")) {
						alignHorizontal = 1;
					} else if (GeometryUtils.equalsIgnoreCaseObjects(align, "right")) {
						alignHorizontal = 2;
					} else
						alignHorizontal = 0;
				}
			}
		}
		
		super.parseSpecific(annotDictionary, gs, resources, cachedDestinations, pageHeight);
	}

	/**
	 * Builds the "freetext" form used by writeFreeTextProperties. Q becomes a justification word,
	 * the typewriter intent becomes IT, and an RD array with at least four entries becomes a
	 * comma-joined fringe formatted with DECIMAL_FORMAT. RD is cast to PdfArray, so any other type
	 * stored there throws.
	 */
	@Override
	protected PdfDict toElement() throws PDFException {
		PdfDict element = new PdfDict("freetext");
		// [|(justification="center|left|right")|]
		
		int justification = getAlignHorizontal();
		element.setAttribute("justification", justification == 2 ? "right" : justification == 1 ? "center" : "left");
		if (isTypewriter())
			element.setAttribute("IT", "FreeTextTypewriter");
		
		if (dictionary != null)
		{
			PdfArray rd = (PdfArray) dictionary.getResolved("RD");
			if (rd != null && rd.size() >= 4) {
				
				String left = AnnotationUtils.DECIMAL_FORMAT.format(rd.resolveElement(0).doubleValue());
				String top = AnnotationUtils.DECIMAL_FORMAT.format(rd.resolveElement(1).doubleValue());
				String right = AnnotationUtils.DECIMAL_FORMAT.format(rd.resolveElement(2).doubleValue());
				String bottom = AnnotationUtils.DECIMAL_FORMAT.format(rd.resolveElement(3).doubleValue());
				element.setAttribute("fringe", left + "," + top + "," + right + "," + bottom);
			}
		}

		return element;
	}

	/**
	 * Repeats drawText's layout for the PDF appearance stream but places each line through its own
	 * matrix. The font is registered with the page through useFont: "courier" and "times-roman"
	 * get their own families, every other name gets Helvetica, and the style is always normal.
	 */
	void drawTextToPdf(ContentStreamWriter contentStreamWriter, ProcessOptions processOptions) {
		
		Paint paint = getPaint();

		float inset = getBorderWidth()/2;
		float width = getInnerBounds().width();
		float height = getInnerBounds().height();
		
		PointF origin = new PointF(getInnerBounds().left, getInnerBounds().top);
		float originY1 = getInnerBounds().bottom;
		
		Paint.FontMetrics metrics = paint.getFontMetrics();

		// adjust for rotation
		
		if (getRotation() != 0)
		{
			// When rotated, the layout width and height are taken from the rotation transform. The
			// origin and bottom limit are remapped only for normalized angles of exactly 90, 180
			// or 270.
			TransformedRect transformation = GeometryUtils.buildRotationTransformForRect(getRotation(), getRectangle());
			width = Math.abs(transformation.point.x);
			height = Math.abs(transformation.point.y);
			
			float normRot = GeometryUtils.normalizeAngle((float)getRotation());
			if (normRot == 180) {
				// rotate the origin, and the bounds
				origin.set(getRectangle().width() - getInnerBounds().right, getRectangle().height() - getInnerBounds().bottom);
				originY1 = getRectangle().height() - getInnerBounds().top;
				
			} else if (normRot == 270) {
				origin.set(getInnerBounds().top, getRectangle().width() - getInnerBounds().right);
				originY1 = getRectangle().width() - getInnerBounds().left;
				
			}
			else if (normRot == 90) {
				origin.set(getRectangle().height() - getInnerBounds().bottom, getInnerBounds().left);
				originY1 = getInnerBounds().right;
			}
		}
	
		// Each line advances by the absolute ascent plus descent; for an ascent of -11 and a
		// descent of 3, each line takes 14.
		float ascent = Math.abs(metrics.ascent);
		float descent = Math.abs(metrics.descent); 
		float lineSize = ascent + descent;
		
		Vector<String> lines = getLines();
		String fontDescriptor = null;
		try {

			if (getFontName().equals("Courier")) { //$NON-NLS-1$
				fontDescriptor = contentStreamWriter.getPage().useFont(new PDFFontStandard(PDFFontStandard.PDFFontFamily.COURIER, PDFFont.Style.NORMAL, fontSize));
			} else if (getFontName().equals("Times-Roman")) { //$NON-NLS-1$
				fontDescriptor = contentStreamWriter.getPage().useFont(new PDFFontStandard(PDFFontStandard.PDFFontFamily.TIMESROMAN, PDFFont.Style.NORMAL, fontSize));
			} else {
				fontDescriptor = contentStreamWriter.getPage().useFont(new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, fontSize));
			}

			if (lines != null && lines.size() > 0)
			{
				float contentsHeight= lines.size() * lineSize;
				
				// Text starts one unit inside the border; with a border of 1 and an origin of 0,
				// yBase is 2 and the first baseline sits at 2 plus the ascent.
				float yBase = getBorderWidth() + 1 + origin.y;
				float xBase = getBorderWidth() + 1 + origin.x;
				
				float y = yBase + ascent;
				
				// Centring splits the free height evenly: a height of 100 with three 14-unit lines
				// gives (100 - 42) / 2 = 29 before the ascent is added.
				if (alignVertical == 1) // CHECKSTYLE: IGNORE MagicNumber
				{
					y = (height - contentsHeight) / 2 + ascent + getInnerBounds().top;					
				}
				else if (alignVertical == 4) // CHECKSTYLE: IGNORE MagicNumber
				{
					y = getInnerBounds().top + (height - yBase * 2 - contentsHeight + ascent + descent);
					
				}
				for (int i = 0; i < lines.size(); i++)
				{
					// A line is drawn only when its descent clears the bottom edge less the inset;
					// typewriter boxes draw every line. Since y advances only for lines that are
					// drawn, once one line fails the test every following line fails too.
					boolean isTypewriter = !GeometryUtils.isBlank(getIntent()) ? getIntent().equals("FreeTextTypewriter") : false;
					if (y + descent < originY1 - inset || isTypewriter)
					{
						String line = lines.get(i);
						
						float textWidth = paint.measureText(line);
						
						float x =xBase;
						
						// Right alignment leaves the border width plus 1 between the line's end
						// and the right edge; centring gives equal margins on both sides.
						if (alignHorizontal == 2) // CHECKSTYLE: IGNORE MagicNumber
							x = getInnerBounds().left + width - getBorderWidth() - textWidth - 1;
						else if (alignHorizontal == 1) // CHECKSTYLE: IGNORE MagicNumber
							x = (width - textWidth)/ 2 + getInnerBounds().left;	
						
						// The y offset is negated in the translation. For quarter turns the matrix
						// rotates first and then translates in the rotated frame, shifting by the
						// writer's translateY or the rectangle width to land inside the box.
						Matrix tMatrix = new Matrix();
						
						float normRot = GeometryUtils.normalizeAngle((float)getRotation());
						if (normRot == 0.0f) {
							tMatrix.preTranslate(x, -y);
						} else if (normRot == 90.0f) {
							tMatrix.preRotate(normRot);
							tMatrix.preTranslate(x - contentStreamWriter.getTranslateY(),-y) ;
						}
						else if (normRot == 180.0f) {
							tMatrix.preRotate(normRot);
							tMatrix.preTranslate(x - getRectangle().width(), -y + contentStreamWriter.getTranslateY());					
						} else if (normRot == 270.0f) {
							tMatrix.preRotate(normRot);
							tMatrix.preTranslate(x, getRectangle().width() - y );					
						}

						contentStreamWriter.drawText(line, getTextColor(), tMatrix, fontDescriptor, fontSize);
						
						y+=lineSize;
					}
				}
			}
			
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
	}


	public int getTypeCode() {
		return 1;
	}
	
	/**
	 * Fills only when the fill colour is visible. The fill starts half a border in and shrinks by
	 * one full border width, so a 100 by 50 box with border 2 fills 98 by 48 from (1, 1); the
	 * border is drawn afterwards, on top.
	 */
	void drawFillToPdf(ContentStreamWriter contentStreamWriter, ProcessOptions processOptions)
	 {

		// draw background
		if (isColorVisible()) {

			PDFPaint paint = new PDFPaint();
			
			paint.setFillColor(getColor());
			paint.setStyle(PDFPaint.Style.FILL);
			
			float inset = getBorderWidth()/2;
			float left = getInnerBounds().left+inset;
			float top = getInnerBounds().top;
	        contentStreamWriter.fillRect(paint, left, top+inset, getInnerBounds().width()-getBorderWidth(),getInnerBounds().height()-getBorderWidth() );
		}
		drawBorder(contentStreamWriter, getBorderColor());
	}

	/**
	 * On first use the Paint copies fontSize, the typeface and textColor, and turns on
	 * anti-aliasing and subpixel text; later changes reach it only through setFontSize,
	 * setStandardFont and setTextColor.
	 */
	protected Paint getPaint()
	{
		if (paint == null)
		{
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(fontSize);
			paint.setTypeface(font.getTypeface());
			paint.setColor(textColor);
			
			paint.setSubpixelText(true);
		}
		return paint;
	}

	/**
	 * Gives the wrapping width: the inner width, or under rotation the width from a transform by
	 * the negated angle, less 1 and less twice the border; a width of 100 with border 1 gives 97.
	 */
	protected float getTextWidth()
	{
		float width = getInnerBounds().width();
		
		double textWidth = 0;
		if(getRotation() != 0) {
			TransformedRect transformation = GeometryUtils.buildRotationTransform(-getRotation(), getInnerBounds().width(), getInnerBounds().height());
			textWidth =  Math.abs(transformation.point.x);
		}
		else {
			textWidth = width;
		}

		return (float)(textWidth - 1.0 - (2 * getBorderWidth()));

	}

	/**
	 * Only ever grows the box. When the wrapped lines need more height than the rectangle has, the
	 * new height is the text height plus a border on each side.
	 */
	public void fitHeightToText()
	{
		Paint paint = getPaint();

		float x = rectangle.width();
		float y = rectangle.height();
		
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float textHeight = (Math.abs(metrics.ascent) + Math.abs(metrics.descent)) * getLines().size();
		if (textHeight > getRectangle().height()) {
			setBounds(getRectangle().left, getRectangle().top, getRectangle().width(), textHeight + getBorderWidth() * 2);
		}
	}

	@Override
	public int getAlignHorizontal()
	{
		return alignHorizontal;
	}

	@Override
	public int getAlignVertical()
	{
		return alignVertical;
	}

	@Override
	public int getBorderColor()
	{
		return borderColor;
	}

	/**
	 * Records the fill, border and text once and reuses the Picture until drawingPicture is
	 * cleared; the size is rounded up to whole pixels, so a width of 100.2 records 101.
	 */
	@Override
	public Picture getDrawingPicture()
	{
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas canvas = drawingPicture.beginRecording((int)Math.ceil(getRectangle().width()), (int) Math.ceil(getRectangle().height()));
			drawFill(canvas);
			drawText(canvas);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public Typeface getFont()
	{
		return font.getTypeface();
	}

	@Override
	public String getFontName()
	{
		return font.getFontName();
	}
	
	@Override
	public float getFontSize()
	{
		return fontSize;
	}
	
	@Override
	public String getIntent()
	{
		return intent;
	}

	@Override
	public int getRotation()
	{
		return rotation;
	}
	
	@Override
	public String getSubtype()
	{
		return "FreeText";
	}

	@Override
	public int getTextColor()
	{
		return textColor;
	}

	/**
	 * Drops the wrapped lines so the next getLines call rewraps with the current font, size and
	 * width, then lets the base class clear its own appearance state.
	 */
	@Override
	protected void invalidateAppearance()
	{
		cachedLines = null;
		super.invalidateAppearance();
	}
	
	@Override
	public boolean hasFillColor()
	{
		return isColorVisible();
	}
	
	/**
	 * Synchronized so the check and the fill of the cache happen as one step for each caller.
	 */
	public synchronized Vector<String> getLines()
	{
		if (cachedLines == null) {
			cachedLines = wrapText(getContents());
		}
		return cachedLines;
	}


	/**
	 * Draws the wrapped lines onto a canvas in box-local coordinates. The canvas is saved before
	 * the rotation transform is applied and restored at the end, so the rotation does not affect
	 * later drawing on the same canvas.
	 */
	void drawText(Canvas canvas)
	{
		float inset = getBorderWidth()/2;
		float width = getInnerBounds().width();
		float height = getInnerBounds().height();
		
		Paint paint = getPaint();
		
		Paint.FontMetrics metrics = paint.getFontMetrics();
		
		PointF origin = new PointF(getInnerBounds().left, getInnerBounds().top);
		float originY1 = getInnerBounds().bottom;
		
		canvas.save();
		
		// adjust for rotation
		if (getRotation() != 0)
		{
			TransformedRect transformation = GeometryUtils.buildRotationTransformForRect(-getRotation(), getRectangle());
			width = Math.abs(transformation.point.x);
			height = Math.abs(transformation.point.y);
			
			canvas.concat(transformation.matrix);
			
			float normRot = GeometryUtils.normalizeAngle((float)getRotation());
			if (normRot == 180.0f) {
				// rotate the origin, and the bounds
				origin.set(getRectangle().width() - getInnerBounds().right, getRectangle().height() - getInnerBounds().bottom);
				originY1 = getRectangle().height() - getInnerBounds().top;
			} else if (normRot == 270.0f) {
				origin.set(getInnerBounds().top, getRectangle().width() - getInnerBounds().right);
				originY1 = getRectangle().width() - getInnerBounds().left;
			}
			else if (normRot == 90.0f) {
				origin.set(getRectangle().height() - getInnerBounds().bottom, getInnerBounds().left);
				originY1 = getInnerBounds().right;
			}
		}
	
		
		
		float ascent = Math.abs(metrics.ascent);
		float descent = Math.abs(metrics.descent);
		float lineSize = ascent + descent;
		
		Vector<String> lines = getLines();
		if (lines != null && lines.size() > 0)
		{
			float contentsHeight= lines.size() * lineSize;
			
			float yBase = getBorderWidth() + 1 + origin.y;
			float xBase = getBorderWidth() + 1 + origin.x;
			
			float y = yBase + ascent;
			if (alignVertical == 1) // CHECKSTYLE: IGNORE MagicNumber
			{
				// getInnerBounds always starts at (0, 0), so this canvas version leaves out the
				// left and top offsets that the PDF version adds.
				y = (height - contentsHeight) / 2 + ascent;	
			}
			else if (alignVertical == 4) // CHECKSTYLE: IGNORE MagicNumber
			{
				y = height - yBase * 2 - contentsHeight + ascent + descent;
			}

			
			for (int i = 0; i < lines.size(); i++)
			{
				boolean isTypewriter = !GeometryUtils.isBlank(getIntent()) ? getIntent().equals("FreeTextTypewriter") : false;
				if (y + descent < originY1 - inset || isTypewriter)
				{
					String line = lines.get(i);
					
					float textWidth = paint.measureText(line);
					
					float x =xBase;
					if (alignHorizontal == 2) // CHECKSTYLE: IGNORE MagicNumber
						x = width - getBorderWidth() - textWidth - 1;
					else if (alignHorizontal == 1) // CHECKSTYLE: IGNORE MagicNumber
						x = (width - textWidth)/ 2;
					
					canvas.drawText(line, x, y, paint);
					y+=lineSize;
				}
			}
		}
		
		canvas.restore();
	}

	void drawFill(Canvas canvas)
	{
		float inset = getBorderWidth()/2;

		// draw background
		if (isColorVisible()) {
			Paint paint = new Paint();
			paint.setColor(getColor());
			paint.setStyle(Paint.Style.FILL);
			float left = getInnerBounds().left+inset;
			float top = getInnerBounds().top+inset;
			float right = getInnerBounds().right-inset;
			float bottom = getInnerBounds().bottom-inset;
			canvas.drawRect(left, top, right, bottom, paint);
		}

		drawBorder(canvas);
	}

	/**
	 * Returns a new rectangle at (0, 0) with the annotation's width and height on every call, so
	 * callers may change it freely.
	 */
	RectF getInnerBounds()
	{
		RectF ibounds = new RectF();
		ibounds.right = rectangle.width();
		ibounds.bottom = rectangle.height();
		
		return ibounds;
	}
	
	@Override
	protected RectF getBounds() {
		return getInnerBounds();
	}

	/**
	 * Ignores case, unlike the exact comparisons in the drawing code; parseSpecific normalizes
	 * parsed intents so both agree.
	 */
	public boolean isTypewriter()
	{
		return GeometryUtils.equalsIgnoreCaseObjects(intent, "FreeTextTypewriter");
	}
	
	@Override
	public String getDefaultSubject()
	{
		return "Text Box";
	}

	/**
	 * Returns an empty list when the wrap width is 0 or less or the text is null. Text is first
	 * split at CR-LF, CR and LF, and empty lines are kept as blank entries. Paint.breakText gives
	 * how many characters fit; if that cut falls inside a word, the cut moves back to the
	 * preceding line-break opportunity when that lies after the start, and otherwise the word is
	 * cut hard.
	 */
	public Vector wrapText(String theText)
	{
		float wrapWidth = getTextWidth();
		if (wrapWidth <= 0)
			return new Vector();

		Vector<String> outputLines = new Vector<String>();
		
		if (theText == null)
			return outputLines;
		
		
		Vector unsplitLines = new Vector();
		unsplitLines.add(theText);
		
		Vector textLines = splitByDelimiter("\n", splitByDelimiter("\r", splitByDelimiter("\r\n", unsplitLines)));
		
		int i;
		
		Paint paint = getPaint();
		
		for (i = 0; i < textLines.size(); i++)
		{
			String textLine = (String)textLines.get(i);			
			if (textLine.length() == 0)
			{
				outputLines.add(textLine);
			}
			else
			{
				// The attributed string only feeds the line BreakIterator, which finds the points
				// where a line may break.
				AttributedString content = new AttributedString(textLine);
				BreakIterator breakword = BreakIterator.getLineInstance();			
				breakword.setText(content.getIterator());
							
				char [] charData = textLine.toCharArray();
				int start = 0;

				while (start < textLine.length() )
				{
					int breakLen = 0;
					int nextlen = charData.length - start;
					// Example: "hello world" where 8 characters fit. Index 8 is inside "world",
					// the preceding boundary is 6, so the lines become "hello " and "world", with
					// the space kept on the first line. If not even one character fits, breakLen
					// is 0 and the rest of that line is dropped.
					breakLen = paint.breakText(charData, start, nextlen, wrapWidth, null);					
					if (breakLen == 0)
						break;

					int breakpos = 0;
			        try {
			        	int preceding = start + breakLen;
			        	
			        	if (preceding < textLine.length() && !breakword.isBoundary( preceding))
			        	{
				        	breakpos = breakword.preceding(preceding);
				        	// move back to the previous line break if it lies after the start
				        	if (breakpos > start)
				        		breakLen = breakpos - start;
			        	}				        	
			        }
			        catch (Throwable t)
			        {
			        	ErrorLogger.log(t);
			        }

			        // The min guard keeps the substring within the line if breakLen overshoots its
			        // end.
			        outputLines.add(textLine.substring(start, Math.min(start + breakLen, textLine.length())));
					start+=breakLen;
				}
			}
		}
		
		return outputLines;
	}

	/**
	 * The Q entry is kept in step only when a dictionary exists.
	 */
	@Override
	public void setAlignHorizontal(int align)
	{
		alignHorizontal = align;
		invalidateAppearance();
		
		if (dictionary != null)
			dictionary.put("Q", new PdfInteger2(alignHorizontal)); //$NON-NLS-1$
	}

	/**
	 * Vertical alignment is held only in the field; nothing is written to the dictionary.
	 */
	@Override
	public void setAlignVertical(int align)
	{
		alignVertical = align;
		invalidateAppearance();
	}

	/**
	 * The new alpha is stored in textColor before setTextColor is called, because setTextColor
	 * keeps the existing alpha and takes only the RGB of its argument.
	 */
	@Override
	public void setAlpha(int alpha)
	{
		textColor = Color.argb(alpha, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
		setTextColor(textColor);
		borderColor = Color.argb(alpha, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor));
		super.setAlpha(alpha);
	}

	/**
	 * Keeps the current alpha and takes only the RGB of the argument, then rewrites DA, whose rg
	 * colour comes from the border colour.
	 */
	@Override
	public void setBorderColor(int color) 
	{
		borderColor = Color.argb(Color.alpha(borderColor), Color.red(color), Color.green(color),Color.blue(color));
		invalidateAppearance();
		
		updateDefaultAppearance();
	}

	@Override
	public void setContents(String contents) 
	{
		super.setContents(contents);		
		invalidateAppearance();
	}

	/**
	 * Maps the three display names written by updateDefaultStyle back to standard font keys and
	 * passes any other name on unchanged; when no standard font is found, nothing changes.
	 */
	@Override
	public void setFont(String fontName) 
	{
		if (fontName.equals("Courier"))
			fontName = "courier";
		else if (fontName.equals("Times New Roman"))
			fontName = "times-roman";
		else if (fontName.equals("Helvetica"))
			fontName = "helvetica";
		StandardFontTF ft = StandardFonts.getFont(fontName);
		if (ft != null) {
			setStandardFont(ft);
		}
	}

	/**
	 * The Paint is updated at once so the next wrap measures with the new size, and the DS font
	 * entry is rewritten; DA is left as it is.
	 */
	@Override
	public void setFontSize( float f) 
	{
		fontSize = f;
		getPaint().setTextSize(f);
		invalidateAppearance();
		
		updateDefaultStyle();
	}

	@Override
	public void setHasFillColor(boolean b)
	{
		setColorVisible(b);
	}

	/**
	 * A null intent clears the field but leaves any IT entry in the dictionary.
	 */
	@Override
	public void setIntent(String intent)
	{
		this.intent = intent;
		
		if (dictionary != null && intent != null)
			dictionary.put("IT", new PdfName(intent));
	}

	@Override
	public void setRectangle(RectF rectangle)
	{
		super.setRectangle(rectangle);
	}

	/**
	 * A rotation of 0 removes the Rotate key instead of storing 0. Unlike the other setters, this
	 * one needs a non-null dictionary.
	 */
	@Override
	public void setRotation(int rotation)
	{
		this.rotation = rotation;
		
		if (rotation != 0)
			dictionary.put("Rotate", new PdfInteger2(rotation));
		else
			dictionary.removeKey("Rotate");
	}

	/**
	 * Keeps the current alpha, pushes the colour into the Paint, and replaces any colour
	 * declaration in DS with "color:#RRGGBB".
	 */
	@Override
	public void setTextColor(int color) 
	{
		this.textColor = Color.argb(Color.alpha(textColor), Color.red(color), Color.green(color), Color.blue(color));
		
		getPaint().setColor(textColor);

		invalidateAppearance();
		
		replaceDefaultStyle("color:" + colorToHex(textColor), COLOR_PATTERN); //$NON-NLS-1$
	}
}
