/*
 * Models a PDF stamp annotation that shows either a bitmap or a text label inside a rounded frame,
 * and converts it to and from PDF and XFDF data. The constructor chosen sets the mode: a bitmap
 * (optionally tied to a resolved image path), or text whose bounds are measured from the label.
 * readDictionary loads the name and rotation, buildDictionary and setAppearance keep an appearance
 * drawable, and draw prefers the bitmap, otherwise painting the appearance and then any text on
 * top. The static XFDF helpers decode a Base64 appearance element into a PdfDict tree and rebuild
 * it as PDF objects under the annotation dictionary, while toXfdfElement encodes the AP entry the
 * other way.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.RubberStamp;
import com.solvalio.android.pdf.annotations.support.AnnotationContent;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.TransformedRect;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.logging.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * RubberStampAnnotation is an annotation that displays a text or
 * graphic intended to look as if it were stamped on the page with a rubber
 * stamp.
 */
public class RubberStampAnnotation extends ContentsAnnotation implements RubberStamp{
	
	/**
	 * Drawn by draw when there is no bitmap; set by buildDictionary or setAppearance, and left
	 * unchanged when either cannot produce one.
	 */
	private AppearanceDrawable appearance;
	/**
	 * Height of the unscaled text frame, used both for the initial bounds in initText and as the
	 * frame height that drawStampText scales to the rectangle.
	 */
	private int textHeight = 60;
	/**
	 * Margin added on each side of the measured text in drawStampText, and also the x position of
	 * the text inside the frame.
	 */
	private int padding = 15;
	
	/**
	 * Only stored, read and copied by copyProperties; no drawing code here reads it.
	 */
	private float scale = 1f;
	
	/**
	 * Label painted by drawStampText; null means draw paints no text.
	 */
	private String text;
	/**
	 * When non-null, draw paints only this bitmap, ignoring both appearance and text.
	 */
	private Bitmap bitmap;
	/**
	 * When set, exportImage writes this image file instead of the bitmap.
	 */
	private String imagePath;
	/**
	 * Second entry returned by resolveImagePath, passed along with imagePath to writeImageFile;
	 * null when the path was not resolved.
	 */
	private String imageRef;
	
	/**
	 * Contents kept in this class; setContents also mirrors it into the dictionary.
	 */
	private String contents2;
	
	/**
	 * Value of the Name entry; applyStampLabel maps it to a displayed label and color.
	 */
	private String stampName;
	/**
	 * Read from the Rotate entry; drawStampText turns the text frame by its negative.
	 */
	private int rotation;
	
    /**
     * Label of a standard stamp.
     */
    public static final String NOT_APPROVED = "NOTAPPROVED";

    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_NOT_APPROVED = "SBNotApproved";
    
    /**
     * Label of a standard stamp.
     */
    public static final String NOT_FOR_PUBLIC_RELEASE = "NOT FOR PUBLIC RELEASE";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_NOT_FOR_PUBLIC_RELEASE = "SBNotForPublicRelease";
    
    /**
     * Label of a standard stamp.
     */
    public static final String FOR_COMMENT = "FOR COMMENT";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_FOR_COMMENT = "SBForComment";
    
    /**
     * Label of a standard stamp.
     */
    public static final String EXPERIMENTAL = "EXPERIMENTAL";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_EXPERIMENTAL = "SBExperimental";
    
    /**
     * Label of a standard stamp.
     */
    public static final String CONFIDENTIAL = "CONFIDENTIAL";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_CONFIDENTIAL = "SBConfidential";
    
    /**
     * Label of a standard stamp.
     */
    public static final String SOLD = "SOLD";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_SOLD = "SBSold";
    
    /**
     * Label of a standard stamp.
     */
    public static final String FINAL = "FINAL";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_FINAL = "SBFinal";
    
    /**
     * Label of a standard stamp.
     */
    public static final String EXPIRED = "EXPIRED";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_EXPIRED = "SBExpired";
    
    /**
     * Label of a standard stamp.
     */
    public static final String DEPARTMENTAL = "DEPARTMENTAL";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_DEPARTMENTAL = "SBDepartmental";
    
    /**
     * Label of a standard stamp.
     */
    public static final String DRAFT = "DRAFT";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_DRAFT = "SBDraft";
    
    /**
     * Label of a standard stamp.
     */
    public static final String TOP_SECRET = "TOP SECRET";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_TOP_SECRET = "SBTopSecret";
    
