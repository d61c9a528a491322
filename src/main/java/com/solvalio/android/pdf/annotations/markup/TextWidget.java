/*
 * Gives a push-button form widget an appearance made from an image file. setImagePath stores the
 * path and calls refresh, which runs the superclass refresh and then updateAppearance. drawContent
 * writes a new content stream through renderImage, registers it as the normal appearance under the
 * AP key, and rebuilds appearanceCache from it. draw paints that appearanceCache onto the canvas, or only a
 * field highlight when there is no appearance drawable. imagePath and appearanceCache are the shared
 * state; with no path, the AP entry is removed and appearanceCache is cleared.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.annotations.WidgetPushButton;
import com.solvalio.android.pdf.annotations.support.AnnotationContent;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.TransformedRect;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.logging.ErrorLogger;

public class TextWidget extends ButtonWidgetAnnotation implements WidgetPushButton {
	/**
	 * File system path of the image; when it is null or unset the widget has no image appearance.
	 */
	private String imagePath;

	public TextWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}
	
	/**
	 * Fills the given stream with the image scaled to fit the widget while keeping its aspect
	 * ratio. The BBox is the size of the rotated rectangle, so the stream's own space starts at
	 * the origin.
	 */
	private void renderImage(ContentStreamWriter writer, ProcessOptions options) throws PDFException {
		TransformedRect tm = GeometryUtils.buildRotationTransformForRect(getRotation(), getRectangle());
		PdfArray bbox = new PdfArray();
		bbox.addElement(new PDFNumber(0.0));
		bbox.addElement(new PDFNumber(0.0));
		bbox.addElement(new PDFNumber(Math.abs(tm.point.x)));
		bbox.addElement(new PDFNumber(Math.abs(tm.point.y)));
		writer.put("BBox", bbox);
		
		// A Matrix entry is written only for a rotated widget; an unrotated stream keeps the
		// default space.
		if (getRotation() != 0) {
			PdfArray matrix = new PdfArray();
			DrawingUtil.writeMatrix(matrix, tm.matrix);
			writer.put("Matrix", matrix);
		}
		
		try {
			//Find out the aspect ratio of the image
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Only the image header is read, so outWidth and outHeight are filled without loading
			// any pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, opts);
			float ratio = (float)opts.outWidth/opts.outHeight;
			int w, h;
			
			//Resize image to fit in the widget
			if (ratio > 1) {
				w = (int)rectangle.width();
				h = (int)(rectangle.width()/ratio);
				
				if (h > rectangle.height()) {
					h = (int)rectangle.height();
					w = (int)(rectangle.height() * ratio);
				}
			} else {
				h = (int)rectangle.height();
				w = (int)(rectangle.height() * ratio);
				
				if (w > rectangle.width()) {
					w = (int)rectangle.width();
					h = (int)(rectangle.width()/ratio);
				}
			}
			
			options.writeImageFile(imagePath, null, writer, w, h);
		} catch (Exception e) {
			Log.e("Exception setting image", Log.getStackTraceString(e));
		}
	}

	
	//Returns the scale mode for the icon in the button:
	//0 if the SW entry of the icon fit is N,
	//1 if the S entry of the icon fit is A,
	//2 otherwise (also the default).
	private int getIconScaleMode() {
		// A failure to resolve any entry falls through to the default value 2.
		try {
			PdfDictionary mk = (PdfDictionary)getDictionary().getResolved("MK");
			if (mk == null)
				return 2;
			
			PdfDictionary iconFit = (PdfDictionary)mk.getResolved("IF");
			if (iconFit == null)
				return 2;
			
			PdfName sw = (PdfName)iconFit.getResolved("SW");
			if ((sw != null) && (sw.getValue().equals("N")))
				return 0;
			
			PdfName s = (PdfName)iconFit.getResolved("S");
			if ((s == null) || (!s.getValue().equals("A")))
				return 2;
			
			return 1;
		} catch (PDFException e) {
		}
		
		return 2;
	}
	
	@Override
	public void drawContent(Canvas c, boolean printMode) {
		// A appearanceCache that holds an AppearanceDrawable is drawn into the widget rectangle;
		// otherwise only a highlight can be painted.
		if ((appearanceCache != null) && (appearanceCache.getOriginal() instanceof AppearanceDrawable)) {
			try {
				((AppearanceDrawable)appearanceCache.getOriginal()).drawInRect(c, getRectangle());
			} catch (PDFException e) {
				ErrorLogger.logException(e);
			}
		} else if (PDFRenderHints.isHighlightFields() && isInteractive()) {
			c.drawRect(0, 0, rectangle.width(), rectangle.height(), highlightPaint);
			
			if (isRequired())
				c.drawRect(0, 0, rectangle.width(), rectangle.height(), borderPaint);
		}
		
	}
	
	@Override
	public void recordAppearance(AnnotationContent content) {
		this.appearanceCache = content;
	}
	
	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ProcessOptions options) throws PDFException {
		if (imagePath != null) {
			//Create a ProcessOptions and writer for the image
			ProcessOptions cgs = new ProcessOptions(((BaseFormField)getField()).getDocument().getDocument(), null, new RectF(0, 0, getRectangle().width(), getRectangle().height()));
			ContentStreamWriter cs = cgs.createWriter();
			renderImage(cs, cgs);
			
			PdfDictionary appearances = new PdfDictionary();
			// The new dictionary replaces any earlier AP entry, so only the latest image stream is
			// referenced.
			getDictionary().put("AP", appearances);
			appearances.putRef("N", cs);
			
			appearanceCache = AnnotationUtils.buildAppearance(appearances, new GraphicsState(), renderContext, getRectangle());
		} else {
			getDictionary().removeKey("AP");
			appearanceCache = null;
		}
	}
	
	@Override
	public void applyChanges() throws PDFException {
		super.applyChanges();
		buildAppearanceStream(null, null);
	}

	public void setImagePath(String path) throws PDFException {
		// The path is set before refresh so that the regenerated appearance uses it.
		imagePath = path;
		applyChanges();
	}

	@Override
	protected boolean isInteractive() {
		if (GeometryUtils.isBlank(imagePath))
			return super.isInteractive();
		
		return false;
	}


	/**
	 * True when no image is set, or when an appearance appearanceCache has already been built.
	 */
	public boolean needsAppearance() {
		return GeometryUtils.isBlank(imagePath) || appearanceCache != null;
	}
}
