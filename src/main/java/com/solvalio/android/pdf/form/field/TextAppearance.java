/*
 * Parses a PDF DA (default appearance) string into a font name, size, font metrics, fill and
 * stroke colors, and their color spaces. The constructor takes DA from the field dictionary or a
 * fallback, strips Td operators, then calls parseContent. parseContent tokenizes the string with a
 * stack: operands are pushed, Tf pops the size and font name, and color operators consume their
 * operands through applyColorOperator. Afterwards the font is resolved from the page resources or
 * the standard fonts; a font that fails or is unknown is replaced by the default font, and the DA
 * string is rewritten to name it. Getters expose the parsed state; create and getBytes return
 * null.
 */
package com.solvalio.android.pdf.form.field;

import android.graphics.Color;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfMarker;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.render.Parser;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PeekInputStream;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.CmykColorSpace;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.android.pdfViewer.fonts.StandardFonts;

import java.io.ByteArrayInputStream;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

	/**
	 * Represents the appearance of a DA entry (font name, size and color)
	 *
	 */
	public class TextAppearance {

		private String fontName;
		private float fontSize = 0;
		/**
		 * Black until a color operator or setTextColorValue changes it; colorSet tells an explicit
		 * black apart from this default.
		 */
		private int textColor = Color.BLACK;
		private int strokeColor = Color.BLACK;
		private boolean colorSet = false;
		private String operators = ""; // operands and operator of the last color operation //$NON-NLS-1$
		/**
		 * RGB until a color operator sets another space; the sc/scn branches convert their
		 * components using the current space.
		 */
		private ColorSpace fillPaint = RgbColorSpace.getInstance();
		private ColorSpace strokePaint = RgbColorSpace.getInstance();
		private FontMetrics font;
		/**
		 * DA string after Td stripping, possibly with its font name replaced by the fallback font.
		 */
		private String daString;
		
		/**
		 * Leaves every default in place, with fontName, font and daString null.
		 */
		public TextAppearance(){
			
		}

		public TextAppearance(PdfDictionary field, PageResources resources, GraphicsState gs, String defaultDa) throws PDFException {
			// The field's own DA takes precedence over defaultDa.
			PdfString xstrDa = (PdfString) field.getResolved("DA");
			if (xstrDa != null) {
				daString = xstrDa.getString();
			}else{
				daString = defaultDa;
			}
			
			// Must run before parsing, so Td operands never reach the parse stack.
			daString = stripTdOperators(daString);
			
			parseContent(resources, gs);
		}
		
		public static TextAppearance create(String dApStr, Object object, GraphicsState graphicsState) {
			// Ignores its arguments and always returns null.
			return null;
		}
		
		/***
		 * Clear the Tds in the DA string, if any.
		 */
		private String stripTdOperators(String daString) {
			if (daString != null) {
				// Each pass removes "Td" and the two tokens before it. For "/Helv 12 Tf 0 g 2 3
				// Td": idx is 20, prev1 is 17 and last is 15, giving "/Helv 12 Tf 0 g ".
				int idx = daString.indexOf("Td"); //$NON-NLS-1$
				int last = 0;
				while (idx >= 0) {
					int prev1 = daString.substring(0, idx - 1).lastIndexOf((" ")); //$NON-NLS-1$
					if (prev1 >= 0) {
						// When prev1 is negative, last keeps its earlier value, which starts at 0.
						last = Math.max(0, daString.substring(0, prev1).lastIndexOf(" ")); //$NON-NLS-1$
					}
					// Skipping idx + 3 also drops the space after "Td"; Math.min keeps a trailing
					// "Td" in range.
					daString = daString.substring(0, last) + " " + daString.substring(Math.min(idx + 3, daString.length())); //$NON-NLS-1$
					idx = daString.indexOf("Td"); //$NON-NLS-1$
				}
			}
			return daString;
		}

		private void applyColorOperator(PdfOperator oper, Stack<PdfObject> stack, PageResources resources, GraphicsState gs) throws PDFException{
			// Records every operand still on the stack plus the operator, captured before any are
			// popped; getOperators returns this string.
			String ops = ""; //$NON-NLS-1$
			for (int s=0; s<stack.size(); s++) {
				ops += stack.get(s) + " "; //$NON-NLS-1$
			}
			operators = ops + oper.getOperator();
			
			// modify the color based on the operator
			int color;
			ColorSpace paint;
			if (oper.isName("rg") || oper.isName("RG")){ //$NON-NLS-1$ //$NON-NLS-2$
				// Operands are popped in reverse order, clamped to [0, 1], scaled by 255 and
				// truncated, so 0.5 becomes 127.
				int blue = (int) (255.0f * Math.max(0, Math.min(1, GeometryUtils.toFloat(stack.pop()))));
				int green = (int) (255.0f * Math.max(0, Math.min(1, GeometryUtils.toFloat(stack.pop()))));
				int red = (int) (255.0f * Math.max(0, Math.min(1, GeometryUtils.toFloat(stack.pop()))));
				
				color = Color.rgb(red, green, blue);
				// Lowercase operators set the fill and text color; uppercase ones set the stroke
				// color.
				if (oper.isName("rg")){ //$NON-NLS-1$
					setTextColorValue(color);
					paint = RgbColorSpace.getInstance();
					setFillPaint(paint);
				}else{
					setStrokeColor(color);
					paint = RgbColorSpace.getInstance();
					setStrokePaint(paint);
				}
			} else if (oper.isName("k") || oper.isName("K")){ //$NON-NLS-1$ //$NON-NLS-2$
				float[] cs = new float[4];
				cs[3] = GeometryUtils.toFloat(stack.pop());
				cs[2] = GeometryUtils.toFloat(stack.pop());
				cs[1] = GeometryUtils.toFloat(stack.pop());
				cs[0] = GeometryUtils.toFloat(stack.pop());
				
				color = CmykColorSpace.getInstance().toColor(cs);
				if (oper.isName("k")){ //$NON-NLS-1$
					setTextColorValue(color);
					paint = CmykColorSpace.getInstance();
					setFillPaint(paint);
				}else{
					setStrokeColor(color);
					paint = CmykColorSpace.getInstance();
					setStrokePaint(paint);
				}
			} else if (oper.isName("g") || oper.isName("G")){ //$NON-NLS-1$ //$NON-NLS-2$
				// Gray is scaled and truncated without clamping, so 0.5 gives 127.
				int gray = (int) (255 * GeometryUtils.toFloat(stack.pop()));
				color = Color.rgb(gray, gray, gray);
				
				if (oper.isName("g")){ //$NON-NLS-1$
					setTextColorValue(color);
					paint = GrayColorSpace.getInstance();
					setFillPaint(paint);
				}else{
					setStrokeColor(color);
					paint = GrayColorSpace.getInstance();
					setStrokePaint(paint);
				}
			} else if (oper.isName("sc") || oper.isName("SC") || oper.isName("scn") || oper.isName("SCN")){ //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				paint = oper.isName("sc") || oper.isName("scn") ? getFillPaint() : getStrokePaint(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				
				PdfName patternName = null;
				// An scn/SCN ending in a pattern name is treated as black, since the pattern
				// cannot be reduced to one color.
				if ((oper.isName("scn") ||  oper.isName("SCN")) && stack.peek() instanceof PdfName) //$NON-NLS-1$ //$NON-NLS-2$
					patternName = (PdfName) stack.pop();
				
				// Every remaining stack entry counts as a component, and the stack is then
				// cleared, unlike the branches above, which pop only their own operands.
				float[] c = new float[stack.size()];
				for (int s = 0; s<stack.size(); s++) {
					c[s] = GeometryUtils.toFloat(stack.elementAt(s));
				}
				stack.clear();
				
				if (patternName != null) {
					color = Color.BLACK;
				} else {
					color = paint.toColor(c);
				}
					
				if (oper.isName("sc") || oper.isName("scn")){ //$NON-NLS-1$ //$NON-NLS-2$
					setTextColorValue(color);
				}else{
					setStrokeColor(color);
				}
			} else if (oper.isName("CS") || oper.isName("cs")){ //$NON-NLS-1$ //$NON-NLS-2$
				PdfObject colorSpaceObj = stack.pop();
				// Only the color space changes here; the current color values are kept.
				ColorSpace colorSpace = gs.getColorSpaceFactory().create(colorSpaceObj, resources, gs);
				if (oper.isName("CS")){ //$NON-NLS-1$
					setStrokePaint(colorSpace);
				} else {
					setFillPaint(colorSpace);
				}
			} else {
				throw new PDFException("Unsupported color operation: " + oper); //$NON-NLS-1$
			}
		}
		
		
		public ColorSpace getFillPaint() {
			return fillPaint;
		}

		/**
		 * Sets the text font size.
		 * 
		 * @param fontSize
		 *            Text font size
		 */
		public void setFontSize(float fontSize) {
			this.fontSize = fontSize;
		}

		/**
		 * Sets the stroke color.
		 * 
		 * @param strokeColor
		 *            Stroke color, as an RGB color value.
		 */
		public void setStrokeColor(int strokeColor) {
			this.strokeColor = strokeColor;
		}

		public void setFillPaint(ColorSpace fillPaint) {
			this.fillPaint = fillPaint;
		}

		public void parseContent(PageResources resources, GraphicsState gs)	throws PDFException {
			
			String fontRef = null; 

			if (daString != null) {
				PeekInputStream iis = new PeekInputStream(new ByteArrayInputStream(daString.getBytes()));
				PdfObject obj = Parser.nextToken(iis);
				Stack<PdfObject> stack = new Stack<PdfObject>();
				// Stops at a marker or the end-of-input token.
				while (!(obj instanceof PdfMarker) && !obj.isName(PdfOperator.EOF_MARKER)){
					if (obj.isName("Tf")){ //$NON-NLS-1$
						// Pops the size first, then the font name, which may be a name or a
						// string; any other operand type leaves fontRef unchanged.
						setFontSize((float) stack.pop().doubleValue());
						if (stack.peek() instanceof PdfName){
							fontRef = ((PdfName) stack.pop()).getValue();
						} else if (stack.peek() instanceof PdfString){
							fontRef = ((PdfString) stack.pop()).toString();
						}
						setFontName(fontRef);
					} else if (obj instanceof PdfOperator && java.util.Arrays.asList("g", "G", "rg", "RG", "k", "K", "cs", "CS", "sc", "SC", "scn", "SCN").contains(((PdfOperator) obj).getOperator())) {
						// content stream color operator
						applyColorOperator((PdfOperator) obj, stack, resources, gs);
					} else {
						// Operands and any operators not handled above, such as text state
						// operators, are pushed as operands.
						stack.push(obj);
					}
					
					obj = Parser.nextToken(iis);
				}
			}
			
			FontMetrics bfont = StandardFonts.getDefaultFont();
			if (fontRef != null){
				PdfDictionary fontDict = (resources != null) ? resources.findFontDictionary(fontRef) : null;
				if (fontDict != null){
					try{
						// Fonts from the resources are loaded through the font cache at the parsed
						// size.
						bfont = gs.getFontCache().getFont(fontDict, getFontSize(), gs, resources, Color.BLACK);
					}catch(Throwable t){ // in case of exception on creating font, just use replacement font
						// If the font fails to load, the default font is used, and the DA string
						// and font name are changed so they match it.
						bfont = StandardFonts.getDefaultFont();
						daString = replaceFontToken(daString, fontRef, bfont.getName());
						setFontName(bfont.getName());
						ErrorLogger.log(t);
					}
				}else{ // fontref is an internal font name
					// Without a resource entry, the name is looked up as a standard font, again
					// falling back to the default font.
					bfont = StandardFonts.getFont(fontRef, getFontSize());
					if (bfont == null) {
						bfont = StandardFonts.getDefaultFont();
						daString = replaceFontToken(daString, fontRef, bfont.getName());
						setFontName(bfont.getName());
					}
				}
			} else {
				// Without a Tf operator, the font name is that of the default font.
				setFontName(bfont.getName());
			}

			setFont(bfont);
		}


		public void setFont(FontMetrics bfont) {
			this.font = bfont;
		}

		private static String replaceFontToken(String da, String fontRef, String replacement) {
			String delim = "\\s/()<>\\[\\]{}%"; //$NON-NLS-1$
			// Replaces fontRef only where it stands between PDF delimiters or at the ends of the
			// string. In "/Helv 12 Tf", "Helv" matches after "/", but the same name never matches
			// inside "Helvetica". Both the name and the replacement are quoted, so regex and "$"
			// characters are taken literally.
			return da.replaceAll("(?<![^" + delim + "])" + Pattern.quote(fontRef) + "(?![^" + delim + "])", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					Matcher.quoteReplacement(replacement));
		}


		public FontMetrics getFont() {
			return font;
		}


		public void setFontName(String f) {
			this.fontName = f;
		}


		public void setTextColorValue(int textColor) {
			// Marks the text color as explicit, so isColorSet becomes true even when the color is
			// black.
			colorSet = true;
			this.textColor = textColor;
		}


		public void setStrokePaint(ColorSpace colorSpace) {
			this.strokePaint = colorSpace;
		}


		public int getTextColor() {
			return textColor;
		}


		public ColorSpace getStrokePaint() {
			return strokePaint;
		}


		public String getFontName() {
			return fontName;
		}


		/**
		 * True after any fill color operator (rg, k, g, sc, scn) or a setTextColorValue call;
		 * stroke operators leave it false.
		 */
		public boolean isColorSet() {
			return colorSet;
		}


		public float getFontSize() {
			return fontSize;
		}


		public String getDaString() {
			return daString;
		}


		public byte[] getBytes() {
			// Always returns null.
			return null;
		}


		public int getStrokeColor() {
			return strokeColor;
		}


		public String getOperators() {
			// Empty until a color operator is parsed; afterwards it holds only the last one.
			return operators;
		}


	}