    /**
     * Label of a standard stamp.
     */
    public static final String APPROVED = "Approved";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_APPROVED = "SBApproved";
    
    /**
     * Label of a standard stamp.
     */
    public static final String FOR_PUBLIC_RELEASE = "FOR PUBLIC RELEASE";
    
    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_FOR_PUBLIC_RELEASE = "SBForPublicRelease";
    
    /**
     * Label of a standard stamp.
     */
    public static final String AS_IS = "As is";

    /**
     * Name of a standard stamp, with the SB prefix.
     */
    public static final String SB_AS_IS = "SBAsIs";
    
	/**
	 * Font and size are shared by initText and drawStampText, so the measured bounds and the drawn
	 * text use the same metrics.
	 */
	private Typeface typeface = ARIAL_TYPEFACE;
	private float textSize = 32f;
	
	/**
	 * Creates an empty stamp.
	 * @param pageHeight the height of its page
	 */
	public RubberStampAnnotation (float pageHeight) {
		super(pageHeight);
		// New stamps default to red and printable; the text constructor then replaces the color
		// through initText.
		setColor(Color.RED);
		setPrintable (true);
	}

	/**
	 * Creates an image stamp from a bitmap.
	 * @param bitmap the stamp image
	 */
	public RubberStampAnnotation(Bitmap bitmap) {
		this(0f);
		this.bitmap = bitmap;
	}
	
	/**
	 * Creates a text stamp.
	 * @param stampText the stamp text
	 * @param stampColor the text color
	 * @param pageHeight the height of its page
	 */
	public RubberStampAnnotation(String stampText, int stampColor, float pageHeight) {
		this(pageHeight);
		
		// Passing true makes initText size the bounds from the measured text width.
		initText(stampText, stampColor, true);
	}
	
	/**
	 * Creates an image stamp backed by an image path.
	 * @param imagePath the path to the image
	 * @param file the file used to resolve the image path
	 * @param img the image
	 * @throws IOException
	 */
	public  RubberStampAnnotation(String imagePath, File file, Bitmap img) throws IOException {
		this(0f);
		
		// The returned pair is used only when its first entry is non-null; otherwise the given
		// path is kept as is and imageRef stays null.
		String[] mapping = { new File(imagePath).isAbsolute() || file == null ? null : new File(file.getParentFile(), imagePath).getPath(), imagePath };
		if (mapping[0] != null) {
			this.imagePath = mapping[0];
			imageRef = mapping[1];
		} else {
			this.imagePath = imagePath;
		}

		// The bitmap is used for on-screen drawing, while export prefers imagePath.
		this.bitmap = img;
	}
	
	/**
	 * Being static, this is created when the class loads, before the instance initializer of
	 * typeface reads it.
	 */
	private static final Typeface ARIAL_TYPEFACE = Typeface.create("Arial", Typeface.BOLD_ITALIC);
	/**
	 * Only the RGB channels of this gray are used, for the text shadow.
	 */
	private static final int GRAY_COLOR = Color.rgb(217, 217, 217);

	/**
	 * Draws the text inside a rounded frame, with a gray shadow behind it.
	 * 
	 * @param canvas
	 * @param text
	 * @param color
	 */
	private void drawStampText(Canvas canvas, String text, int color) {
		// An empty or inverted rectangle draws nothing, which also keeps the scale factors below
		// from being zero or negative.
		float drawWidth = rectangle.width();
		float drawHeight = rectangle.height();
		if (drawWidth <= 0 || drawHeight <= 0)
			return;

		// The shadow takes the alpha of the stamp color, so a half-transparent stamp color gets an
		// equally transparent shadow.
		int shadowColor = Color.argb(Color.alpha(color), Color.red(GRAY_COLOR), Color.green(GRAY_COLOR), Color.blue(GRAY_COLOR));

		// Saved so the rotation and scale applied below can be undone at the end; without the
		// restore, later drawing on this canvas would inherit them.
		Matrix originalMatrix = canvas.getMatrix();
		if (rotation != 0) {
			// With a rotation, the frame is fitted to the rotated extents; absolute values keep
			// the scale factors positive.
			TransformedRect tr = GeometryUtils.buildRotationTransform(-rotation, drawWidth, drawHeight);
			drawWidth = Math.abs(tr.point.x);
			drawHeight = Math.abs(tr.point.y);
			canvas.concat(tr.matrix);
		}

		Paint paint = DrawingUtil.createStrokePaint(4f);
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);

