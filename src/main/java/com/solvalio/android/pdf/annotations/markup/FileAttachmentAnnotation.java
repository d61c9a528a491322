package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.PathIcon;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;

/**
 * A file attachment annotation (PDF 1.7, 12.5.6.15): a file (/FS) shown as an icon; on screen
 * it is drawn with the note icon, as other readers show their paperclip when /AP is missing.
 */
public class FileAttachmentAnnotation extends ContentsAnnotation {
	private String fileName;

	public FileAttachmentAnnotation(float pageHeight) {
		super(pageHeight);
	}

	/** XFDF: the attribute file names the attached file, icon its icon. */
	protected static void fillDictionary(PdfDict element, PdfDictionary dict) {
		dict.put("Subtype", new PdfName("FileAttachment"));
		String file = element.getAttribute("file");
		if (file != null) {
			PdfDictionary fs = new PdfDictionary();
			fs.put("Type", new PdfName("Filespec"));
			fs.put("F", new PdfString(file));
			dict.put("FS", fs);
		}
	}

	/** The name of the attached file (/FS /UF or /F, or /FS as a string). */
	public String getFileName() {
		return fileName;
	}

	@Override
	protected void parseSpecific(PdfDictionary a, GraphicsState gs, PageResources resources, Destinations dests, float pageHeight) throws PDFException {
		super.parseSpecific(a, gs, resources, dests, pageHeight);
		PdfObject fs = a.getResolved("FS");
		if (fs instanceof PdfDictionary) {
			PdfObject f = ((PdfDictionary) fs).getResolved("UF");
			fs = f != null ? f : ((PdfDictionary) fs).getResolved("F");
		}
		fileName = fs != null ? fs.getText() : null;
	}

	@Override
	protected void buildAppearanceStream(ContentStreamWriter writer, ProcessOptions pro) {
	}

	@Override
	public Picture getDrawingPicture() {
		if (drawingPicture == null) {
			drawingPicture = new Picture();
			Canvas c = drawingPicture.beginRecording((int) getRectangle().width(), (int) getRectangle().height());
			PathIcon.NOTE_ICON.draw(c, 0, 0, getColor(), Color.BLACK, false);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public void drawContent(Canvas c, boolean printMode) {
		c.drawPicture(getDrawingPicture());
	}

	@Override
	protected PdfDict toElement() {
		PdfDict e = new PdfDict("fileattachment");
		e.setAttribute("file", fileName);
		return e;
	}

	@Override
	public String getSubtype() {
		return "FileAttachment";
	}

	@Override
	public String getDefaultSubject() {
		return "File Attachment";
	}
}
