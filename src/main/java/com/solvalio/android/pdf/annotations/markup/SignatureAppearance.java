/*
 * Renders signature form widgets as Android Pictures. An unsigned field, meaning one with no
 * validator, is drawn by the superclass and may get a "Sign Here" tag. A signed field draws its
 * recorded picture: the appearance drawable plus a scaled validity icon, which is a green check, a
 * red X or a blue question mark. The public recordAppearance picks the drawable out of the
 * annotation content and passes it to the private overload, which records into drawingPicture.
 * Page rotation is undone before the tag or icon is drawn, and setPage drops both cached pictures
 * because they depend on that rotation.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.annotations.WidgetSignature;
import com.solvalio.android.pdf.annotations.support.AnnotationContent;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdf.support.TransformedRect;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Hashtable;

public class SignatureAppearance extends WidgetAnnotation implements WidgetSignature {

	public static final String SIGNATURE_SUBTYPE = "Sig";
	/**
	 * Lazily recorded 35×10 "Sign Here" picture, returned for unsigned fields by
	 * getSignaturePicture and cleared by setPage.
	 */
	private Picture signaturePicture;
	private static final Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	private static Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	private static int signHereOutlineColor = Color.rgb(181, 78, 69);
	private static int signHereFillColor = Color.rgb(235, 123, 98);
	/**
	 * Arrow-shaped tag outline shared by every instance; it is built once in the static block and
	 * spans x 1..33, y 1..10 in unscaled canvas units.
	 */
	private static Path signHerePath = new Path();

	public SignatureAppearance(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
		// The field's dictionary becomes this annotation's dictionary, so writes such as the Rect
		// in setBorderWidth land in it.
		dictionary = field.getDict();
	}

	/**
	 * Fills the tag, strokes its outline, then draws 6-unit black text with baseline y=8 inside
	 * the 9-unit-high body; save/restore keep the counter-rotation from leaking into later
	 * drawing.
	 */
	private static void drawSignHereMarker (Canvas canvas, PDFPage page, RectF bounds) {
		canvas.save();
		
		applyPageRotation(canvas, page, bounds);
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(signHereFillColor);
		canvas.drawPath(signHerePath, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(signHereOutlineColor);
		canvas.drawPath(signHerePath, paint);
		canvas.drawPath(signHerePath, paint);
		paint.setColor(Color.BLACK);
		paint.setTypeface(defaultTypeface);
		paint.setTextSize(6);
		canvas.drawText("Sign Here", 2, 8, paint);
		
		canvas.restore();
	}

	static {
		// A 28-unit rectangular body from x 1 to 29, with a point at (33, 6) on the right.
		signHerePath.moveTo(1, 1);
		signHerePath.lineTo(29, 1);
		signHerePath.lineTo(33, 6);
		signHerePath.lineTo(29, 10);
		signHerePath.lineTo(1, 10);
		signHerePath.close();
	}

	private void recordAppearance(AppearanceDrawable drawable) {
		drawingPicture = new Picture();
		// The picture size rounds the rectangle up to whole pixels, so a 100.2×30.5 rectangle
		// records at 101×31.
		Canvas canvas = drawingPicture.beginRecording((int) Math.ceil(getRectangle().width()), (int)Math.ceil(getRectangle().height()));
			try {
				if (drawable != null)
					drawable.drawInRect(canvas, getRectangle());
			}  catch (PDFException e) {
				Log.d("Exception on appearance stream geneeration", Log.getStackTraceString(e));
			}

		// A missing validator means the field is unsigned; each branch draws only when its render
		// hint is enabled.
		if (((SignatureWidget)field).getValidator() == null) {
			if (PDFRenderHints.isRenderSignatureTag()) {
				drawSignHereMarker(canvas, getPage(), getRectangle());
			}
		} else {
			if (PDFRenderHints.isRenderSignatureVerify()) {
				drawScaledIcon(canvas);
			}
		}

		// complete the picture
		drawingPicture.endRecording();
	}
	
	private void applyRotation (Canvas canvas) {
		if (rotation % 360 != 0) {
			float r;
			float w;
			float h;

			// For 90° or 270° the width and height are swapped because the rotated content spans
			// the rectangle's other axis.
			if (rotation % 180 == 0) {
				r = -rotation;
				w = getRectangle().width();
				h = getRectangle().height();
			} else {
				r = -rotation;
				w = getRectangle().height();
				h = getRectangle().width();
			}

			TransformedRect tr = GeometryUtils.buildRotationTransform(r, w, h);
			canvas.concat(tr.matrix);
		}
	}
	
	private static void applyPageRotation(Canvas canvas, PDFPage page, RectF bounds) {
		// counter-rotate by the page rotation
		int pageRotation = 0;
		// Without a page there is no rotation to undo, so nothing is concatenated.
		if (page == null)
			return;

		pageRotation = page.getPageRotation();

		if (pageRotation % 360 != 0) {
			float r;
			float w;
			float h;

			// For a 90° page with 100×30 bounds, this passes r=-90, w=30, h=100 to the transform
			// builder.
			if (pageRotation % 180 == 0) {
				r = -pageRotation;
				w = bounds.width();
				h = bounds.height();
			} else {
				r = -pageRotation;
				w = bounds.height();
				h = bounds.width();
			}

			TransformedRect tr = GeometryUtils.buildRotationTransform(r, w, h);
			canvas.concat(tr.matrix);
		}
	}

	private void drawScaledIcon (Canvas canvas) {
		canvas.save();
		// counter-rotate by the page rotation
		applyPageRotation(canvas, getPage(), getRectangle());
		// The icon geometry reaches about 22 units, so at 0.6 it covers roughly 13 units in the
		// corner.
		canvas.scale(0.6f, 0.6f);
		drawValidityIcon(canvas);
		canvas.restore();
	}
	
	private void drawLargeIcon (Canvas canvas) {
		canvas.save();
		// counter-rotate by the page rotation
		applyPageRotation(canvas, getPage(), getRectangle());
		canvas.scale(1.5f, 1.5f);
		drawValidityIcon(canvas);
		canvas.restore();
	}
	
	private static void drawQuestionMark (Canvas canvas) {
		
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setTextSize(32);
		paint.setTypeface(boldTypeface);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		Rect bounds = new Rect();
		// Measures the glyph so the baseline at height+2 places the top of the "?" about 2 units
		// from the top edge.
		paint.getTextBounds("?", 0, 1, bounds);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText("?", 1, bounds.height() + 2, paint);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawText("?", 1, bounds.height() + 2, paint);
	}


	@Override
	public boolean isCustomAppearance() {
		return false;
	}
	
	@Override
	public void setBorderWidth (float width) {
		super.setBorderWidth(width);
		// The rectangle is written back to the dictionary's Rect only when it is all zeros: origin
		// at 0,0 with no width or height.
		if (rectangle != null && rectangle.left == 0. && rectangle.top == 0. && rectangle.width() == 0. && rectangle.height() == 0.)
			dictionary.put("Rect", PdfValues.rectToPdfArray(rectangle));
	}

	@Override
	public void drawContent (Canvas canvas, boolean printMode) {
		if (isInvisible())
			return;
		
		//the Signature appearance is drawn by the Widget annotation
		//if the signature is not signed.
		if (((SignatureWidget)getField()).getValidator() != null) {
			if (getDrawingPicture() != null)
				canvas.drawPicture(getDrawingPicture());
		} else
			super.drawContent(canvas, printMode);
	}



	@Override
	public void recordAppearance (AnnotationContent annContent) {
		
		AppearanceDrawable drawable = null;
		// A Hashtable holds one drawable per appearance state and is looked up by the current
		// state name; otherwise a single drawable is used, and with neither the picture holds only
		// the marker or icon.
		if (annContent != null && (annContent.getOriginal() instanceof Hashtable && getAppearanceState() != null)) {
			drawable = (AppearanceDrawable) ((Hashtable)annContent.getOriginal()).get(getAppearanceState());
		}
		else if (annContent != null && (annContent.getOriginal() instanceof AppearanceDrawable)) {
			drawable = (AppearanceDrawable) (annContent.getOriginal());
		}

		recordAppearance(drawable);
	}
	
	@Override
	public void setPage(PDFPage page) {
		super.setPage(page);
		
		// Both pictures depend on the page's rotation, so they are rebuilt for the new page.
		drawingPicture = null;
		signaturePicture = null;
	}
	

	@Override
	protected void buildAppearanceStream(ContentStreamWriter cs, ProcessOptions popts)	throws PDFException {
		appearanceCache = null;
		// appearanceCache has just been cleared, so the picture is recorded with no drawable; only
		// the marker or icon goes in. Listeners are notified afterwards.
		recordAppearance(appearanceCache);

		fireWidgetEvent();
	}
	

	
	@Override
	protected void parseSpecific(PdfDictionary dict, GraphicsState gstate,
		PageResources resources, Destinations destinations, float pageHeight) throws PDFException {}
	




	/**
	 * Each valid or invalid branch draws its first stroke immediately and leaves the second
	 * stroke's endpoints for the shared drawLine at the end. Strokes are 5 units wide with round
	 * caps. A null validity draws nothing.
	 */
	public void drawValidityIcon (Canvas canvas) {

		float x0 = 0, y0 = 0, x1 = 0, y1 = 0;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		SignatureValidity validity = ((SignatureWidget)getField()).getSignatureValidity();
		
		if (validity != null) {
			
			if (validity.isAllValid()) {
				paint.setColor(Color.rgb(0, 255, 0));

				//green check
				x0 = 2;
				y0 = 13;
				x1 = 8;
				y1 = 18;
				canvas.drawLine(x0, y0, x1, y1, paint);

				x0 = 8;
				y0 = 18;
				x1 = 22;
				y1 = 4;

			} else if (validity.isNotValid()) {
				paint.setColor(Color.rgb(255, 0, 0));

				//red X
				x0 = 2;
				y0 = 2;
				x1 = 20;
				y1 = 20;
				canvas.drawLine(x0, y0, x1, y1, paint);

				x0 = 2;
				y0 = 20;
				x1 = 20;
				y1 = 2;

			} else {
				//blue question mark
				drawQuestionMark(canvas);
				return;
			}
					
			canvas.drawLine(x0, y0, x1, y1, paint);
		}
	}
	
	@Override
	public Picture getSignaturePicture() {
		if (((SignatureWidget)getField()).getValidator() == null) {
			if (signaturePicture == null) {
				signaturePicture = new Picture();
				// The 35×10 canvas matches the tag path's extent, which reaches x=33 and y=10.
				drawSignHereMarker(signaturePicture.beginRecording(35,  10), getPage(), getRectangle());
				signaturePicture.endRecording();
			}
			return signaturePicture;
		}
		// Signed fields return the recorded appearance, which is null until recordAppearance has
		// run.
		return getDrawingPicture();
	}
	
	/**
	 * Refreshes the appearance of this widget.
	 */
	public void refreshIcon() {
		// Records a fresh picture from buildAppearance's result, picking up the current validator
		// state and validity.
		recordAppearance(buildAppearance());
	}

}
