package com.solvalio.android.pdfProcess;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.content.PageTree;

/**
 * A page of a document. Coordinates given to its canvas are in points from the top left corner
 * of the media box, y downwards.
 */
public class PDFPage {
	private static final RectF LETTER = new RectF(0, 0, 612, 792);

	private final PDFDocument document;
	private final PdfDictionary pageDict;
	private final PageTree node;
	private final int pageIndex;
	private boolean contentWrapped;

	PDFPage(PDFDocument document, PdfDictionary pageDict, PageTree parent, int pageIndex) throws PDFException {
		this.document = document;
		this.pageDict = pageDict;
		this.node = new PageTree(pageDict, parent, pageDict) {
		};
		this.pageIndex = pageIndex;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public PdfDictionary getPageDict() {
		return pageDict;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public PageResources getResources() {
		return node.getResources();
	}

	/** The media box in PDF units (bottom = the box's upper y). */
	public RectF getMediaBox() {
		RectF box = node.getMediaBox();
		return new RectF(box != null ? box : LETTER);
	}

	public RectF getCropBox() {
		RectF crop = node.getCropBox() != null ? new RectF(node.getCropBox()) : null;
		RectF media = getMediaBox();
		return crop != null && crop.intersect(media) ? crop : media;
	}

	/** The page rotation: 0, 90, 180 or 270. */
	public int getPageRotation() {
		return ((node.getRotation() % 360) + 360) % 360 / 90 * 90;
	}

	public void setPageRotation(int rotation) {
		node.setRotation(rotation);
		pageDict.put("Rotate", new com.solvalio.android.pdf.objects.PdfInteger2(rotation));
	}

	/** Width of the page as shown (the crop box, turned by the rotation). */
	public float getDisplayWidth() {
		return getPageRotation() % 180 == 0 ? getCropBox().width() : getCropBox().height();
	}

	public float getDisplayHeight() {
		return getPageRotation() % 180 == 0 ? getCropBox().height() : getCropBox().width();
	}

	/**
	 * A canvas that draws on top of the page's content: its drawing goes into a new content
	 * stream of the page, and the existing content is put between q and Q so its graphics state
	 * does not leak into it.
	 */
	public synchronized PDFCanvas createCanvas() throws PDFException {
		RectF media = getMediaBox();
		Matrix flip = new Matrix();
		flip.setScale(1, -1);
		flip.postTranslate(0, media.height());
		ContentStreamWriter writer = new ContentStreamWriter(flip, this);
		if (media.left != 0 || media.top != 0)
			writer.writeString("1 0 0 1 " + media.left + " " + media.top + " cm\n");
		PdfReference ref = document.addObject(writer);
		PdfArray contents = new PdfArray();
		PdfObject old = pageDict.getRaw("Contents");
		PdfObject resolved = old != null ? old.resolve() : null;
		if (resolved != null && !contentWrapped) {
			contents.addElement(document.addObject(textStream("q\n")));
			if (resolved instanceof PdfArray)
				for (int i = 0; i < ((PdfArray) resolved).size(); i++)
					contents.addElement(((PdfArray) resolved).getElement(i));
			else
				contents.addElement(old);
			contents.addElement(document.addObject(textStream("Q\n")));
		} else if (resolved instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) resolved).size(); i++)
				contents.addElement(((PdfArray) resolved).getElement(i));
		} else if (resolved != null) {
			contents.addElement(old);
		}
		contentWrapped = true;
		contents.addElement(ref);
		pageDict.put("Contents", contents);
		return new PDFCanvas(this, writer);
	}

	private static PDFStream textStream(String text) throws PDFException {
		PDFStream s = new PDFStream();
		s.setData(text.getBytes());
		return s;
	}

	/**
	 * The resource name under which the page's content streams use the standard font.
	 */
	public String useFont(PDFFontStandard font) throws PDFException {
		String base = font.getBaseFontName();
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("Font"));
		dict.put("Subtype", new PdfName("Type1"));
		dict.put("BaseFont", new PdfName(base));
		if (!base.equals("Symbol") && !base.equals("ZapfDingbats"))
			dict.put("Encoding", new PdfName("WinAnsiEncoding"));
		return getResources().addFontResource(pageDict, document.sharedResource("Font/" + base, dict));
	}

	/**
	 * The resource name of a graphics state with the given opacities and blend mode (null for
	 * Normal).
	 */
	public String useExtGState(float strokeAlpha, float fillAlpha, String blendMode) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		dict.put("Type", new PdfName("ExtGState"));
		dict.put("CA", new PDFNumber(strokeAlpha));
		dict.put("ca", new PDFNumber(fillAlpha));
		if (blendMode != null)
			dict.put("BM", new PdfName(blendMode));
		String key = "ExtGState/" + dict.getResolved("CA") + "/" + dict.getResolved("ca") + "/" + blendMode;
		return getResources().addExtGStateResource(pageDict, document.sharedResource(key, dict));
	}
}
