/*
 * Holds the state every PDF annotation kind shares: rectangle, border paint and style, colour with
 * alpha, flag bits, author, subject, date, replies, popup, actions and an optional-content gate.
 * Most setters also write the matching entry into the backing annotation dictionary, so that
 * dictionary can be saved as it is. Reading starts in the static createAnnotation factory. It
 * picks a subclass by the /Subtype name, runs parseDictionary for the common entries, builds any
 * popup recursively, and then calls parseSpecific for the subtype's own data. Changes that affect
 * the look call invalidateAppearance, so generateAppearance or renderAppearanceTo rebuild the
 * normal appearance. A second path, populateElement and createDictionary, converts between the
 * dictionary and a PdfDict element tree.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfHeadlessReference;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.OptionalLayer;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.OptionalContentGate;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.annotations.support.AnnotationContent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Subclasses must implement getSubtype and getDefaultSubject so they work before their own fields
 * are set. The constructor here calls both while the subclass part of the object is not yet
 * initialised.
 */
public abstract class ActionAnnotation implements Annotation, LayerListener {

	/**
	 * Width that means no border. drawBorder skips drawing for this value and anything below it.
	 */
	public static final float NO_BORDER_WIDTH = 0;

	protected String contents;

	/**
	 * Drawing picture for this Annotation which is used to paint on the
	 * document view.
	 */
	protected Picture drawingPicture;

	/**
	 * Rectangle containing this annotation in page coordinates.
	 */
	protected RectF rectangle = new RectF();

	/**
	 * The border paint holds the width of the border of this annotation.
	 */
	private Paint borderPaint = DrawingUtil.createStrokePaint(0); // 0 is a no border
	// marker

	/**
	 * Border style defines how the border of this annotations look like. The
	 * default value is 'S' for a solid border.
	 */
	protected char borderStyle = 'S';

	/**
	 * Annotation flag bits, mirrored in /F. Each is/set pair below tests or toggles one bit, for
	 * example 4 for printable and 2 for hidden.
	 */
	private int flags = 0;

	/**
	 * ARGB colour. The RGB part comes from /C and the alpha from /CA, so setColor keeps the
	 * current alpha and setAlpha keeps the current RGB.
	 */
	private int color = Color.BLACK;

	/**
	 * False when /C could not be turned into a colour. populateElement then writes no color
	 * attribute, and setColorVisible(false) also removes /C.
	 */
	private boolean colorVisible = true;

	/**
	 * The dictionary this annotation was read from or is written to. The
	 * normal appearance is retrieved from this dictionary.
	 */
	protected PdfDictionary dictionary;

	/**
	 * Appearance handler of this annotation.
	 */
	protected AnnotationHandler handler;
	/**
	 * Actions keyed by trigger name, built from the /AA dictionary. Null when the annotation has
	 * no /AA.
	 */
	protected TriggerActions triggerActions;

	/**
	 * Page height passed to flippedRectToPdfArray whenever the rectangle is written back to /Rect by
	 * setScale, setBounds or setRectangle.
	 */
	protected float pageHeight;
	/**
	 * Mirrors /Subj. parseDictionary fills it only when /Subj exists; otherwise the default
	 * subject from the constructor stays.
	 */
	private String subject;
	private PDFPage page;

	/**
	 * Mirrors /NM. A new annotation gets a random hex string, and a parsed one without /NM keeps
	 * that random value only in this field.
	 */
	private String name;

	/**
	 * Always whole seconds when set through setCreationDate; parsed from /M otherwise.
	 */
	private Date creationDate;

	private String creator;

	/**
	 * Created on first addReply. Maps each reply intent to a Vector of the annotations replying
	 * with that intent.
	 */
	private HashMap replies;

	/**
	 * True once an /IRT entry was parsed or setInReplyTo was called. It is never cleared.
	 */
	private boolean hasReplyTo;

	/**
	 * True while the stored normal appearance may not match the current properties. The factory
	 * clears it after parsing, and generateAppearance clears it after a successful rebuild.
	 */
	protected boolean appearanceStale = true;
	/**
	 * Gate built from /OC or from setLayer. When it exists, paint and print draw only while it
	 * reports visible.
	 */
	protected OptionalContentGate optionalContent;

	private PopupAnnotation popup = null;

	/**
	 * Builds a fresh dictionary holding /Type and /Subtype, then goes through the setters so every
	 * default is written to it as well. The defaults are flags 4 (printable), a random hex name,
	 * the default creator, the subclass's default subject and the current time.
	 */
	public ActionAnnotation(float pageHeight) {
		super();
		this.pageHeight = pageHeight;

		dictionary = new PdfDictionary();
		dictionary.put("Type", new PdfName("Annot"));

		if (dictionary != null)
			dictionary.put("Subtype", new PdfName(getSubtype()));

		setFlags(4);
		setName(GeometryUtils.toHexString(GeometryUtils.randomBytes()));
		setCreator(PDFRenderHints.getDefautlCreator());
		setSubject(getDefaultSubject());

		// Milliseconds are cleared here too, following the same rule as setCreationDate.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		setCreationDate(c.getTime());
	}

	/**
	 * Fallback used for a missing or unrecognised /Subtype. An annotation that still carries an
	 * /AP dictionary is loaded as a RubberStampAnnotation so its appearance can be shown. Without
	 * /AP the result is null and the caller drops the annotation.
	 */
	private static ActionAnnotation createFromAppearance(PdfDictionary ad, float pageHeight, PdfName subtype) throws PDFException {

		ActionAnnotation na = null;

		PdfDictionary apDict = (PdfDictionary) ad.getResolved("AP");

		if (apDict != null)
			na = new RubberStampAnnotation(pageHeight);

		if (ErrorLogger.isEnabled()) {
			String type = subtype != null ? subtype.getValue() : null;
			System.out.println("Unsupported annotation type: " + type);
		}

		return na;
	}

