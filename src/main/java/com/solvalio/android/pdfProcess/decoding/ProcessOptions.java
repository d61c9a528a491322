package com.solvalio.android.pdfProcess.decoding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

/**
 * A form XObject drawn off the page, e.g. an annotation's appearance stream: a page whose box is
 * the form's BBox, whose content is getContentStream() (y downwards from the box's top, as on a
 * page) and whose resources are the form's.
 */
public class ProcessOptions extends PDFPage {
	private final RectF bbox;
	private final ContentStreamWriter writer;

	/** matrix: the form's /Matrix (form space to the space it is drawn in), or null. */
	public ProcessOptions(PDFDocument document, Matrix matrix, RectF bbox) throws PDFException {
		super(document, formDict(), null, -1);
		this.bbox = new RectF(bbox);
		// y downwards: the writer puts a point at the box's height less its y
		Matrix down = new Matrix();
		down.setTranslate(0, bbox.bottom + bbox.top);
		writer = new ContentStreamWriter(down, this);
		writer.put("Type", new PdfName("XObject"));
		writer.put("Subtype", new PdfName("Form"));
		PdfArray box = new PdfArray();
		for (float v : new float[] { bbox.left, bbox.top, bbox.right, bbox.bottom })
			box.addElement(new PDFNumber(v));
		writer.put("BBox", box);
		if (matrix != null && !matrix.isIdentity()) {
			float[] v = new float[9];
			matrix.getValues(v);
			PdfArray m = new PdfArray();
			for (float f : new float[] { v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y] })
				m.addElement(new PDFNumber(f));
			writer.put("Matrix", m);
		}
		PdfDictionary resources = (PdfDictionary) getPageDict().getResolved("Resources");
		resources.setParent(null);
		writer.put("Resources", resources);
	}

	private static PdfDictionary formDict() {
		PdfDictionary d = new PdfDictionary();
		d.put("Resources", new PdfDictionary());
		return d;
	}

	@Override
	public RectF getMediaBox() {
		return new RectF(bbox);
	}

	/** The form's content stream, which is also the form XObject itself. */
	public ContentStreamWriter getContentStream() {
		return writer;
	}

	public ContentStreamWriter createWriter() {
		return writer;
	}

	/** Draws a bitmap into the form, scaled to w by h from the box's top left corner. */
	public void writeBitmap(Bitmap bitmap, ContentStreamWriter cs, int w, int h) {
		try {
			new PDFCanvas(this, cs).drawBitmap(bitmap, (int) bbox.left, (int) bbox.top, w, h, new ImageParam(), 255);
		} catch (PDFException e) {
			com.solvalio.android.logging.ErrorLogger.log(e);
		}
	}

	/** Draws an image file (any format BitmapFactory reads) like writeBitmap; imageRef names the image and may be null. */
	public void writeImageFile(String path, String imageRef, ContentStreamWriter cs, int w, int h) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null)
			writeBitmap(bitmap, cs, w, h);
	}

	/** A canvas drawing into the form itself (a signature's appearance is drawn so). */
	@Override
	public PDFCanvas createCanvas() {
		return new PDFCanvas(this, writer);
	}
}