		// Example: text measuring 170 with padding 15 gives width 200, so a 100 by 30 rectangle
		// yields scalex 0.5 and scaley 0.5 (30 divided by the frame height 60).
		int width = (int) paint.measureText(text) + padding * 2;
		int height = textHeight;

		float scalex = drawWidth / (float) width;
		float scaley = drawHeight / (float) height;

		canvas.scale(scalex, scaley);

		paint.setColor(shadowColor);
		// The baseline sits at 11/15 of the frame height, 44 for height 60; the gray copy is drawn
		// first, 3 right and 1 down, so the colored text covers it.
		canvas.drawText(text, padding + 3f, (int) (11 * height / 15f) + 1f, paint);
		paint.setColor(color);
		canvas.drawText(text, padding, (int) (11 * height / 15f), paint);
		// The frame is inset by 2 on each side because the 4-wide stroke is centered on the path,
		// and half of it would otherwise fall outside the frame.
		canvas.drawRoundRect(new RectF(2f, 2f, width - 2, height - 2), 25, 25, paint);

		canvas.setMatrix(originalMatrix);
	}

	@Override
	public String getDefaultSubject () {
		return "Rubber Stamp";
	}

	@Override
	public PdfDictionary generateAppearance(PDFDocument document, boolean modifyDictionary) {
		// The appearance is rebuilt from the newly built dictionary so draw shows what was
		// written; on a PDFException it keeps its previous value, which may be null.
		PdfDictionary dict = super.generateAppearance(document, modifyDictionary);
		if (dict != null) {
			try {
				appearance = (AppearanceDrawable) AnnotationUtils.buildAppearance(dict,
						new GraphicsState(document.getLayerManager()), null, getRectangle()).getOriginal();
			} catch (PDFException e) {
				// the stamp is then drawn without an appearance
			}
		}
		return dict;
	}
	
	@Override
	public void drawContent (Canvas dc, boolean printMode) {
		// Invisible stamps paint nothing in any mode.
		if (isInvisible ())
			return;
		
		if (bitmap == null) {
			if (appearance != null) {
				try {
					// The appearance is painted first so any text is drawn over it.
					appearance.drawInRect(dc, getRectangle());
				} catch (PDFException e) {
					// Errors are passed to the handler instead of being thrown, so the text below
					// is still drawn.
					ErrorLogger.log(e);
				}
			}
			if (text != null) {
				drawStampText(dc, text, getColor());
			}
		} else {
			Matrix matrix = new Matrix ();
			// The bitmap is stretched to the rectangle without keeping its aspect ratio; for
			// example, a 200 by 100 bitmap in a 100 by 100 rectangle is scaled by 0.5 and 1.0.
			matrix.preScale (getRectangle ().width () / bitmap.getWidth (), getRectangle ().height () / bitmap.getHeight ());
			dc.drawBitmap (bitmap, matrix, null);
		}
	}
	

	@Override
	public void copyStyleTo(ActionAnnotation target) {
		// The cast requires the target to be a RubberStampAnnotation, otherwise a
		// ClassCastException is thrown after the base copy.
		super.copyStyleTo(target);
		((RubberStampAnnotation) target).setScale(getScale());
	}

	@Override
	public String getSubtype() {
		return "Stamp";
	}

	@Override
	protected void recordAppearance(AnnotationContent content) {
		// Only AppearanceDrawable content is kept; null or other content leaves the current
		// appearance as it is.
		if (content != null && content.getOriginal() instanceof AppearanceDrawable) {
			appearance = (AppearanceDrawable) content.getOriginal();
		}
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter csWriter, ProcessOptions pOptions) throws PDFException {
		// imagePath takes priority over the bitmap; the rectangle size is truncated to whole units
		// for both writers.
		if (imagePath == null && bitmap != null) {
			
			pOptions.writeBitmap(bitmap, csWriter, (int) getRectangle().width(), (int) getRectangle().height());
		
		} else if (imagePath != null) {
			
			pOptions.writeImageFile(imagePath, imageRef, csWriter, (int) getRectangle().width(), (int) getRectangle().height());
		} else if (text != null) {
			writeStampText(csWriter, pOptions);
		}
	}

	/** The text in the stamp's colour in a rounded frame, laid out as drawStampText does and fitted to the rectangle. */
	private void writeStampText(ContentStreamWriter csWriter, ProcessOptions pOptions) throws PDFException {
		PDFFontStandard font = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.BOLDITALIC, textSize);
		int width = (int) font.getTextPaint().measureText(text) + padding * 2;
		float sx = getRectangle().width() / width, sy = getRectangle().height() / textHeight;
		Matrix m = new Matrix();
		// the y offset negated, as the writer puts the origin at the box's bottom
		m.setScale(sx, sy);
		m.preTranslate(padding, -(int) (11 * textHeight / 15f));
		csWriter.drawText(text, getColor(), m, pOptions.useFont(font), textSize);

		// the frame inset by 2, its corners quarter ellipses of radius 25 (Bezier controls 0.45 of it from the corner)
		float l = 2 * sx, t = 2 * sy, r = (width - 2) * sx, b = (textHeight - 2) * sy, rx = 25 * sx, ry = 25 * sy, cx = 0.45f * rx, cy = 0.45f * ry;
		PDFPath frame = new PDFPath(getRectangle().height());
		frame.moveTo(l + rx, t);
		frame.lineTo(r - rx, t);
		frame.curveTo(r - cx, t, r, t + cy, r, t + ry);
		frame.lineTo(r, b - ry);
		frame.curveTo(r, b - cy, r - cx, b, r - rx, b);
		frame.lineTo(l + rx, b);
		frame.curveTo(l + cx, b, l, b - cy, l, b - ry);
		frame.lineTo(l, t + ry);
		frame.curveTo(l, t + cy, l + cx, t, l + rx, t);
		PDFPaint paint = new PDFPaint();
		paint.setStrokeColor(getColor());
		paint.setStrokeWidth(4 * Math.min(sx, sy));
		paint.setStyle(PDFPaint.Style.STROKE);
		csWriter.drawBytes(frame.getBytes(), paint);
	}

	@Override
	public Picture getDrawingPicture () {
		// No picture
		return null;
	}

	protected void onRelease () {
		// Do nothing
	}

	@Override
	protected void parseSpecific(PdfDictionary dict, GraphicsState grState,
			PageResources pagRes, Destinations dest, float height)
			throws PDFException {
				
		if (dict.getResolved ("Name") != null) {
			// The cast requires the Name entry to be a PdfName.
			stampName = ((PdfName) dict.getResolved("Name")).getValue();
		}
		
		// Read before the base reader runs, so rotation is set even if the base reader throws.
		rotation = GeometryUtils.toInt(dict.getResolved("Rotate"));
		
		super.parseSpecific(dict, grState, pagRes, dest, height);
	}

	public void onPrepare () {
	}

	public float getScale () {
		return scale;
	}

	public void setScale (float scale) {
		this.scale = scale;
	}
	
	/**
	 * Builds PDF objects from an XFDF element tree and adds them to the parent object.
	 */
	private static void parseXfdfNode (PdfDict dic, PdfCompositeObject parentObject) throws PDFException {
		// An element with a blank name is skipped together with its whole subtree.
		if (GeometryUtils.isBlank (dic.getName()))
			return;
		
		PdfObject current;
		PdfObject parent = parentObject;
		// KEY gives the entry name when the parent is a dictionary; it is ignored when the parent
		// is an array.
		String key = dic.getAttribute("KEY");
		
		current = createPdfObject (dic);
		
		if (current instanceof PdfCompositeObject) {
			// Streams are attached by reference through putRef or addReference, while other
			// composite objects are stored inline.
			if (current instanceof PDFStream) {
				if (parent instanceof PdfDictionary && !GeometryUtils.isBlank (key)) {
					((PdfDictionary) parent).putRef (key, current);
				} else if (parent instanceof PdfArray) {
					((PdfArray) parent).addReference(current);
				}
			} else {
				// A composite child of a dictionary with a blank KEY is built but not attached to
				// its parent.
				if (parent instanceof PdfDictionary && !GeometryUtils.isBlank (key)) {
					((PdfDictionary) parent).put (key, current);
				} else if (parent instanceof PdfArray) {
					((PdfArray) parent).addElement(current);
				}
			}
			
			
			// The composite just created becomes the parent for the recursive calls on its
			// children.
			Vector<PdfDict> children = dic.getChildren();
			PdfDict child;
			
			for (int i = 0; i < children.size(); ++i) {
				child = children.get(i);
				
				// DATA children carry stream bytes rather than objects, so the cast requires them
				// to appear only under a STREAM element.
				if (!DATA_ELEMENT.equalsIgnoreCase(child.getName())) {
					parseXfdfNode(child, (PdfCompositeObject) current);
				} else {				
					setStreamContent((PDFStream) current, child);
				}			
			}
			
		} else {
			// Scalars join an array whatever their KEY, but a dictionary only takes them under a
			// non-blank KEY.
			if (parent instanceof PdfArray) {
				((PdfArray) parent).addElement(current);
			} else if (parent instanceof PdfDictionary && !GeometryUtils.isBlank (key)) {
				((PdfDictionary) parent).put (key, current);
			}
		}
	}
	
	private static void setStreamContent(PDFStream stream, PdfDict dataDictionary) throws PDFException {
		
		// An element with no text leaves the stream unchanged.
		if(dataDictionary.getText() == null) {
			return;
		}
		
		String mode = dataDictionary.getAttribute(MODE_KEY);
		String encoding = dataDictionary.getAttribute(ENCODING_KEY);
				
		// Only two combinations are handled: RAW with HEX stores the decoded bytes as raw data,
		// and FILTERED with ASCII stores the text bytes as already filtered data; anything else is
		// logged and ignored without an exception.
		if(RAW_MODE.equals(mode) && HEX_ENCODING.equals(encoding)) {
			
			stream.setData(hexToBytes(dataDictionary.getText()));
			
		} else if(FILTERED_VALUE.equals(mode) && ASCII_ENCODING.equals(encoding)) {
			
			// getBytes encodes with the platform default charset.
			stream.setEncodedData(dataDictionary.getText().getBytes(), stream.getResolved("Filter").getText());
		
		} else {
			
			ErrorLogger.log("XFDF import DATA element mode=" + mode + ", encoding=" + encoding + " not supported");
		}
	}
	
	/**
	 * Sets the stamp text and color, and optionally sizes the bounds to the text.
	 * @param initText
	 * @param textColor
	 * @param setBounds
	 */
	private void initText(String initText, int textColor, boolean setBounds) {
		text = initText;
		setColor(textColor);
		
		if (setBounds) {
			Paint paint = new Paint();
			paint.setTypeface(typeface);
			paint.setTextSize(textSize);
			// Example: text measuring 150 gives a width of 180 and a height of 60, with the bounds
			// placed at the origin; drawStampText later rescales the frame to whatever rectangle
			// results.
			int width = (int) (paint.measureText(initText) * 1.2d);
			int height = textHeight;		
			setBounds(0, 0, width, height);
		}
	}

	private static final int GREEN_COLOR = Color.argb(128, 64, 174, 73);
	private static final int RED_COLOR = Color.argb(0xFF, 0xEF, 0x3F, 0x23);
	private static final int BLUE_COLOR = Color.argb(0xFF, 0, 0x72, 0xBC);
	
	private static final int AS_IS_COLOR = RED_COLOR;
	private static final int CONFIDENTIAL_COLOR = RED_COLOR;
	private static final int APPROVED_COLOR = GREEN_COLOR;
	private static final int DEPARTMENTAL_COLOR = BLUE_COLOR;
	private static final int DRAFT_COLOR = RED_COLOR;
	private static final int EXPERIMENTAL_COLOR = BLUE_COLOR;
	private static final int EXPIRED_COLOR = RED_COLOR ;
	private static final int FINAL_COLOR = RED_COLOR;
	private static final int FOR_COMMENT_COLOR = GREEN_COLOR;
	private static final int FOR_PUBLIC_RELEASE_COLOR = GREEN_COLOR;
	private static final int NOT_APPROVED_COLOR = RED_COLOR;
	private static final int NOT_FOR_PUBLIC_RELEASE_COLOR = RED_COLOR;
	private static final int SOLD_COLOR = BLUE_COLOR;
	private static final int TOP_SECRET_COLOR = RED_COLOR;
	
	/**
	 * Maps a standard stamp name to its label and color and sets them as the stamp text.
	 * @param initText whether to size the bounds to the text
	 */
	private void applyStampLabel(boolean initText) {
		String newStampName;
		// Names that match no standard stamp keep this red and are shown as the name itself.
		int stampColor = RED_COLOR;
		String stamp = getStampName();
		
		// Each standard stamp is recognized by a plain form or its SB form; comparison is exact
		// and case-sensitive, and for Approved the plain form is the label itself.
		if (GeometryUtils.equalObjects(stamp, APPROVED) || GeometryUtils.equalObjects(stamp, SB_APPROVED)) {
			newStampName = APPROVED;
			stampColor = APPROVED_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "AsIs") || GeometryUtils.equalObjects(stamp, SB_AS_IS)) {
			newStampName = AS_IS;
			stampColor = AS_IS_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "Confidential") || GeometryUtils.equalObjects(stamp, SB_CONFIDENTIAL)) {
			newStampName = CONFIDENTIAL;
			stampColor = CONFIDENTIAL_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "Departmental") || GeometryUtils.equalObjects(stamp, SB_DEPARTMENTAL)) {
			newStampName = DEPARTMENTAL;
			stampColor = DEPARTMENTAL_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "Draft") || GeometryUtils.equalObjects(stamp, SB_DRAFT)) {
			newStampName = DRAFT;
			stampColor = DRAFT_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "Experimental") || GeometryUtils.equalObjects(stamp, SB_EXPERIMENTAL)) {
			newStampName = EXPERIMENTAL;
			stampColor = EXPERIMENTAL_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "Expired") || GeometryUtils.equalObjects(stamp, SB_EXPIRED)) {
			newStampName = EXPIRED;
			stampColor = EXPIRED_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "Final") || GeometryUtils.equalObjects(stamp, SB_FINAL)) {
			newStampName = FINAL;
			stampColor = FINAL_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "ForComment") || GeometryUtils.equalObjects(stamp, SB_FOR_COMMENT)) {
			newStampName = FOR_COMMENT;
			stampColor = FOR_COMMENT_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "ForPublicRelease") || GeometryUtils.equalObjects(stamp, SB_FOR_PUBLIC_RELEASE)) {
			newStampName = FOR_PUBLIC_RELEASE;
			stampColor = FOR_PUBLIC_RELEASE_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "NotApproved") || GeometryUtils.equalObjects(stamp, SB_NOT_APPROVED)) {
			newStampName = NOT_APPROVED;
			stampColor = NOT_APPROVED_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "NotForPublicRelease") || GeometryUtils.equalObjects(stamp, SB_NOT_FOR_PUBLIC_RELEASE)) {
			newStampName = NOT_FOR_PUBLIC_RELEASE;
			stampColor = NOT_FOR_PUBLIC_RELEASE_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "Sold") || GeometryUtils.equalObjects(stamp, SB_SOLD)) {
			newStampName = SOLD;
			stampColor = SOLD_COLOR;
		} else if (GeometryUtils.equalObjects(stamp, "TopSecret") || GeometryUtils.equalObjects(stamp, SB_TOP_SECRET)) {
			newStampName = TOP_SECRET;
			stampColor = TOP_SECRET_COLOR;
		}  else {
			newStampName = stamp;
		}
			
		initText(newStampName, stampColor, initText);		
	}
	
	protected static void fillStampDict(PdfDict stampDic, PdfDictionary annot) throws PDFException {
		// Subtype is always set to Stamp, whatever the input dictionary held.
		annot.put ("Subtype", new PdfName("Stamp"));
		
		String icon = stampDic.getAttribute("icon");
		
		// Name is replaced by the icon attribute only when the dictionary already has a Name
		// entry.
		if (annot.getResolved("Name") != null) {
			annot.put ("Name", new PdfName(icon));
		}
		
		PdfDict appearance = stampDic.getChild("appearance");
		
		if (appearance != null && appearance.getText() != null) {
			String str;
			
			try {
				// The appearance text is Base64 decoded to a string with the default charset,
				// parsed into a PdfDict tree, and rebuilt as PDF objects directly under annot.
				str = new String(Base64.decode(appearance.getText(), Base64.DEFAULT));

				PdfDict dic = new PdfDict ();
				dic.parse(str.getBytes());

				parseXfdfNode (dic, annot);
			} catch (Exception ex) {
				// Any failure in decoding, parsing or rebuilding is wrapped in a PDFException.
				throw new PDFException ("Exception in AnnotUtil.createAnnot parsing stamp appearance dictionary", ex);
			}
		}

	}
	
	private static PdfObject createPdfObject (PdfDict dic) {
		// Type names are matched case-insensitively, except STRING, which is matched exactly and
		// takes its value from the NAME attribute instead of VAL.
		if (DICT_TYPE.equalsIgnoreCase(dic.getName())) {
			return new PdfDictionary();
		}
		
		if (STREAM_TYPE.equalsIgnoreCase(dic.getName())) {
			return new PDFStream();
		}
		
		if (ARRAY_TYPE.equalsIgnoreCase(dic.getName())) {
			return new PdfArray();
		}
		
		if (NAME_TYPE.equalsIgnoreCase(dic.getName())) {
			return new PdfName (dic.getAttribute(VAL_KEY));
		}
		
		if (INT_TYPE.equalsIgnoreCase(dic.getName())) {
			return new PdfInteger2 (dic.getIntAttribute(VAL_KEY, 0));
		}
		
		if (FIXED_TYPE.equalsIgnoreCase(dic.getName())) {
			return new PDFNumber (dic.getDoubleAttribute(VAL_KEY));
		}
		
		if (BOOL_TYPE.equalsIgnoreCase(dic.getName())) {
			return new PdfBoolean (dic.getBooleanAttribute(VAL_KEY, "true", "false", true));
		}
		
		if (STRING_TYPE.equals(dic.getName())) {
			return new PdfString(dic.getAttribute(NAME_KEY));
		}
		
		// For unknown element names the logged null is returned to parseXfdfNode.
		ErrorLogger.log("No PDFObject for XFDF element " + dic.getName());
		
		return null;
	}
	
	private static final String NAME_KEY = "NAME";
	private static final String STRING_TYPE = "STRING";
	private static final String MODE_KEY = "MODE";
	private static final String VAL_KEY = "VAL";
	
	private static final String ENCODING_KEY = "ENCODING";
	private static final String HEX_ENCODING = "HEX";
	private static final String ASCII_ENCODING = "ASCII";
	private static final String RAW_MODE = "RAW";
	private static final String FILTERED_VALUE = "FILTERED";
	
	private static final String BOOL_TYPE = "BOOL";
	private static final String FIXED_TYPE = "FIXED";
	private static final String INT_TYPE = "INT";
	private static final String NAME_TYPE = "NAME";
	private static final String ARRAY_TYPE = "ARRAY";
	private static final String DICT_TYPE = "DICT";
	private static final String STREAM_TYPE = "STREAM";
	
	private static final String DATA_ELEMENT = "DATA";
	
	private static byte[] hexToBytes(String s) {
		//Clean the string
		s = s.replaceAll("\r", "");
		// Carriage returns and line feeds are stripped first so that line-wrapped hex decodes as
		// one run.
		s = s.replaceAll("\n", "");
		
	    int len = s.length();
	    // Each pair of hex digits becomes one byte; for example, "4F2A" yields the two bytes 0x4F
	    // and 0x2A.
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	@Override
	protected PdfDict toElement() throws PDFException {
		// Only the AP entry is exported; with no dictionary or no AP, an empty stamp element is
		// returned.
		PdfDict element = new PdfDict("stamp");
		
		if (dictionary != null) {
			PdfObject content = dictionary.getResolved("AP");
			if (content != null) {
				// The AP node is serialized to a string and Base64 encoded, the form that
				// fillStampDict decodes on import.
				String base64 = Base64.encodeToString(content.toNode("AP").toString().getBytes(),
						Base64.DEFAULT);
				PdfDict appearance = new PdfDict("appearance");
				appearance.setText(base64);
				element.addChild(appearance);
			}
		}
		return element;
	}

	public boolean hasImagePath() {
		return this.imagePath != null;
	}

	@Override
	public String getStampName() {
		return stampName;
	}

	@Override
	public void setStampName(String newName) {
		// Keeps the dictionary in step with the field; null removes the Name entry.
		stampName = newName;
		if (dictionary != null) {
			if (newName != null)
				dictionary.put("Name", new PdfName(newName));
			else
				dictionary.removeKey("Name");
		}
	}

	public String getText() {
		return this.text;
	}

	@Override
	public String getContents() {
		return contents2;
	}
	
	@Override
	public void setContents(String contents) {
		// Same sync rule as setStampName, applied to the Contents entry.
		contents2 = contents;
		
		if (dictionary != null) {
			if (contents != null)
				dictionary.put("Contents", new PdfString(contents));
			else
				dictionary.removeKey("Contents");
		}
	}

	@Override
	public int getRotation() {
		return rotation;
	}

	@Override
	public void setRotation(int rotation) {
		// Unlike the name and contents setters, this does not write to the dictionary; it only
		// changes how drawStampText turns the text frame.
		this.rotation = rotation;
	}
	
}