	/**
	 * Get an annotation for the given annotation dictionary.
	 */
	private static ActionAnnotation createAnnotation(PdfDictionary ad, GraphicsState gs, Destinations dests, float pageHeight, boolean populatePopup) throws PDFException {

		ActionAnnotation na = null;

		PdfName subtype = (PdfName) ad.getResolvedExact("Subtype");

		// Most branches only construct the object, and its fields are filled after the chain. Line
		// is the exception: its endpoints are read here. FreeText builds itself from the
		// dictionary. Sound yields null and Widget returns null at once, so neither becomes an
		// annotation.
		if (subtype == null)
			na = createFromAppearance(ad, pageHeight, subtype);
		else if (subtype.isKey("Link"))
			na = new LinkAnnotation(pageHeight);
		else if (subtype.isKey("Text"))
			na = new TextAnnotation(pageHeight);
		else if (subtype.isKey("FreeText"))
			na = FreeTextBox.createFreeTextBox(pageHeight, ad);
		else if (subtype.isKey("Sound"))
			na = null;
		else if (subtype.isKey("Line")) {
			// Contents is read here because the LineAnnotation constructor takes it as an
			// argument. A missing /Contents passes null.
			String contents = ad.getResolved("Contents") != null ? ((PdfString) ad.getResolved("Contents")).getString() : null;
			PdfArray l = (PdfArray) ad.getResolved("L");

			// A line without /L has no geometry, so it is skipped entirely.
			if (l == null)
				return null;

			// /L holds x1 y1 x2 y2 with y pointing up. Only the y values are flipped against
			// pageHeight; for example, y 700 on a page 792 high becomes 92.
			float ax = GeometryUtils.toFloat(l.resolveElement(0));
			float ay = pageHeight - GeometryUtils.toFloat(l.resolveElement(1));
			float bx = GeometryUtils.toFloat(l.resolveElement(2));
			float by = pageHeight - GeometryUtils.toFloat(l.resolveElement(3));

			// The intent is used only when /IT is a name. Any other type, or no entry, leaves it
			// null.
			PdfObject it = ad.getResolved("IT");
			String intent = it != null && it instanceof PdfName ? ((PdfName) it).toString() : null;

			na = new LineAnnotation(contents, ax, ay, bx, by, intent, pageHeight);
		} else if (subtype.isKey("Square"))
			na = new SquareAnnotation(pageHeight);
		else if (subtype.isKey("Circle"))
			na = new CircleAnnotation(pageHeight);
		else if (subtype.isKey("Ink"))
			na = new InkAnnotation(pageHeight);
		else if (subtype.isKey("Polygon")) {

			PdfObject it = ad.getResolved("IT");
			String intent = it != null && it instanceof PdfName ? ((PdfName) it).toString() : null;

			// A Polygon whose intent text equals PolygonCloud gets its own subclass. Every other
			// intent, including null, is passed on to PolygonAnnotation.
			if (intent != null && intent.equals("PolygonCloud"))
				na = new PolygonCloudAnnotation(pageHeight);
			else
				na = new PolygonAnnotation(pageHeight, intent);
		} else if (subtype.isKey("PolyLine")) {

			PdfObject it = ad.getResolved("IT");
			String intent = it != null && it instanceof PdfName ? ((PdfName) it).toString() : null;

			na = new PolylineAnnotation(pageHeight, intent);
		} else if (subtype.isKey("Highlight") || subtype.isKey("Underline") || subtype.isKey("StrikeOut") || subtype.isKey("Squiggly")) {
			PdfObject it = ad.getResolved("IT");
			String intent = it != null && it instanceof PdfName ? ((PdfName) it).toString() : null;

			na = new MarkupAnnotation(pageHeight, intent);
		} else if (subtype.isKey("FileAttachment"))
			na = new FileAttachmentAnnotation(pageHeight);
		else if (subtype.isKey("Stamp"))
			na = new RubberStampAnnotation(pageHeight);
		else if (subtype.isKey("Caret")) {

			PdfObject it = ad.getResolved("IT");
			String intent = it != null && it instanceof PdfName ? ((PdfName) it).toString() : null;

			na = new CaretAnnotation(pageHeight, intent, 10);

		} else if (subtype.isKey("Popup")) {
			// A popup standing alone in the page's list returns null here. A popup is built only
			// through the recursive call for its parent's /Popup entry, which passes true.
			if (!populatePopup)
				return null;
			na = new PopupAnnotation(pageHeight);
		} else if (subtype.isKey("Widget"))
			return null; // form widgets are not converted to annotations
		else
			na = createFromAppearance(ad, pageHeight, subtype);

		if (na == null)
			return null;

		// The parsed dictionary replaces the one the constructor filled. The constructor's
		// defaults therefore stay in the discarded dictionary and never overwrite the file's
		// entries. parseDictionary must run after this assignment.
		na.dictionary = ad;
		// Common entries are read first. The popup is attached next, and parseSpecific runs last.
		na.parseDictionary(ad, gs, null, dests, pageHeight);

		if (ad.getResolved("Popup") != null) {
			PdfDictionary pd = (PdfDictionary) ad.getResolved("Popup");
			if (pd != null) {
				// The recursive call passes populatePopup true, so the popup subtype is actually
				// built; its own /Popup entry would be followed the same way.
				na.setPopup((PopupAnnotation) createAnnotation(pd, gs, dests, pageHeight, true));
			}
		}
		na.parseSpecific(ad, gs, null, dests, pageHeight);

		// Cleared last, because the constructor set it and parsing may call setters that set it
		// again. The appearance read from the file is then treated as current.
		na.appearanceStale = false;

		return na;
	}

	/**
	 * Get an annotation for the given annotation dictionary.
	 */
	public static ActionAnnotation createAnnotation(PdfDictionary ad, boolean addSpecialAnnotations, GraphicsState gs, Destinations dests, float pageHeight) throws PDFException {
		return createAnnotation(ad, gs, dests, pageHeight, false);
	}

	/**
	 * Gathers plain text from the body child of a rich-text element. For each body element that
	 * has children, their texts are appended. A body element without children but with non-blank
	 * text replaces everything gathered so far. With no body child the result is an empty string.
	 */
	private static String readBodyText(PdfDict contents) {
		String contentText;

		contentText = ""; //$NON-NLS-1$

		PdfDict body = contents.getChild("body"); //$NON-NLS-1$

		if (body != null) {

			for (int i = 0; i < body.getChildren().size(); i++) {
				PdfDict elem = body.childAt(i);

				if (elem != null) {

					if (elem.getChildren().size() != 0) {
						for (int j = 0; j < elem.getChildren().size(); j++) {
							contentText += elem.childAt(j).getText();
						}
						continue;
					}

					if (!GeometryUtils.isBlank(elem.getText()))
						contentText = elem.getText();
				}
			}
		}

		return contentText;
	}

