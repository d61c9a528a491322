/*
 * Builds, renders and scripts the on-page widget of a PDF form field. The static create factory
 * chooses a concrete subclass from the field's class. It then parses the annotation dictionary,
 * which reads highlight mode, MK colours, caption and rotation and sets up the default-appearance
 * font. Finally it records the /AP appearance into a Picture that drawContent replays. Field
 * JavaScript handlers (keystroke, format, mouse, focus, blur) go through the document's
 * FieldEventDispatcher, each feeding JSAction entries to it in order. Setters for hidden,
 * printable and appearance state write /F or /AS back into the shared annotation dictionary.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.support.AnnotationContent;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.CheckBoxFormField;
import com.solvalio.android.pdf.form.field.ComboBoxFormField;
import com.solvalio.android.pdf.form.field.ListFieldImpl;
import com.solvalio.android.pdf.form.field.PushButtonFieldImpl;
import com.solvalio.android.pdf.form.field.RadioButtonField;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.form.field.TextAppearance;
import com.solvalio.android.pdf.form.field.TextFieldImpl;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.Field;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class WidgetAnnotation extends ActionAnnotation implements Widget
{
	/**
	 * Parsed /AP content, filled lazily by buildAppearance and reused on later calls.
	 */
	protected AnnotationContent appearanceCache;
	protected String appearanceState;
	private String caption;
	private int borderColor;
	protected BaseFormField field;
	/**
	 * 0 when /H is absent or I; 2, 3 and 4 for the O, P and T highlight names.
	 */
	private int highlightMode; 

	/**
	 * Fill drawn over editable fields when field highlighting is on; MULTIPLY tints the widget
	 * without hiding what is underneath.
	 */
	public static final Paint highlightPaint = new Paint();

	static {
		highlightPaint.setColor(Color.rgb(205, 213, 255));
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	}

	/**
	 * Outline drawn in addition to the highlight fill for required fields.
	 */
	public static final Paint borderPaint = new Paint();

	protected final int zeroValueA;
	protected final int zeroValueB;
	protected final int zeroValueC;

	static {
		borderPaint.setColor(Color.rgb(255, 0, 0));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
	}



	/**
	 * -1 means no alignment of its own, so getHorzTextAlign falls back to the field's alignment.
	 */
	private int horzTextAlign;
	
	protected int rotation;


	protected PageResources renderContext;
	private int generation;
	private FontMetrics font;
	
	/**
	 * Caps an automatic font size relative to the widget box, e.g. a 20-unit-high box allows at
	 * most 12.4.
	 */
	protected static final double FONT_SIZE_RATIO = 0.62;
	
	private int background;

	/**
	 * Only stores defaults and the field; the dictionary data is filled in later by create's parse
	 * calls.
	 */
	public WidgetAnnotation(float pageHeight, BaseFormField field) {

		super(pageHeight);

		this.zeroValueA = 0;
		this.zeroValueB = 0;
		this.zeroValueC = 0;
		this.highlightMode = 0;
		this.horzTextAlign = -1;

		rotation = 0;

		setField(field);
	}

	public void reset() {}

	/**
	 * Parsing order matters: the dictionary is assigned first, so base parsing and appearance
	 * lookup can read it. parseSpecific runs after the shared parse, so subclasses see the font
	 * and MK values. objectNumber is stored through setMaxLength, so getMaxLength later returns
	 * it. A null field type yields null, and an unrecognised field class throws PDFException.
	 */
	public static WidgetAnnotation create(BaseFormField field, PdfDictionary annotObject, GraphicsState g,
			Destinations dests, PageResources pageResources, int objectNumber, int generation) throws PDFException {
		
		WidgetAnnotation widget = null;
		String fieldType = field.getFieldType();
		if (fieldType == null) return null;
			
		if (field instanceof RadioButtonField)
			widget = new RadioButtonWidget(0, field);
		else if (field instanceof CheckBoxFormField)
			widget = new CheckBoxAnnotation(0, field);
		else if (field instanceof PushButtonFieldImpl) {
			if (((PushButtonFieldImpl)field).hasImageEdit()) {
				widget = new TextWidget(0, field);
			} else {
				widget = new TextWidget(0, field);
			}
		} else if (field instanceof TextFieldImpl) {
			widget = new TextFieldWidget(0, field);
		} else if (field instanceof ComboBoxFormField) {
			widget = new ComboWidget(0, field);
		} else if (field instanceof ListFieldImpl) {
			widget = new TextFieldAppearance(0, field);
		} else if (field instanceof SignatureWidget) {
			widget = new SignatureAppearance(0, field);
		} else {
			throw new PDFException("Unsupported widget type: " + fieldType);
		}

		if (widget == null)
			return null;
		
		widget.dictionary = annotObject;
		widget.parseDictionary(annotObject, g, pageResources, dests, 0);
		widget.setMaxLength(objectNumber);
		widget.setGeneration(generation);
		widget.parseSpecific(annotObject, g, pageResources, dests, 0);
		
		// Pre-renders the stored appearance now, so the first draw does not have to parse /AP.
		PdfDictionary apDict = (PdfDictionary)annotObject.getResolved("AP");
		if (apDict != null)
			widget.recordAppearance(AnnotationUtils.buildAppearance(apDict, g, pageResources, widget.getRectangle()));

		return widget;
	}

	/**
	 * When the DA font size is 0 (auto size), picks 42, or 12 for multi-line text fields, capped
	 * by FONT_SIZE_RATIO of the box. For example, a single-line box 20 high gets min(42, 12.4) =
	 * 12.4. At rotation 90 or 270 the box width is used instead, because the text runs across it.
	 */
	private void initFont(PdfDictionary annotObject, PageResources pageResources, GraphicsState g) throws PDFException {
						
		PdfString da = (PdfString)annotObject.getResolved("DA");
		if (da != null) {
			defaultAppearanceData = new TextAppearance(annotObject, pageResources, g, null);
		}
		
		FontMetrics fm = getDefaultAppearanceData().getFont();
				
		if (fm.getSize() == 0) {
			float fontSize = 42;
			float maxHeight = (float)(getRectangle().height() * FONT_SIZE_RATIO);
			
		   	// True only for odd multiples of 90 (90, 270, ...), where the widget is turned
		   	// sideways.
		   	if (getRotation() % 90 == 0 && getRotation() % 180 != 0) {
		   		maxHeight = (float)(getRectangle().width() * FONT_SIZE_RATIO);
		   	}
			
			if (field instanceof TextFieldImpl) {
				if (((TextFieldImpl)field).isMultiLine()) // multi-line
					fontSize = 12;
			}
			
			fontSize = Math.min(fontSize, maxHeight);
			font = fm.withSize(fontSize);

			applyFontSize(fontSize);
		} else {
			this.font = fm;
			// Keeps the DA string unchanged when it already names an explicit size.
			this.defaultAppearance = getDefaultAppearanceData().getDaString();
		}
	}
 
	
	/**
	 * Rewrites the DA string with the chosen size and keeps font in step. Example: "/Helv 0 Tf 0
	 * g" with font Helv and size 12.4 becomes "/" + "Helv" + " 12.4" + " Tf 0 g". Without " Tf", a
	 * full font operator is put in front. A null DA gives only "/Helv 12.4" with no operator.
	 */
	private void applyFontSize(float fontSize) {
		String fontMark = null;
		TextAppearance da = getDefaultAppearanceData();
		String daString = da.getDaString();
		if (daString == null)
			fontMark = "/" + da.getFontName() + " " + decimalFormat.format(fontSize);
		else {
			int fontOffset = daString.indexOf(getDefaultAppearanceData().getFontName());
			int fontSizeOffset = daString.indexOf(" Tf");
			if (fontSizeOffset == -1)
				// no font operator present, prepend one
				fontMark = "/" + da.getFontName() + " " + decimalFormat.format(fontSize) + " Tf " + daString;
			else if (fontOffset == -1)
				// font name would be added in the beginning
				fontMark = "/" + da.getFontName() + " " + decimalFormat.format(fontSize) + daString.substring(fontSizeOffset);
			else
				fontMark = daString.substring(0, fontOffset) + getDefaultAppearanceData().getFontName() + " " + decimalFormat.format(fontSize) + daString.substring(fontSizeOffset);
		}
		defaultAppearance = fontMark; 
		font = font.withSize(fontSize);
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}
				
	/**
	 * Rebuilds the stream only when asked to modify and the widget is visible; failures are
	 * logged, and the result is always null.
	 */
	@Override
	public PdfDictionary generateAppearance(PDFDocument doc, boolean modifyDictionary) {

		try {
			if (modifyDictionary && !isHidden())
				buildAppearanceStream(null, null);
		} catch (PDFException e) {
			ErrorLogger.logException(e);
		}
		return null;
	}
	
	public String runKeystrokeScriptsSimple(String curValue, String toBeAdded, int maxLength) {
		return runKeystrokeScripts(curValue, "", toBeAdded, maxLength);
	}

	/**
	 * Each keystroke JSAction receives the text produced by the previous one. The final event's
	 * change value is returned, and non-script actions are skipped. If any script sets rc to
	 * false, "" is returned at once and the remaining scripts do not run.
	 */
	public String runKeystrokeScripts(String curValue, String selectText, String toBeAdded, int maxLength) {
		String modifiedText = curValue;
		FieldEventDispatcher jsHandler = getJSHandler2();

		if (jsHandler != null && getField().getTriggerActions() != null && getField().getTriggerActions().getKeystrokeActions() != null) {
			Vector v = getField().getTriggerActions().getKeystrokeActions();
			for (int i=0; i<v.size(); i++) {
				if (v.get(i) instanceof JSAction) {
					String curText = modifiedText;
                    Event ev = jsHandler.dispatchKeystroke((JSAction)v.get(i),jsHandler.createField(getField()), new Integer(0), curText,
                    		selectText, Boolean.FALSE,Boolean.FALSE, Boolean.FALSE,
                    		new Integer(maxLength), new Integer(maxLength), getField().getFullFieldName(), toBeAdded, Boolean.FALSE);
					if (!ev.jsGet_rc()) {
						return ""; // discard keystroke
					}

					modifiedText = ev.jsGet_change();
					
				}
			}
		}
		
		return modifiedText;
	}

	public void setRotation(int degrees) {
		this.rotation = degrees;
	}

	/**
	 * The recorded appearance is drawn first, so the highlight is multiplied over it; the
	 * required-field border is drawn last, on top.
	 */
	@Override
	public void drawContent(Canvas canvas, boolean printMode) {

		Picture picture = getDrawingPicture();
		if (picture != null)
			canvas.drawPicture(picture);

		if (PDFRenderHints.isHighlightFields() && isInteractive()) {
			canvas.drawRect(0, 0, rectangle.width(), rectangle.height(), highlightPaint);
			if (isRequired())
				canvas.drawRect(0, 0, rectangle.width(), rectangle.height(), borderPaint);
		}

	}
	
	/**
	 * A Hashtable original holds one drawable per appearance state (for example on/off states).
	 * Only the current state's drawable is recorded into a Picture sized to the widget. If no
	 * drawable matches, the previous picture stays. Other content goes to the superclass.
	 */
	@Override
	public void recordAppearance(AnnotationContent appearance) {
		if (appearance != null && appearance.getOriginal() instanceof Hashtable && getAppearanceState() != null) {
			Hashtable map = (Hashtable)appearance.getOriginal();		
			AppearanceDrawable draw = (AppearanceDrawable)map.get(getAppearanceState());
			if (draw != null) {
				
				drawingPicture = new Picture();
				Canvas canvas = drawingPicture.beginRecording((int)getRectangle().width(), (int)getRectangle().height());
				
				try {
					draw.drawInRect(canvas, getRectangle());
				} catch (PDFException e) {							
					Log.d("Exception on appearance stream geneeration",Log.getStackTraceString(e));
				}
				drawingPicture.endRecording();
			}
		} else {
			super.recordAppearance(appearance);
		}
	}


	/**
	 * Missing /Resources gets a shallow copy of the given dictionary; otherwise the given entries
	 * are merged into the existing one. Null resources leave the stream alone.
	 */
	protected void mergeResources(PDFStream apStream, PdfDictionary resources) throws PDFException {
		if (resources != null) {
			PdfDictionary resourceDict = (PdfDictionary)apStream.getResolved("Resources");
			if (resourceDict == null)
				apStream.put("Resources", resources.shallowCopy());
			else
				PdfDictionary.merge(resourceDict,resources);
		}
	}

	/**
	 * Stores the page resources for later lazy appearance builds. When the document requests
	 * NeedAppearances, the stream is regenerated here before highlight, MK and font data are read.
	 * The font is set up last, because auto-sizing uses the rotation read from /MK R.
	 */
	@Override
	void parseDictionary(PdfDictionary annotObject, GraphicsState g, PageResources pageResources, Destinations dests, float pageHeight)
			throws PDFException {
		
		super.parseDictionary(annotObject, g, pageResources, dests, pageHeight);
		
		this.renderContext = pageResources;
		
		if (field.getDocument().isNeedAppearances()) {
			generateAppearance(null,true);
		}
		
		PdfName modeName = (PdfName)annotObject.getResolved("H");
		int highlightMode = 0;
		if (modeName == null || modeName.isKey("I")) {
			// invert
		} else if (modeName.isKey("O")) {
			highlightMode = 2;
		} else if (modeName.isKey("P")) {
			highlightMode = 3;
		} else if (modeName.isKey("T")) {
			highlightMode = 4;
		}
		
		this.highlightMode = highlightMode;
		
		horzTextAlign = BaseFormField.readAlignment(annotObject);
		
		
		PdfDictionary mk = (PdfDictionary)annotObject.getResolvedExact("MK");
		if (mk != null) {
			try {
				// A missing or invalid BC colour throws InvalidColorException and is ignored,
				// leaving the border colour and width unchanged. A valid colour forces a 1-unit
				// border when none is set (-1 or 0).
				int color = AnnotationUtils.toColor((PdfArray)mk.getResolvedExact("BC"));
				borderColor = color;
				float bw = getBorderWidth();
				if (bw == -1 || bw == 0)
					setBorderWidth(1);
				
			} catch (InvalidColorException e) {}
			try {
				int color = AnnotationUtils.toColor((PdfArray)mk.getResolvedExact("BG"));
				background = color;				
			} catch (InvalidColorException e) {}
			
			if (mk.getResolvedExact("CA") != null) {
				this.caption = ((PdfString)mk.getResolvedExact("CA")).getString();
			}
			
			if (mk.getResolvedExact("R") != null)
				rotation = ((PdfInteger2)mk.getResolvedExact("R")).getValue();
		}
		

		initFont(annotObject, pageResources,g);
		
	}
	
	
	/**
	 * Builds the action chain and flags the whole document as containing JavaScript if any action
	 * in it is a script.
	 */
	@Override
	protected void collectActions(PdfDictionary action, Vector actions, Destinations dests, LayerManager layerManager) throws PDFException {
		boolean hasJS = com.solvalio.android.pdf.annotations.support.ActionUtil.buildActionChain(action, actions, dests, layerManager);
		if (hasJS)
			((BaseFormField)getField()).getDocument().getDocument().setContainsJavaScript(true);
	}

	public void setFont(FontMetrics font) {
		this.font = font;
	}
	
	/**
	 * Runs every mouse-down JSAction in order, on the calling thread; nothing happens without a
	 * handler or mouse-down actions.
	 */
	public void runMouseDownScripts(final Boolean clickGesture, final Boolean shiftDown) {
		final FieldEventDispatcher jsHandler = getJSHandler2();
		if (jsHandler != null && getTriggerActions() != null && getTriggerActions().getMouseDownActions() != null) {
			Vector v = getTriggerActions().getMouseDownActions();
			for (int i=0; i<v.size(); i++) {
				if (v.get(i) instanceof JSAction) {
					jsHandler.dispatchMouseDown((JSAction)v.get(i), jsHandler.createField(this),clickGesture, shiftDown, getField().getFullFieldName());
				}
			}
		}
	}

	/**
	 * Non-editable widgets never report a hit, so taps fall through to whatever lies beneath.
	 */
	@Override
	public boolean containsPoint(float x, float y) {
		//Non-editable fields can't be interacted with
		if (!isEditable()) {
			return false;
		}
		return super.containsPoint(x, y);
	}

	public FontMetrics getFontObject() {
		return font;
	}
	
	/**
	 * US symbols keep '.' as the decimal separator regardless of device locale, as PDF operators
	 * require; 12 formats as "12.0" and 12.4 as "12.4".
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US));
	public void setGeneration(int generation) {
		this.generation = generation;
	}

	public void runMouseEnterScripts(final Boolean clickGesture, final Boolean shiftDown) {
		final FieldEventDispatcher jsHandler = getJSHandler2();
		if (jsHandler != null && getTriggerActions() != null && getTriggerActions().getMouseEnteredActions() != null) {
			Vector v = getTriggerActions().getMouseEnteredActions();
			for (int i=0; i<v.size(); i++) {
				if (v.get(i) instanceof JSAction) {
					jsHandler.dispatchMouseEnter((JSAction)v.get(i), jsHandler.createField(this), clickGesture, shiftDown, getField().getFullFieldName());
				}
			}
		}
	}

	/**
	 * Writing is refused only when no owner password was entered and form filling is not
	 * permitted, or when reading permissions fails. A widget without a document stays writable.
	 */
	@Override
	public boolean isModifiable() {
		
	   	boolean write = true;

    	PDFDocument d = ((BaseFormField)getField()).getDocument().getDocument();
    	if (d != null) {
			try {
				PDFPermissions perms = d.getPermissions();
				if (!perms.ownerPasswordEntered() && !perms.isFillFormFieldsAllowed())
					write = false;
			} catch (PDFException e) {
				write = false;
			}
		}
		return write;
	}

	public FontMetrics getCurrentFont() {
		return font;
	}

	@Override
	protected PdfDict toElement() throws PDFException {
		return null;
	}
	
	/**
	 * Stores top and shifts the rectangle, keeping its height. For example, top 800 with rectangle
	 * top 100 and height 20 gives top 680 and bottom 700.
	 */
	public void setTopPosition(float top) {
		float height = rectangle.height();
		topPosition = top;
		rectangle.top = top - (rectangle.top + height);
		rectangle.bottom = rectangle.top + height;
	}
	
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	/**
	 * Prefers the actions from getActions for the current page. If that throws or returns null, it
	 * falls back to the trigger's mouse-up actions. The list is copied into a Vector before the
	 * scripts are dispatched.
	 */
	public void runMouseUpScripts(final Boolean clickGesture, final Boolean shiftDown) {
		final FieldEventDispatcher jsHandler = getJSHandler2();
		if (jsHandler != null) {
			final Vector v = new Vector();
			List actions = null;
			try {
				actions = getActions(getPage());
			} catch (PDFException e) {
				if (ErrorLogger.isDebugEnabled())
					e.printStackTrace();
			}
			
			if (actions == null) {				
				if (getTriggerActions() != null && getTriggerActions().getMouseUpActions() != null) {
					actions = getTriggerActions().getMouseUpActions();
					v.addAll(actions);
				}
			} else
				v.addAll(actions);

			for (int i=0; i<v.size(); i++) {
				if (v.get(i) instanceof JSAction) {
					jsHandler.dispatchMouseUp((JSAction)v.get(i), jsHandler.createField(this),
							clickGesture, shiftDown, getField().getFullFieldName());
				}
			}
		}
	}
	
	protected FieldEventDispatcher getJSHandler2() {
		return ((BaseFormField)getField()).getDocument().getDocument().getJSHandler();
	}

	/**
	 * Chains the format JSActions: each script sees the value left by the previous one. A
	 * non-string result becomes whatever toStringOrNull returns. Without a handler or format
	 * actions, the value is returned unchanged.
	 */
	protected String formatValue(String value) {
		FieldEventDispatcher jsHandler = ((BaseFormField)getField()).getDocument().getDocument().getJSHandler();
		if (jsHandler != null && getField().getTriggerActions() != null && getField().getTriggerActions().getFormatActions() != null && getField().getTriggerActions().getFormatActions().size() > 0) {
			Field f = jsHandler.createField(getField());
			Vector v = getField().getTriggerActions().getFormatActions();
			String curValue = value;
			for (int i=0; i<v.size(); i++) {
				if (v.get(i) instanceof JSAction) {
					com.solvalio.notes.javascript.Event ev = jsHandler.dispatchFormat((JSAction)v.get(i), f, new Integer(0),
							getField().getFullFieldName(), Boolean.FALSE, curValue);
					curValue = GeometryUtils.toStringOrNull(ev.jsGet_value());
				}
			}
			return curValue;
		}
		return value;
	}

	/**
	 * Builds an rg operator with components from 0 to 1; for example, Color.rgb(255, 0, 0) gives
	 * "1.0 0.0 0.0 rg". It either replaces the colour operators in the field's DA or appends to
	 * it. A field with no DA leaves defaultAppearance untouched.
	 */
	public void setTextColor(int color) {
		String operators = Color.red(color)/255.0 + " " + Color.green(color)/255.0 + " " + Color.blue(color)/255.0 + " " + "rg";
		TextAppearance daTokens = field.createFieldView();
		String da = daTokens.getDaString();
		if (da != null) {
			defaultAppearance = (GeometryUtils.isBlank(daTokens.getOperators()))?(da + " " + operators):da.replace(daTokens.getOperators(), operators);
		}
	}

	public void runMouseExitScripts(final Boolean clickGesture, final Boolean shiftDown) {
		final FieldEventDispatcher jsHandler = getJSHandler2();
		if (jsHandler != null && getTriggerActions() != null && getTriggerActions().getMouseExitedActions() != null) {
			Vector v = getTriggerActions().getMouseExitedActions();
			for (int i=0; i<v.size(); i++) {
				if (v.get(i) instanceof JSAction) {
					jsHandler.dispatchMouseExit((JSAction)v.get(i), jsHandler.createField(this), clickGesture, shiftDown, getField().getFullFieldName());
				}
			}
		}
	}

	/**
	 * Drops the cached appearance before rebuilding, so the new stream reflects current values;
	 * build errors reach the caller.
	 */
	public void applyChanges() throws PDFException {
		try {
			invalidateAppearance();
			
			buildAppearanceStream(null, null);
		}catch(PDFException e) {
			throw e;
		}
	}

	public void setDefaultAppearance(String defaultAppearance) {
		this.defaultAppearance = defaultAppearance;
	}

	public int getRotation() {
		return rotation;
	}
	
	public int getGeneration() {
		return generation;
	}

	@Override
	public String getAppearanceState() {
		return appearanceState;
	}

	@Override
	public int getBackground() {
		return background;
	}
	
	@Override
	public int getBorderColor() {
		return borderColor;
	}


	@Override
	public String getCaption() {
		return caption;
	}

	/**
	 * Built on first request from the cached /AP content; it stays null while the widget has no
	 * /AP.
	 */
	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null)
			recordAppearance(buildAppearance());
		return drawingPicture;
	}

	@Override
	public FormField getField() {
		return field;
	}

	@Override
	public int getHighlightMode() {
		return highlightMode;
	}

	/**
	 * Uses the widget's own /Q alignment unless it is still the -1 sentinel.
	 */
	@Override
	public int getHorzTextAlign() {
		if (horzTextAlign == -1)
			return field.getHorzTextAlign();
		return horzTextAlign;
	}

	@Override
	public String getSubtype() {
		return "Widget";
	}

	/** Widgets have no subject (/Subj). */
	@Override
	public String getDefaultSubject() {
		return null;
	}

	/**
	 * Does nothing for a widget not yet placed on a page, since the event needs the page index.
	 */
	protected void fireWidgetEvent() {
		PDFDocument doc = ((BaseFormField)getField()).getDocument().getDocument();
		if (getPage() == null)
			return;
		DocumentEvent de = new DocumentEvent(doc, 17, getPage().getPageIndex(), this);
		((BaseFormField)getField()).getDocument().getDocument().fireDocumentEvent(de);
	}

	protected boolean isInteractive() {
		return isEditable();
	}

	/**
	 * A set lowest bit in the field flags makes the widget non-editable, which also removes its
	 * highlight and its hit-testing.
	 */
	@Override
	public boolean isEditable() {
		
		return (field.getFlags() & 1) == 0;
	}

	/**
	 * Parses /AP only once, with a fresh graphics state and the resources saved during parsing.
	 * When /AP is absent, the next call tries again, and parse errors are logged while null is
	 * returned.
	 */
	protected AnnotationContent buildAppearance()
	{
		if (appearanceCache == null && dictionary != null) {
			try {
				PdfDictionary apDict = (PdfDictionary)dictionary.getResolved("AP");
				if (apDict != null)
					appearanceCache = AnnotationUtils.buildAppearance(apDict,new GraphicsState(),renderContext, getRectangle());
			} catch (PDFException e) {
				ErrorLogger.logException(e);
			}
		}

		return appearanceCache;
	}

	/**
	 * run() is invoked directly on the Thread object, so the blur scripts execute on the calling
	 * thread before this method returns.
	 */
	public void runBlurScripts() {
		final FieldEventDispatcher jsHandler = getJSHandler2();
		if (jsHandler != null && getTriggerActions() != null && getTriggerActions().getBlurActions() != null) {
			(new Thread(new Runnable(){
				@Override
				public void run() {
					Vector v = getTriggerActions().getBlurActions();
					for (int i=0; i<v.size(); i++) {
						if (v.get(i) instanceof JSAction) {
							jsHandler.dispatchBlur((JSAction)v.get(i),
									jsHandler.createField(WidgetAnnotation.this),
									Boolean.FALSE, Boolean.FALSE, getField().getFullFieldName());
						}
					}
				}})).run();
		}
	}

	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Delegates to findAppearanceStream, so a state-keyed /N resolves to the stream for the
	 * current appearance state.
	 */
	@Override
	protected PdfDictionary getNormalAppearance() throws PDFException {
		return findAppearanceStream();

	}

	@Override
	public String getContents() {
		return "";
	}

	/**
	 * Also writes /AS into the dictionary, so a saved document opens in the same state.
	 */
	@Override
	public void setAppearanceState(String appearanceState) {
		this.appearanceState = appearanceState;
		if (dictionary != null)
			dictionary.put("AS",new PdfName(appearanceState));

	}

	@Override
	public void setBackground(int rgb) {
		background = rgb;
		
	}

	@Override
	public void setBorderColor(int rgb) {
		borderColor = rgb;
	}

	@Override
	public void setCaption(String caption) {
		this.caption = caption;
		
	}

	@Override
	public void setField(FormField field) {
		this.field = (BaseFormField)field;
	}

	/**
	 * Mirrors the new flag bits into /F and notifies document listeners so views can refresh.
	 */
	@Override
	public void setHidden(boolean hidden) {
		super.setHidden(hidden);
		if (dictionary != null)
			dictionary.put("F",new PdfInteger2(getFlags()));
		fireWidgetEvent();
	}
	
	@Override
	public void setHighlightMode(int mode) {
		this.highlightMode = mode;
	}

	
	/**
	 * Mirrors the flag bits into /F but, unlike setHidden, sends no document event.
	 */
	@Override
	public void setPrintable(boolean printable) {
		super.setPrintable(printable);
		if (dictionary != null)
			dictionary.put("F",new PdfInteger2(getFlags()));
	}

	private String defaultAppearance;
	private TextAppearance defaultAppearanceData;


	private int maxLength;
	private float topPosition;

	public void runFocusScripts() {
		final FieldEventDispatcher jsHandler = getJSHandler2();
		if (jsHandler != null && getTriggerActions() != null && getTriggerActions().getFocusActions() != null) {
			Vector v = getTriggerActions().getFocusActions();
			for (int i=0; i<v.size(); i++) {
				if (v.get(i) instanceof JSAction) {
					jsHandler.dispatchFocus((JSAction)v.get(i), jsHandler.createField(this), Boolean.FALSE, Boolean.FALSE, getField().getFullFieldName());
				}
			}
		}
	}
	/**
	 * /N may be a single stream, or a dictionary of streams keyed by appearance state; anything
	 * else, a missing /AP, or a state without a stream gives null.
	 */
	public PDFStream findAppearanceStream() throws PDFException {
		
		if (dictionary == null)
			return null;
		
		PdfDictionary apDict = (PdfDictionary)dictionary.getResolved("AP");
		if (apDict == null)
			return null;
		
		PdfObject nObject = apDict.getResolved("N");
		if (nObject instanceof PDFStream)
			return (PDFStream)nObject;
		else if (nObject instanceof PdfDictionary) {			
			PdfObject appearance = ((PdfDictionary)nObject).getResolved(getAppearanceState());
			if (appearance instanceof PDFStream)
				return (PDFStream)appearance;
		}
		
		return null;
	}
	/**
	 * The second flag bit marks a required field, which gets the extra outline in drawContent.
	 */
	public boolean isRequired() {
		return (field.getFlags() & 2) != 0;
	}
	
	/**
	 * Prefers the DA parsed from this widget's own dictionary, otherwise asks the field for its
	 * view.
	 */
	public TextAppearance getDefaultAppearanceData() {
		if (defaultAppearanceData != null)
			return defaultAppearanceData;
		
		return field.createFieldView();
	}


}
