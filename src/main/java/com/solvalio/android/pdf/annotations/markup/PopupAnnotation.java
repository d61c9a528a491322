/*
 * Represents a popup annotation whose only own state is whether it is open. writeToDictionary and
 * parseSpecific map the PDF Open boolean to the field, and toElement writes it back out as a
 * "yes"/"no" attribute. It never builds an appearance stream and only draws a picture if one is
 * already set. New instances default to white, printable, no-zoom and no-rotate.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Picture;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Popup;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

public class PopupAnnotation extends ActionAnnotation implements Popup {

	private boolean opened = false;

	public PopupAnnotation(float pageHeight) {
		super(pageHeight);
		setColor(0xffffffff);
		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);
	}

	/**
	 * Uses a page height of 0.
	 */
	public PopupAnnotation(boolean opened) {
		this(0.0f);
		setOpen(opened);
	}

	protected static void writeToDictionary(PdfDict atts, PdfDictionary dictionary) throws PDFException {
		dictionary.put("Subtype", new PdfName("Popup"));

		String openStr = atts.get("open");
		// Only the exact string "yes" yields true. A missing or any other value yields false.
		dictionary.put("Open", openStr != null && openStr.equals("yes") ? new PdfBoolean(true) : new PdfBoolean(false));
	}

	@Override
	public void drawContent(Canvas canvas, boolean printMode) {
		// getDrawingPicture may return null, which this check covers.
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}
	}

	@Override
	public void buildAppearanceStream(ContentStreamWriter contentStream, ProcessOptions processProperties) {
	// noop
	}

	@Override
	protected void parseSpecific(PdfDictionary annotDictionary, GraphicsState graphicsState, PageResources pageResources, Destinations dests, float pageHeight)
			throws PDFException {
		// If Open is absent, opened keeps its current value. Superclass parsing is not called.
		PdfBoolean openValue = (PdfBoolean) annotDictionary.getResolved("Open");
		if (null != openValue)
			opened = openValue.getValue();
	}

	@Override
	protected PdfDict toElement() throws PDFException {
		PdfDict propertyDict = new PdfDict("popup");
		propertyDict.put("open", isOpen() ? "yes" : "no");
		return propertyDict;
	}

	@Override
	public Picture getDrawingPicture() {
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Popup";
	}

	@Override
	public boolean isOpen() {
		return opened;
	}

	@Override
	public String getDefaultSubject() {
		return "Sticky note";
	}

	@Override
	public void setOpen(boolean opened) {
		this.opened = opened;
	}

	public void noOp() {
	}
}