	/**
	 * Writes this annotation as a child of the given element. The values of
	 * the attributes are taken from the dictionary of this annotation.
	 */
	private void populateElement(PdfDict annots, Integer pageNumber, boolean copy) throws PDFException {

		if (this instanceof PopupAnnotation && !copy)
			return;

		if (dictionary == null)
			return;

		PdfDict elem = toElement();

		if (elem == null)
			return;

		annots.addChild(elem);

		// Rotation and opacity are stored as Double attributes, while width and rect below are
		// formatted strings.
		if (dictionary.getResolved("Rotate") != null)
			elem.setAttribute("rotation", new Double(GeometryUtils.toDouble(dictionary.getResolved("Rotate")))); //$NON-NLS-1$

		if (dictionary.getResolved("CA") != null)
			elem.setAttribute("opacity", new Double(GeometryUtils.toDouble(dictionary.getResolved("CA")))); //$NON-NLS-1$

		// The popup is written as a child of this element, not as a sibling under annots.
		if (getPopup() != null)
			getPopup().writeToElement(elem, pageNumber);

		// rich media content, that supersedes regular contents
		PdfObject rc = dictionary.getResolved("RC");
		// /RC may be a string or a stream. Stream bytes become text through new String(byte[]), so
		// the platform default charset applies. Any other type gives null text.
		if (rc != null) {
			String rtext = null;

			// string
			if (rc instanceof PdfString)
				rtext = ((PdfString) rc).getString();
			// stream
			else if (rc instanceof PDFStream)
				rtext = new String(((PDFStream) rc).getBytes());

			PdfDict text = new PdfDict();
			text.setText(rtext);

			PdfDict elemrc = new PdfDict("contents-richtext"); //$NON-NLS-1$
			elemrc.addChild(text);
			elem.addChild(elemrc);
		} else if (dictionary.getResolved("Contents") != null)
			AnnotationUtils.writeAttribute(elem, "contents", dictionary.getResolved("Contents").getText()); //$NON-NLS-1$

		PdfString ds = (PdfString) dictionary.getResolved("DS");
		if (ds != null)
			AnnotationUtils.writeAttribute(elem, "defaultstyle", ds.getString()); //$NON-NLS-1$

		PdfString da = (PdfString) dictionary.getResolved("DA");
		if (da != null)
			AnnotationUtils.writeAttribute(elem, "defaultappearance", da.getString()); //$NON-NLS-1$

		// pageNumber must not be null, because toString is called on it.
		elem.setAttribute("page", pageNumber.toString()); //$NON-NLS-1$
		PdfString text = (PdfString) dictionary.getResolved("T");
		if (text != null)
			elem.setAttribute("title", text.getString()); //$NON-NLS-1$
		elem.setAttribute("flags", AnnotationUtils.buildFlagsString(this)); //$NON-NLS-1$
		text = (PdfString) dictionary.getResolved("M");
		if (text != null)
			elem.setAttribute("date", text.getString()); //$NON-NLS-1$
		// The colour is left out entirely when it was found unreadable or was hidden.
		if (isColorVisible())
			AnnotationUtils.writeColorAttribute(elem, "color", getColor()); //$NON-NLS-1$

		// The third item of /Border is its width, so the array needs at least three items; for
		// example, [0 0 2] gives width 2. A /BS found next overwrites this width attribute.
		if (dictionary.getResolvedExact("Border") != null) {
			PdfArray border = (PdfArray) dictionary.getResolvedExact("Border");
			elem.setAttribute("width", AnnotationUtils.DECIMAL_FORMAT.format(GeometryUtils.toFloat(border.resolveElement(2)))); //$NON-NLS-1$
		}

		PdfDictionary bddict = (PdfDictionary) dictionary.getResolved("BS");
		if (bddict != null) {

			// the border width can be unspecified
			PdfObject w = bddict.getResolved("W");
			// This default gives "1" after formatting when /BS has no /W.
			double bdwidth = 1.0;
			if(w != null)
				bdwidth = w.doubleValue();
			
			elem.setAttribute("width", AnnotationUtils.DECIMAL_FORMAT.format(bdwidth)); //$NON-NLS-1$

			// The style is set here only if toElement did not already set one.
			if (elem.getAttribute("style") == null) //$NON-NLS-1$
				elem.setAttribute("style", AnnotationUtils.getBorderStyleName(bddict)); //$NON-NLS-1$

			PdfArray d = (PdfArray) bddict.getResolved("D");
			// Dash values are joined with commas, with no comma after the last one, so two items
			// give "a,b".
			if (d != null) {
				String custompattern = ""; //$NON-NLS-1$
				for (int i = 0; i < d.size(); i++) {
					if (i == d.size() - 1)
						custompattern += d.resolveElement(i);
					else
						custompattern += d.resolveElement(i) + ","; //$NON-NLS-1$
				}
				elem.setAttribute("dashes", custompattern); //$NON-NLS-1$
			}
		}

		if (dictionary.getResolved("Name") != null) {
			elem.setAttribute("icon", dictionary.getResolved("Name").getText()); //$NON-NLS-1$
		}
		// /NM takes precedence over the field. The field is the fallback, which covers a parsed
		// annotation without /NM, whose field holds the random constructor name.
		if (dictionary.getResolved("NM") != null) {
			String name = dictionary.getResolved("NM").getText();
			elem.setAttribute("name", name); //$NON-NLS-1$
		} else if (this.name != null) {
			String name = this.name;
			elem.setAttribute("name", name); //$NON-NLS-1$
		}
		if (dictionary.getResolved("IT") != null) {
			elem.setAttribute("IT", dictionary.getResolved("IT").getText()); //$NON-NLS-1$
		}

		if (dictionary.getResolved("Subj") != null) {
			elem.setAttribute("subject", ((PdfString) dictionary.getResolved("Subj")).getString()); //$NON-NLS-1$
		}

		// write the intent
		if (dictionary.getResolved("IT") != null) {
			elem.setAttribute("IT", ((PdfName) dictionary.getResolved("IT")).getValue()); //$NON-NLS-1$
		}

		// write the annotation rectangle
		PdfArray rect = (PdfArray) dictionary.getResolved("Rect");

		String minX = AnnotationUtils.DECIMAL_FORMAT.format(rect.resolveElement(0).doubleValue());
		String minY = AnnotationUtils.DECIMAL_FORMAT.format(rect.resolveElement(1).doubleValue());
		String maxX = AnnotationUtils.DECIMAL_FORMAT.format(rect.resolveElement(2).doubleValue());
		String maxY = AnnotationUtils.DECIMAL_FORMAT.format(rect.resolveElement(3).doubleValue());

		elem.setAttribute("rect", minX + "," + minY + "," + maxX + "," + maxY); //$NON-NLS-1$
	}

	/**
	 * Reverse of populateElement. The element name is matched without regard to case and selects
	 * which subtype's fillDictionary adds its own entries. The common attributes are added
	 * afterwards. An unrecognised name returns null, and nothing else is filled.
	 */
	public static PdfDictionary createDictionary(PdfDict elem) throws PDFException {
		PdfDictionary pd = new PdfDictionary();
		pd.put("Type", new PdfName("Annot"));

		String type = elem.getName();

		if (GeometryUtils.equalsIgnoreCaseObjects(type, "text"))
			TextAnnotation.fillDictionary(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "freetext"))
			FreeTextBox.writeFreeTextProperties(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "fileattachment"))
			FileAttachmentAnnotation.fillDictionary(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "line"))
			LineAnnotation.fillAnnotationDict(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "square"))
			SquareAnnotation.writeSquareDict(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "circle"))
			CircleAnnotation.fillDictionary(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "ink"))
			InkAnnotation.populateInkDictionary(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "stamp"))
			RubberStampAnnotation.fillStampDict(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "highlight") || GeometryUtils.equalsIgnoreCaseObjects(type, "underline") || GeometryUtils.equalsIgnoreCaseObjects(type, "squiggly")
				|| GeometryUtils.equalsIgnoreCaseObjects(type, "strikeout"))
			MarkupAnnotation.fillDictionary(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "polygon"))
			PolygonAnnotation.fillDictionary(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "polyline"))
			PolylineAnnotation.fillDictionary(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "popup"))
			PopupAnnotation.writeToDictionary(elem, pd);
		else if (GeometryUtils.equalsIgnoreCaseObjects(type, "caret"))
			CaretAnnotation.fillDictionary(elem, pd);
		else {
			if (ErrorLogger.isEnabled())
				System.out.println("Type of annotations not handled " + type);
			return null;
		}

		PdfDict style = elem.getChild("defaultstyle"); //$NON-NLS-1$
		if (style != null)
			pd.put("DS", new PdfString(style.getText()));

		PdfDict contents = elem.getChild("contents"); //$NON-NLS-1$
		if (contents != null)
			pd.put("Contents", new PdfString(contents.getText()));

		PdfDict appearance = elem.getChild("defaultappearance"); //$NON-NLS-1$
		if (appearance != null)
			pd.put("DA", new PdfString(appearance.getText()));

		String str;

		if ((str = elem.getAttribute("title")) != null) { //$NON-NLS-1$
			pd.put("T", new PdfString(str));
		}

		// The flags attribute is parsed back into the /F value by AnnotationUtils.
		if ((str = elem.getAttribute("flags")) != null) { //$NON-NLS-1$
			pd.put("F", AnnotationUtils.parsePrintFlags(str));
		}

		if ((str = elem.getAttribute("date")) != null) { //$NON-NLS-1$
			pd.put("M", new PdfString(str));
		}

		if ((str = elem.getAttribute("color")) != null) { //$NON-NLS-1$
			pd.put("C", AnnotationUtils.hexToRgbArray(str));
		}

		// Style, width and dashes are combined into a single /BS dictionary. A null result leaves
		// /BS out.
		PdfDictionary borderstyle = AnnotationUtils.createDashedBorderStyle(elem.getAttribute("style"), elem.getAttribute("width"), elem.getAttribute("dashes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (borderstyle != null)
			pd.put("BS", borderstyle);

		if ((str = elem.getAttribute("icon")) != null) { //$NON-NLS-1$
			pd.put("Name", new PdfName(str));
		}

		if ((str = elem.getAttribute("name")) != null) { //$NON-NLS-1$
			pd.put("NM", new PdfString(str));
		}

		if ((str = elem.getAttribute("icon")) != null) { //$NON-NLS-1$
			pd.put("Name", new PdfName(str));
		}

		// opacity becomes /CA directly, so it is expected in the 0 to 1 range populateElement
		// writes.
		if (elem.getAttribute("opacity") != null) { //$NON-NLS-1$
			pd.put("CA", new PDFNumber(elem.getDoubleAttribute("opacity"))); //$NON-NLS-1$
		}

		// Both intent and IT set /IT. When both are present, IT is applied second and wins.
		if ((str = elem.getAttribute("intent")) != null) { //$NON-NLS-1$
			pd.put("IT", new PdfName(str));
		}

		if ((str = elem.getAttribute("IT")) != null) { //$NON-NLS-1$
			pd.put("IT", new PdfName(str));
		}

		// Rich text sets /RC from the serialised children. It also replaces the /Contents set
		// above with the plain body text, so rich text wins over a contents child.
		if (elem.getChild("contents-richtext") != null) { //$NON-NLS-1$
			PdfDict richText = elem.getChild("contents-richtext"); //$NON-NLS-1$
			String rtext = readRichText(richText);
			String contentText = readBodyText(richText);
			pd.put("RC", new PdfString(rtext));
			pd.put("Contents", new PdfString(contentText));
		}

		if ((str = elem.getAttribute("subject")) != null) { //$NON-NLS-1$
			pd.put("Subj", new PdfString(str));
		}

		// The rect attribute is required. It is parsed unflipped, matching what populateElement
		// writes.
		pd.put("Rect", AnnotationUtils.parseNumberArray(elem.getAttribute("rect"))); //$NON-NLS-1$

		// A popup child goes through this same method recursively, so its attributes follow the
		// same rules.
		if (elem.getChild("popup") != null) { //$NON-NLS-1$
			PdfDictionary popup = createDictionary(elem.getChild("popup")); //$NON-NLS-1$
			pd.put("Popup", new PdfHeadlessReference(popup));
		}

		if ((str = elem.getAttribute("state")) != null) { //$NON-NLS-1$
			pd.put("State", new PdfString(str));
		}

		if ((str = elem.getAttribute("statemodel")) != null) { //$NON-NLS-1$
			pd.put("StateModel", new PdfString(str));
		}

		// The rotation is read again as a double, so the attribute must parse as a number.
		if ((str = elem.getAttribute("rotation")) != null) { //$NON-NLS-1$
			double rot = elem.getDoubleAttribute("rotation"); //$NON-NLS-1$
			pd.put("Rotate", new PDFNumber(rot));
		}

		return pd;
	}

	/**
	 * Appends the toString of each child in order. A null element gives an empty string.
	 */
	private static String readRichText(PdfDict rtext) {
		String contentText = ""; //$NON-NLS-1$

		if (rtext != null) {
			for (int i = 0; i < rtext.getChildCount(); i++)
				contentText += rtext.childAt(i).toString();
		}

		return contentText;
	}

	/**
	 * Returns /IRT only when it resolves to a dictionary. A missing entry, another type, or a
	 * resolve failure gives null.
	 */
	public PdfDictionary getInReplyTo() {
		PdfDictionary replyDict = null;

		try {
			if (dictionary != null) {
				PdfObject reply = dictionary.getResolved("IRT");
				replyDict = reply instanceof PdfDictionary ? (PdfDictionary) reply : null;
			}
		} catch (PDFException ie) {
			if (ErrorLogger.isEnabled())
				ie.printStackTrace();
		}

		return replyDict;
	}

	/**
	 * Builds the normal appearance stream of this annotation and stores it in
	 * the annotation dictionary when the appearance is stale or when
	 * modifyDictionary is set.
	 */
	public PdfDictionary generateAppearance(PDFDocument pdfDocument, boolean modifyDictionary) {

		PdfDictionary appearanceDict = null;

		if (!appearanceStale && !modifyDictionary)
			return null;

		try {
			ProcessOptions pro = new ProcessOptions(pdfDocument, null, new RectF(0, 0, getRectangle().width(), getRectangle().height()));
			ContentStreamWriter stream = pro.getContentStream();
			buildAppearanceStream(stream, pro);
			appearanceDict = new PdfDictionary();
			getDictionary().put("AP", appearanceDict);
			appearanceDict.putRef("N", stream);
			appearanceStale = false;
		} catch (PDFException e) {
			Log.e("error", Log.getStackTraceString(e));
		}

		return appearanceDict;
	}

	/**
	 * Returns the live Vector, not a copy. Null when no reply with that intent was added.
	 */
	public Vector getReplies(String replyType) {
		if (replies != null && replies.containsKey(replyType))
			return (Vector) replies.get(replyType);
		return null;
	}

	/**
	 * Only rewrites /Rect from the current rectangle at the new page height. The rectangle and the
	 * appearance state are unchanged, and the dictionary must not be null.
	 */
	public void setScale(float pageHeight) {
		if (pageHeight != this.pageHeight) {
			this.pageHeight = pageHeight;
			dictionary.put("Rect", PdfValues.flippedRectToPdfArray(rectangle, pageHeight));
		}
	}

	/**
	 * A pure move keeps the appearance, since only its placement changes. Any change of size marks
	 * it stale. For example, moving 0,0,50,30 to setBounds(10,20,50,30) keeps it. /Rect is
	 * rewritten only when something differs.
	 */
	public void setBounds(float x, float y, float w, float h) {
		if (rectangle == null)
			rectangle = new RectF();

		if (x != rectangle.left || y != rectangle.top || w != rectangle.width() || h != rectangle.height()) {
			if (rectangle.width() == w && rectangle.height() == h) {
				rectangle.set(x, y, x + w, y + h);
			} else {
				rectangle.set(x, y, x + w, y + h);
				invalidateAppearance();
			}

			if (dictionary != null)
				dictionary.put("Rect", PdfValues.flippedRectToPdfArray(rectangle, pageHeight));
		}
	}

	/**
	 * Subclasses must implement this method to draw the annotation.
	 * 
	 * @param c
	 * @param printMode
	 */
	public abstract void drawContent(Canvas c, boolean printMode);

	public void setDrawingPicture(Picture dp) {
		drawingPicture = dp;

	}

	/**
	 * Appends this annotation under elem with copy set, so popups are written too.
	 */
	public void writeToElement(PdfDict elem, Integer pageNumber) throws PDFException {
		populateElement(elem, pageNumber, true);
	}

	/**
	 * Goes through the target's setters, so its dictionary and stale flag follow. The target keeps
	 * its own alpha, because setColor preserves alpha.
	 */
	protected void copyStyleTo(ActionAnnotation aa) {
		aa.setCreator(getCreator());
		aa.setBorderWidth(getBorderWidth());
		aa.setColor(getColor());
	}

	/**
	 * Sets this annotation in reply to the given annotation the reply intent
	 * determines how the annotation related to the reference.
	 * 
	 * @param a
	 *            Annotation that this annotations is in reply to.
	 * @param reply
	 *            If true this annotation reply to the give annotation otherwise
	 *            this annotation is part of the other annotations group
	 * @throws PDFException
	 */
	public void setInReplyTo(ActionAnnotation a, boolean reply) throws PDFException {
		// Set even when there is no dictionary to write /IRT and /RT into.
		hasReplyTo = true;

		if (this.dictionary == null)
			return;

		// /IRT becomes an indirect reference to the other annotation's dictionary, so that
		// dictionary must not be null.
		this.dictionary.putRef("IRT", a.getDictionary());

		if (reply)
			this.dictionary.put("RT", new PdfName("R"));
		else
			this.dictionary.put("RT", new PdfName("Group"));
	}

	/**
	 * @param popup the popup
	 */
	public void setPopup(PopupAnnotation popup) {
		this.popup = popup;
	}

	/**
	 * Set an handler for this annotation.
	 * 
	 * @param aah
	 */
	public void setAppearanceHandler(AnnotationHandler aah) {
		handler = aah;
	}

	/**
	 * This method is called to record the appearance of this annotation in a
	 * Picture object so it can be redrawn later without having to reinterpret
	 * again the appearance stream.
	 * 
	 * @param ac
	 */
	protected void recordAppearance(AnnotationContent ac) {
		// Only appearances backed by an AppearanceDrawable are recorded; others leave
		// drawingPicture unchanged. The picture size is the rectangle's size truncated to whole
		// units.
		if (ac != null && ac.getOriginal() instanceof AppearanceDrawable) {
			AppearanceDrawable ad = (AppearanceDrawable) ac.getOriginal();
			Picture p = new Picture();
			Canvas c = p.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
			try {
				ad.drawInRect(c, getRectangle());
			} catch (PDFException e) {
				// A drawing failure is logged, and the partial recording is still ended and kept
				// as the picture.
				Log.e("Exception on appearance stream generation", Log.getStackTraceString(e));
			}
			p.endRecording();
			setDrawingPicture(p);
		}
	}

	/**
	 * Reads additional entries of the annotation dictionary; does nothing by
	 * default.
	 * 
	 * @param ad
	 * @throws PDFException
	 */
	public void parseExtras(PdfDictionary ad) throws PDFException {
	}

	/**
	 * Reads the entries common to all annotations from the annotation
	 * dictionary.
	 * 
	 * @param ad
	 * @param gs
	 * @param resources
	 * @param dests
	 * @param pageHeight
	 * @throws PDFException
	 */
	void parseDictionary(PdfDictionary ad, GraphicsState gs, PageResources resources, Destinations dests, float pageHeight) throws PDFException {

		// The /NM read next replaces the random constructor name. Without /NM that name stays in
		// the field.
		if (rectangle == null)
			rectangle = new RectF();

		if (ad.getResolvedExact("NM") != null)
			name = ((PdfString) ad.getResolvedExact("NM")).getString();

		// parse border information
		if (ad.getResolvedExact("Border") != null) {
			PdfObject pb = ad.getResolvedExact("Border");
			if (pb instanceof PdfArray) {
				PdfArray pa = (PdfArray) pb;
				// /Border forms are handled by size. One or two items use the first as width, and
				// three use the third. Four use the third as width and the fourth as the dash
				// array. More than four leave the paint unchanged, and an empty array means no
				// border.
				if (pa.size() != 0) {
					PdfObject pc = null;
					if (pa.size() <= 2) {
						pc = pa.resolveElement(0);
					} else if (pa.size() == 3)
						pc = pa.resolveElement(2);
					else if (pa.size() == 4) {
						int width = GeometryUtils.toInt(pa.resolveElement(2));
						try {
							borderPaint = DrawingUtil.createDashPaint(width, Paint.Cap.BUTT, Paint.Join.MITER,
									DrawingUtil.toDashArray((PdfArray) pa.resolveElement(3)), 0);
							// java exception on parsing
						} catch (Exception e) {
							// A dash array that cannot be read gives no border rather than a solid
							// one.
							borderPaint = DrawingUtil.createStrokePaint(NO_BORDER_WIDTH);
						}
					}

					if (pc != null) {
						borderPaint = DrawingUtil.createStrokePaint(GeometryUtils.toInt(pc));
					}
				}
				// pa.size()==0 means no border
				else
					borderPaint = DrawingUtil.createStrokePaint(NO_BORDER_WIDTH);
			}
		}

		// /BS is read after /Border and replaces the paint, so it takes precedence when both
		// exist.
		PdfDictionary bs = (PdfDictionary) ad.getResolvedExact("BS");
		if (bs != null) {
			borderPaint = AnnotationUtils.toPaint(bs);
		}

		// Only the first character of the style's text is kept, and getBorderStyle, drawBorder and
		// setBorderStyle compare against it.
		if (bs != null && bs.getResolvedExact("S") != null) {
			borderStyle = bs.getResolvedExact("S").getText().charAt(0);
		}

		RectF r;

		// Widget rectangles stay in PDF space. All other subtypes are flipped against pageHeight
		// into top-down page coordinates, which setRectangle and /Rect writing assume.
		if (this instanceof WidgetAnnotation) {
			r = PdfValues.toRectF((PdfArray) ad.getResolved("Rect"));
		} else {

			// load rectangle from dict array to flipped rectangle f
			r = PdfValues.toFlippedRectF((PdfArray) ad.getResolved("Rect"), pageHeight);
		}

		rectangle.set(r);

		PdfDictionary action;

		// gs must not be null when /A or /AA exist, because its state supplies the
		// optional-content context for the actions.
		if ((action = (PdfDictionary) ad.getResolvedExact("A")) != null) {
			collectActions(action, new Vector(), dests, gs.getLayerManager());
		}

		// Each /AA key gets its own action list. A key that resolves to null still maps to an
		// empty list.
		action = (PdfDictionary) ad.getResolvedExact("AA");
		if (action != null) {
			TriggerActions ta = new TriggerActions();
			Enumeration keys = action.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				PdfDictionary triggerAction = (PdfDictionary) action.getResolved(key);

				Vector actions = new Vector();
				if (triggerAction != null)
					collectActions(triggerAction, actions, dests, gs.getLayerManager());

				ta.put(key, actions);
			}
			triggerActions = ta;
		}

		// A /C that toColor rejects gives black and marks the colour hidden, so it is not written
		// back out.
		try {
			PdfArray carr = (PdfArray) ad.getResolvedExact("C");
			color = AnnotationUtils.toColor(carr);
		} catch (InvalidColorException ice) {
			color = Color.BLACK;
			colorVisible = false;
		}

		// /CA must be applied after /C, because color was just replaced by the /C value. It scales
		// 0 to 1 into an alpha of 0 to 255; for example, 0.5 gives 127 after the int cast.
		PdfObject ca = ad.getResolvedExact("CA");

		if (ca != null && ca instanceof PDFNumber)
			color = Color.argb((int) (GeometryUtils.toFloat(ca) * 255), Color.red(color), Color.green(color), Color.blue(color));

		// A missing /F resets the flags to 0, which drops the printable default set by the
		// constructor.
		if (ad.getResolved("F") != null)
			flags = GeometryUtils.toInt(ad.getResolved("F"));
		else
			flags = 0;

		// Date and creator are cleared first, so the constructor's defaults do not survive when /M
		// or /T is absent.
		creationDate = null;

		if (ad.getResolved("M") != null) {
			creationDate = PdfValues.parsePdfDate(((PdfString) ad.getResolved("M")).getText());
		}

		creator = null;
		if (ad.getResolved("T") != null) {
			creator = ((PdfString) ad.getResolved("T")).getText();
		}

		// The new gate gets this annotation as its listener. setLayer removes it before replacing
		// the gate.
		PdfDictionary ocgs = (PdfDictionary) ad.getResolvedExact("OC");
		if (ocgs != null) {
			optionalContent = new OptionalContentGate(ocgs, gs.getLayerManager());
			optionalContent.addListener(this);
		}
		// The appearance is recorded into drawingPicture here, using the rectangle set above. That
		// is why the rectangle must be read first.
		PdfDictionary apd = (PdfDictionary) ad.getResolved("AP");
		if (apd != null)
			recordAppearance(AnnotationUtils.buildAppearance(apd, gs, resources, getRectangle()));

		if (ad.getResolved("IRT") != null) {
			hasReplyTo = true;
		}

		if (ad.getResolved("Subj") != null) {
			subject = ((PdfString) ad.getResolved("Subj")).getText();
		}
	}

	/**
	 * Collects the chain of actions that starts at the given action
	 * dictionary.
	 */
	protected void collectActions(PdfDictionary action, Vector actions, Destinations dests, LayerManager ocContext) throws PDFException {
		ActionUtil.buildActionChain(action, actions, dests, ocContext);
	}

	/**
	 * Writes the normal appearance of this annotation as a form XObject to the
	 * given content stream, generating the appearance first when needed.
	 * 
	 * @param doc
	 * @param page
	 * @param pRes
	 * @param stream
	 */
	public void renderAppearanceTo(PDFDocument doc, PdfDictionary page, PageResources pRes, ContentStreamWriter stream ) throws PDFException {

		// When the appearance is stale or missing, generation is forced with modifyDictionary
		// true, so a fresh /AP is written before it is read again.
		PdfDictionary appearanceDict = getNormalAppearance();

		// in case we don't have an appearance stream dict, create one
		if (appearanceStale || appearanceDict == null) {
			generateAppearance(doc, true);
			appearanceDict = getNormalAppearance();
		}

		// Still null means generation failed, so nothing is drawn.
		if (appearanceDict == null)
			return;

		// A zero-size box would make the scale factors below infinite, so such appearances are
		// skipped.
		RectF bBox = PdfValues.toRectF((PdfArray) appearanceDict.getResolved("bbox"));

		if (bBox.width() == 0 || bBox.height() == 0)
			return;

		// The form's own matrix, when present, maps the box first. bTr is the transformed box that
		// must be fitted to /Rect.
		Matrix m = new Matrix();
		if (appearanceDict.getResolved("matrix") != null) {
			PdfArray a = (PdfArray) appearanceDict.getResolved("matrix");
			m.setValues(DrawingUtil.toMatrixValues(GeometryUtils.toFloat(a.resolveElement(0)), GeometryUtils.toFloat(a.resolveElement(1)), GeometryUtils.toFloat(a.resolveElement(2)),
					GeometryUtils.toFloat(a.resolveElement(3)), GeometryUtils.toFloat(a.resolveElement(4)), GeometryUtils.toFloat(a.resolveElement(5))));
		}
		RectF bTr = new RectF(bBox);
		m.mapRect(bTr);

		// if some transformation is needed then modify the matrix so the box
		// fits the rectangle
		Matrix matrix = new Matrix(m);
		// /Rect is read unflipped, in PDF space, because the form is placed within page content.
		RectF rect = PdfValues.toRectF((PdfArray) getDictionary().getResolved("Rect"));

		// match the rectangle box into the bounding bBox
		float scx = rect.width() / bTr.width();
		float scy = rect.height() / bTr.height();

		matrix.postScale(scx, scy);
		matrix.postTranslate(rect.left - bTr.left * scx, rect.top - bTr.top * scy);

		PdfArray defMatrix = new PdfArray();

		DrawingUtil.writeMatrix(defMatrix, matrix);
		// The combined transform is stored in the appearance dictionary itself, so that dictionary
		// is changed in place.
		appearanceDict.put("Matrix", defMatrix);

		// Subtype Form is added when it is missing, because a stream drawn with Do must be a form
		// XObject.
		if (GeometryUtils.isBlank(appearanceDict.getResolved("Subtype")))
			appearanceDict.put("Subtype", new PdfName("Form"));

		// The form is registered in the page's resources, and the Do operator draws it under the
		// name returned.
		stream.writeNamedOperator("Do", pRes.addFormXObject(page, appearanceDict.asReference()));
	}

	public void setPage(PDFPage page) {
		this.page = page;
	}

	/**
	 * Draws the border around the annotation in the content stream
	 * representation
	 */
	protected void drawBorder(ContentStreamWriter writer, int color) {

		// Zero or negative width, including the -1 returned when no paint exists, draws nothing.
		// So does a fully transparent colour.
		if (getBorderWidth() <= NO_BORDER_WIDTH || color == Color.TRANSPARENT)
			return;

		PDFPaint stroke = new PDFPaint();
		stroke.setStrokeWidth(getBorderWidth());
		stroke.setStrokeColor(color);
		stroke.setStyle(PDFPaint.Style.STROKE);

		// Style D uses the /BS /D pattern, or 3 3 when there is none.
		if (getBorderStyle() == 'D')
			stroke.setDashStyle(getDashPattern(), 0);

		// The stroke is inset by half its width so it lies inside the bounds. For example, bounds
		// 0,0,100,50 with width 2 give x 1, y 1, width 98 and height 48.
		float x = this.getBounds().left + getBorderWidth() / 2;
		float width = this.getBounds().width() - getBorderWidth();
		float y = this.getBounds().top + getBorderWidth() / 2;
		float height = this.getBounds().height() - getBorderWidth();

		// Style U draws one horizontal line at the bottom minus half the width, which is y 49 in
		// the example above.
		if (getBorderStyle() == 'U') {
			writer
					.strokeRect(stroke, this.getBounds().left, this.getBounds().top + height + getBorderWidth() / 2, this.getBounds().left + this.getBounds().width(), this.getBounds().top
							+ height + getBorderWidth() / 2);
		} else {
			writer.fillRect(stroke, x, y, width, height);
		}
	}

	/**
	 * Writes the appearance of this annotation to the given content stream.
	 */
	protected abstract void buildAppearanceStream(ContentStreamWriter writer, ProcessOptions pro) throws PDFException;

	/**
	 * Duplicates are skipped through Vector.contains, which uses equals. First-insertion order is
	 * kept, and getLastReply relies on it.
	 */
	public void addReply(String intent, ActionAnnotation a) {
		if (replies == null)
			replies = new HashMap();
		if (!replies.containsKey(intent))
			replies.put(intent, new Vector());
		if (!((Vector) replies.get(intent)).contains(a))
			((Vector) replies.get(intent)).add(a);
	}

	/**
	 * Creates /BS on first use, so width, style and dashes all land in the same dictionary. A
	 * resolve failure is printed and a new /BS replaces the old entry.
	 */
	protected void putBorderEntry(String key, PdfObject value) {
		// the value is set in the border style dictionary of this annotation
		if (dictionary != null) {
			PdfDictionary bsdict = null;
			try {
				bsdict = (PdfDictionary) dictionary.getResolved("BS");
			} catch (PDFException e) {
				e.printStackTrace();
			}
			if (bsdict == null) {
				bsdict = new PdfDictionary();
				dictionary.put("BS", bsdict);
			}
			bsdict.put(key, value);
		}
	}

	/**
	 * Hiding removes /C from the dictionary. Showing again does not restore /C; only setColor
	 * writes it back. The dictionary must not be null when hiding.
	 */
	public void setColorVisible(boolean visible) {
		this.colorVisible = visible;
		if (!visible)
			dictionary.removeKey("C");

		invalidateAppearance();
	}

	/**
	 * The point must be in the rectangle's coordinates. RectF.contains counts the right and bottom
	 * edges as outside and returns false for an empty rectangle.
	 */
	public boolean containsPoint(float x, float y) {
		return getRectangle().contains(x, y);
	}

	/**
	 * Falls back to this annotation when there is no reply with that intent, so the caller can
	 * always chain onto the result.
	 */
	public ActionAnnotation getLastReply(String intent) {
		ActionAnnotation la = this;
		if (replies != null && replies.containsKey(intent)) {
			Vector rv = (Vector) replies.get(intent);
			la = (ActionAnnotation) rv.get(rv.size() - 1);
		}
		return la;
	}

	public void linkAsReply(ActionAnnotation aa) throws PDFException {
		setInReplyTo(aa, true);
	}

	protected abstract void parseSpecific(PdfDictionary a, GraphicsState gs, PageResources resources, Destinations dests, float pageHeight) throws PDFException;

	public boolean isModifiable() {
		return false;
	}

	protected abstract PdfDict toElement() throws PDFException;

	/**
	 * null removes /Subj instead of storing an empty value.
	 */
	public void setSubject(String subject) {
		this.subject = subject; 
		if (dictionary != null) {
			if (subject != null)
				dictionary.put("Subj", new PdfString(subject));
			else
				dictionary.removeKey("Subj");
		}
	}

	public Path getPath() {
		// no path by default, subclasses who need to provide a path can
		// override this method
		return null;
	}

	public boolean isColorVisible() {
		return colorVisible;
	}

	public float getPageHeight() {
		return pageHeight;
	}

	/*
	 * ##################################################################
	 * INTERFACE Annotation ##################################################
	 * ################
	 */

	@Override
	public List<Action> getActions(PDFPage page) throws PDFException {

		// Builds a new list from /A on each call, using the document's destinations and layer
		// manager. Returns null, not an empty list, when /A is absent. Trigger actions from /AA
		// are not included.
		final Destinations dests = page.getDocument().getDestinations();
		final LayerManager oc = page.getDocument().getLayerManager();

		List<Action> actions1 = null;

		PdfDictionary action1;
		if ((action1 = (PdfDictionary) dictionary.getResolvedExact("A")) != null) {
			Vector actions = new Vector();
			ActionUtil.buildActionChain(action1, actions, dests, oc);
			actions1 = new ArrayList<Action>(actions);
		}

		return actions1;
	}

	@Override
	public int getAlpha() {
		return Color.alpha(color);
	}

	@Override
	public char getBorderStyle() {
		return borderStyle;
	}

	@Override
	public float getBorderWidth() {
		// -1 means no paint exists, and drawBorder treats it the same as no border.
		if (borderPaint == null)
			return -1;
		return borderPaint.getStrokeWidth();
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public String getContents() {
		return null;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	@Override
	public String getCreator() {
		return creator;
	}

	@Override
	public abstract Picture getDrawingPicture();

	@Override
	public int getFlags() {
		return flags;
	}

	/**
	 * Returns an empty string, never null, when /IT is missing, is not a name, or fails to
	 * resolve.
	 */
	public String getIntent() {
		String intent = "";

		try {
			if (dictionary != null) {
				PdfObject it = dictionary.getResolved("IT");
				if (it != null && it instanceof PdfName)
					intent = ((PdfName) it).toString();
			}
		} catch (Exception e) {
			if (ErrorLogger.isEnabled())
				e.printStackTrace();
		}

		return intent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public PDFPage getPage() {
		return page;
	}

	@Override
	public RectF getRectangle() {
		return rectangle;
	}

	@Override
	public abstract String getSubtype();

	@Override
	public TriggerActions getTriggerActions() {
		return triggerActions;
	}

	/**
	 * Drops the recorded picture and marks the appearance stale. The next generateAppearance or
	 * renderAppearanceTo then rebuilds it.
	 */
	protected void invalidateAppearance() {
		this.drawingPicture = null;
		this.appearanceStale = true;
	}

	public String getSubject() {
		return subject;
	}

	@Override
	public boolean isHidden() {
		// Bit 2, toggled by setHidden. paint and print both skip annotations with this bit set.
		return (flags & 2) != 0;
	}

	@Override
	public boolean isInvisible() {
		return (flags & 1) != 0;
	}

	@Override
	public boolean isLocked() {
		return (flags & 0x80) != 0;
	}

	@Override
	public boolean isNoRotate() {
		return (flags & 0x10) != 0;
	}

	@Override
	public boolean isNoView() {
		// Bit 0x20, which stops screen painting only; print ignores it.
		return (flags & 0x20) != 0;
	}

	@Override
	public boolean isNoZoom() {
		return (flags & 8) != 0;
	}

	@Override
	public boolean isPrintable() {
		// Bit 4. The constructor sets it, so new annotations print by default.
		return (flags & 4) != 0;
	}

	@Override
	public boolean isReadOnly() {
		return (flags & 0x40) != 0;
	}

	/**
	 * Returns a copy sorted by intent, but the Vectors inside are shared with this annotation.
	 * Every intent key must be a non-null string for the sorted copy to be built. Null when there
	 * are no replies.
	 */
	public TreeMap getReplyMap() {
		if (replies != null)
			return new TreeMap(replies);

		return null;
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	protected RectF getBounds() {
		return rectangle;
	}

	/**
	 * Follows /AP to its /N entry. Returns null when there is no dictionary, no /AP or no /N.
	 */
	protected PdfDictionary getNormalAppearance() throws PDFException {

		PdfDictionary a = getDictionary();
		if (a == null)
			return null;

		PdfDictionary ap = (PdfDictionary) a.getResolved("AP");
		PdfDictionary n = null;
		if (ap != null) {
			n = (PdfDictionary) ap.getResolved("N");
		}

		return n;
	}

	/**
	 * Subclasses must implement this method and return a default subject
	 * string for this annotation subtype.
	 * 
	 * @return
	 */
	public abstract String getDefaultSubject();

	/**
	 * Get the picture for this annotation.
	 * 
	 * @return
	 */
	public Picture getPicture() {
		return getDrawingPicture();
	}

	public AnnotationHandler getAppearanceHandler() {
		return handler;
	}

	/**
	 * Paints this annotation to the canvas unless it is hidden, not viewable
	 * or its optional content is off.
	 */
	@Override
	public final void paint(Canvas c, boolean printMode) {
		// NoView stops screen painting, while print relies on the Printable bit instead. Hidden
		// stops both, and so does an optional-content gate that is off.
		boolean showAnnot = !isHidden() && !isNoView();
		showAnnot = showAnnot && (optionalContent == null || optionalContent.isVisible());
		if (showAnnot)
			drawContent(c, printMode);
	}

	/**
	 * Prints this annotation to the graphics context.
	 */
	@Override
	public final void print(Canvas c) {
		// Always draws with printMode false, even though this is the print path.
		boolean showAnnot = !isHidden() && isPrintable();
		showAnnot = showAnnot && (optionalContent == null || optionalContent.isVisible());
		if (showAnnot)
			drawContent(c, false);
	}

	protected float[] getDashPattern() {
		// an even number of elements is used as the pattern, an uneven
		// pattern is completed by repeating its last element

		if (dictionary != null) {
			try {
				PdfDictionary bs = (PdfDictionary) dictionary.getResolved("BS");
				if (bs != null) {
					PdfArray d = (PdfArray) bs.getResolved("D");
					if (d != null) {
						float[] pattern;

						// Elements must resolve to PDFNumber. An odd-length array gets one extra
						// slot; for example, [4 2 1] becomes 4 2 1 1.
						if (d.size() % 2 == 0)
							pattern = new float[d.size()];
						else
							pattern = new float[d.size() + 1];

						for (int i = 0; i < d.size(); i++) {
							pattern[i] = (float) ((PDFNumber) d.resolveElement(i)).doubleValue();
						}

						// if uneven pattern
						if (d.size() % 2 == 1) {
							pattern[pattern.length - 1] = pattern[pattern.length - 2];
						}
						return pattern;
					}
				}
			} catch (PDFException e) {
				// A resolve failure falls through to the default 3 3 pattern.
				e.printStackTrace();
			}
		}

		/*
		 * Otherwise set default pattern
		 */
		return new float[] { 3.0f, 3.0f };
	}

	/**
	 * @return the popup
	 */
	public PopupAnnotation getPopup() {
		return popup;
	}

	public boolean hasReplyTo() {
		return hasReplyTo;
	}

	@Override
	public void setActions(List<Action> list, PDFPage page) throws PDFException {
		// Each action is converted against the page dictionary. The first is stored as an
		// indirect /A and each later one is linked through /Next of the one before. An
		// empty list changes nothing, and null removes /A.
		if (list != null) {
			PdfDictionary previous = null;
			for (int i = 0; i < list.size(); i++) {
				PdfDictionary action1 = ActionUtil.toActionDict(list.get(i), (PdfDictionary) page.getDocument().getCatalog().getResolved("Pages"));
				if (previous == null)
					dictionary.putRef("A", action1);
				else
					previous.putRef("Next", action1);
				previous = action1;
			}
		} else if (dictionary.getIgnoreCase("A") != null) {
			dictionary.removeKey("A");
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha in the range 0 to 255 is stored as /CA in the range 0 to 1; for example, 128 gives
		// about 0.502.
		color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		if (dictionary != null)
			dictionary.put("CA", new PDFNumber(alpha / 255f));
		invalidateAppearance();
	}

	@Override
	public void setBorderStyle(char borderStyle) {
		// Writes /S into /BS. For D it also writes the dash array, taken from the existing /BS /D
		// or the 3 3 default, so repeating the call keeps an existing pattern. The border paint
		// itself is not changed.
		this.borderStyle = borderStyle;

		invalidateAppearance();

		putBorderEntry("S", new PdfName(String.valueOf(borderStyle)));

		if (borderStyle == 'D') {
			PdfArray dash = new PdfArray();
			float[] pattern = getDashPattern();
			for (int i = 0; i < pattern.length; i++) {
				dash.addElement(new PDFNumber(pattern[i]));
			}
			putBorderEntry("D", dash);
		}
	}

	@Override
	public void setBorderWidth(float borderWidth) {

		// Changes only the width of the existing paint, so any dash effect from parsing is kept.
		// /BS /W is updated as well.
		if (borderPaint == null)
			borderPaint = DrawingUtil.createStrokePaint(borderWidth);
		else
			borderPaint.setStrokeWidth(borderWidth);

		putBorderEntry("W", new PDFNumber(borderWidth));

		invalidateAppearance();
	}

	/**
	 * Sets the color of the annotation, keeping its current alpha.
	 * 
	 * @param color
	 */
	@Override
	public void setColor(int color) {
		// Makes the colour visible again. The argument's alpha is ignored for the field; for
		// example, setColor(0x80FF0000) on an opaque annotation gives 0xFFFF0000. /C is written
		// from the argument as given.
		colorVisible = true;
		this.color = Color.argb(Color.alpha(getColor()), Color.red(color), Color.green(color), Color.blue(color));
		if (dictionary != null)
			dictionary.put("C", AnnotationUtils.colorToArray(color));

		invalidateAppearance();
	}

	@Override
	public void setCreationDate(Date creationDate) {

		// A null date removes /M instead of writing an empty date.
		if (creationDate == null) {
			this.creationDate = null;

			if (dictionary != null)
				dictionary.removeKey("M");
		} else {
			// to avoid small differences in creationDate we have to
			// reset the milliseconds before saving
			Calendar c = Calendar.getInstance();
			c.setTime(creationDate);
			c.set(Calendar.MILLISECOND, 0);
			this.creationDate = c.getTime();

			if (dictionary != null)
				dictionary.put("M", PdfValues.toPdfDate(this.creationDate));
		}
	}

	@Override
	public void setCreator(String creator) {
		this.creator = creator;
		if (dictionary != null) {
			// null removes /T rather than writing an empty author.
			if (creator != null)
				dictionary.put("T", new PdfString(creator));
			else
				dictionary.removeKey("T");
		}
	}

	@Override
	public void setFlags(int flags) {
		// Every flag setter below ends here, so /F matches the field after each change.
		this.flags = flags;
		if (dictionary != null)
			dictionary.put("F", new PdfInteger2(getFlags()));
	}

	@Override
	public void setHidden(boolean hidden) {
		// Hiding does not invalidate the appearance, because paint checks this bit directly;
		// setInvisible does invalidate it.
		flags = hidden ? (flags | 2) : (flags & ~2);
		setFlags(flags);
	}

	@Override
	public void setInvisible(boolean invisible) {
		flags = invisible ? (flags | 1) : (flags & ~1);
		setFlags(flags);
		invalidateAppearance();
	}

	@Override
	public void setLayer(Layer layer) {
		// remove previous optional content if it existed
		if (optionalContent != null) {
			// The old gate stops notifying this annotation, and /OC is removed before the new
			// layer's dictionary is written. layer must be an OptionalLayer.
			optionalContent.removeListener(this);
			dictionary.removeKey("OC");
		}

		if (layer != null) {
			optionalContent = new OptionalContentGate(layer);
			optionalContent.addListener(this);
			dictionary.put("OC", ((OptionalLayer) layer).getDictionary());

		} else
			optionalContent = null;
	}

	@Override
	public void setLocked(boolean locked) {
		flags = locked ? (flags | 0x80) : (flags & ~0x80);
		setFlags(flags);
	}

	@Override
	public void setName(String name) {
		this.name = name;
		if (dictionary != null)
			dictionary.put("NM", new PdfString(name));
	}

	@Override
	public void setNoRotate(boolean noRotate) {
		flags = noRotate ? (flags | 0x10) : (flags & ~0x10);
		setFlags(flags);
	}

	@Override
	public void setNoView(boolean noView) {
		flags = noView ? (flags | 0x20) : (flags & ~0x20);
		setFlags(flags);
	}

	@Override
	public void setNoZoom(boolean noZoom) {
		flags = noZoom ? (flags | 8) : (flags & ~8);
		setFlags(flags);
	}

	@Override
	public void setPrintable(boolean printable) {
		flags = printable ? (flags | 4) : (flags & ~4);
		setFlags(flags);
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		flags = readOnly ? (flags | 0x40) : (flags & ~0x40);
		setFlags(flags);
	}

	/**
	 * Set the rectangle containing this annotation. The rectangle is
	 * specified in page coordinates.
	 * 
	 * @param rect
	 */
	@Override
	public void setRectangle(RectF rect) {
		// Follows the same rule as setBounds: a pure move keeps the appearance and a resize marks
		// it stale. rect must not be null. /Rect is rewritten at the current page height only when the
		// rectangle changed.
		if (rectangle == null)
			rectangle = new RectF();

		if (!rectangle.equals(rect)) {

			if (rectangle.width() == rect.width() && rectangle.height() == rect.height()) {
				rectangle.set(rect);
			} else {
				rectangle.set(rect);
				invalidateAppearance();
			}
			if (dictionary != null)
				dictionary.put("Rect", PdfValues.flippedRectToPdfArray(rectangle, pageHeight));
		}
	}

	@Override
	public void setSubtype(String subtype) {
		//not implemented
	}

	@Override
	public void setTriggerActions(TriggerActions actions) {
		this.triggerActions = actions;
	}

	@Override
	public void shiftRectangle(float dx, float dy) {
		// Moves the rectangle in place and keeps its size. For example, dx 5 on left 10 with width
		// 40 gives left 15 and right 55. /Rect and the appearance state are left as they were.
		float minX = rectangle.left + dx;
		float minY = rectangle.top + dy;
		rectangle.set(minX, minY, minX + rectangle.width(), minY + rectangle.height());
	}

	/*
	 * ##################################################################
	 * INTERFACE LayerListener ##################################################
	 * ################
	 */

	@Override
	public void stateChanged(Layer oc, boolean visible) {
		//not implemented
	}

	/**
	 * Returns the live paint. Changes made through it do not reach /BS.
	 */
	protected Paint getBorderPaint() {
		return borderPaint;
	}
}
