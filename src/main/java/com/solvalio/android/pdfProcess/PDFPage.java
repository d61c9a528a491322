package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.field.AcroFormImpl;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.render.PathRenderer;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdf.support.PeekInputStream;
import com.solvalio.android.pdf.text.PdfTextSelection;
import com.solvalio.android.pdf.text.TextCollector;
import com.solvalio.android.pdf.text.TextContent;
import com.solvalio.android.pdf.text.TextExtractor;
import com.solvalio.android.pdf.text.TextSpan;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.content.PageTree;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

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

	protected PDFPage(PDFDocument document, PdfDictionary pageDict, PageTree parent, int pageIndex) throws PDFException {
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

	/** The page's tab order for its annotations (/Tabs: R rows, C columns, S structure), null when not given. */
	public String getTabbingOrder() throws PDFException {
		PdfObject tabs = pageDict.getResolved("Tabs");
		return tabs != null ? tabs.getText() : null;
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
	 * The page drawn into a new bitmap of the given size: its crop box, turned by the page's
	 * rotation, fills the bitmap (white where the page paints nothing). With annotations, the
	 * normal appearances of the page's visible annotations (form fields among them) are drawn
	 * over the content.
	 */
	public Bitmap getBitmap(int width, int height, boolean annotations) throws PDFException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		draw(new Canvas(bitmap), width, height, annotations);
		return bitmap;
	}

	/** Draws the page on a canvas, in a width x height area at its origin (see getBitmap). */
	public void draw(Canvas canvas, int width, int height, boolean annotations) throws PDFException {
		int save = canvas.save();
		canvas.concat(getPageMatrix(width, height));
		GraphicsState context = document.getRenderContext();
		new PathRenderer(getResources(), context, canvas, canvas.getMatrix()).drawStream(new PeekInputStream(getContent()));
		if (annotations)
			drawAnnotations(canvas, context);
		canvas.restoreToCount(save);
	}

	/** The transformation of the page's space to the pixels of a width x height rendering. */
	public Matrix getPageMatrix(int width, int height) {
		RectF crop = getCropBox();
		int rotation = getPageRotation();
		Matrix m = new Matrix();
		m.setTranslate(-crop.left, -crop.bottom);
		m.postScale(1, -1);
		m.postRotate(rotation);
		if (rotation == 90)
			m.postTranslate(crop.height(), 0);
		else if (rotation == 180)
			m.postTranslate(crop.width(), crop.height());
		else if (rotation == 270)
			m.postTranslate(0, crop.width());
		m.postScale(width / getDisplayWidth(), height / getDisplayHeight());
		return m;
	}

	/** Page space (PDF units, y upwards) to display space: points from the top left of the page as shown. */
	private Matrix getDisplayMatrix() {
		Matrix m = getPageMatrix(1, 1);
		m.postScale(getDisplayWidth(), getDisplayHeight());
		return m;
	}

	/**
	 * The transformation of the annotations' space (points from the media box's top left corner,
	 * y downwards, the page not turned) to the page as shown (points from its top left corner).
	 */
	public Matrix getAnnotationMatrix() {
		Matrix m = new Matrix();
		m.setScale(1, -1);
		m.postTranslate(0, getMediaBox().bottom);
		m.postConcat(getDisplayMatrix());
		return m;
	}

	/** A point of the page as shown, in the annotations' space. */
	public PointF convPoint(float x, float y) {
		Matrix inverse = new Matrix();
		getAnnotationMatrix().invert(inverse);
		float[] p = { x, y };
		inverse.mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	/**
	 * The annotation's rectangle in the annotations' space. Form widgets keep their rectangle in
	 * PDF space (y upwards; ActionAnnotation.parseDictionary): it is turned over.
	 */
	public RectF getAnnotationRect(Annotation a) {
		RectF r = new RectF(a.getRectangle());
		if (a instanceof WidgetAnnotation) {
			float h = getMediaBox().bottom;
			r.set(r.left, h - r.bottom, r.right, h - r.top);
		}
		return r;
	}

	/** The topmost annotation shown whose rectangle holds the point (annotations' space), or null. */
	public Annotation intersectsAnnot(float x, float y) throws PDFException {
		Vector<Annotation> annots = getAnnotations();
		for (int i = annots.size() - 1; i >= 0; i--) {
			Annotation a = annots.get(i);
			if (!a.isHidden() && !a.isNoView() && a.getRectangle() != null && getAnnotationRect(a).contains(x, y))
				return a;
		}
		return null;
	}

	/** The runs of text the page's content shows, in page space, in the order it shows them. */
	public List<TextSpan> getTextSpans() throws PDFException {
		TextCollector reader = new TextCollector(getResources(), document.getRenderContext());
		reader.processContent(new PeekInputStream(getContent()));
		return reader.getSpans();
	}

	/** The page's text line by line and word by word, positions in display space. */
	public TextExtractor getTextExtractor() throws PDFException {
		Vector<TextContent> items = new Vector<TextContent>();
		for (TextSpan span : getTextSpans())
			span.collectContent(items, getDisplayMatrix());
		return new TextExtractor(items);
	}

	/**
	 * The page's text gathered into blocks in reading order, to be searched and selected,
	 * positions in display space.
	 */
	public PdfTextSelection getTextSelection() throws PDFException {
		PdfTextSelection selection = new PdfTextSelection(getTextSpans(), pageIndex);
		selection.setMatrix(getDisplayMatrix());
		return selection;
	}

	/** Where the text occurs on the page, case ignored, in reading order (display space). */
	public List<TextPosition> findTextOccurrences(String text) throws PDFException {
		return getTextSelection().findTextOptions(text, false, false);
	}

	/** The page's content streams, one after the other. */
	private InputStream getContent() throws PDFException {
		PdfObject contents = pageDict.getResolved("Contents");
		List<InputStream> parts = new ArrayList<InputStream>();
		int n = contents instanceof PdfArray ? ((PdfArray) contents).size() : contents != null ? 1 : 0;
		for (int i = 0; i < n; i++) {
			PdfObject part = contents instanceof PdfArray ? ((PdfArray) contents).resolveElement(i) : contents;
			if (part instanceof PDFStream) {
				parts.add(((PDFStream) part).getInputStream());
				parts.add(new ByteArrayInputStream(new byte[] { '\n' }));
			}
		}
		return new SequenceInputStream(Collections.enumeration(parts));
	}

	/**
	 * Draws the normal appearance of each annotation that is not hidden (flags Hidden, NoView),
	 * its bounding box fitted to the annotation's rectangle (PDF 1.7, 12.5.5).
	 */
	private void drawAnnotations(Canvas canvas, GraphicsState context) throws PDFException {
		PdfObject annots = pageDict.getResolved("Annots");
		for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++) {
			PdfObject a = ((PdfArray) annots).resolveElement(i);
			if (!(a instanceof PdfDictionary))
				continue;
			PdfDictionary annot = (PdfDictionary) a;
			PdfObject f = annot.getResolved("F");
			PdfObject ap = annot.getResolved("AP");
			PdfObject normal = ap instanceof PdfDictionary ? ((PdfDictionary) ap).getResolved("N") : null;
			if (normal instanceof PdfDictionary && !(normal instanceof PDFStream)) {
				PdfObject state = annot.getResolved("AS");
				normal = state != null ? ((PdfDictionary) normal).getResolved(state.getText()) : null;
			}
			RectF rect = PdfValues.toRectF((PdfArray) annot.getResolved("Rect"));
			if (!(normal instanceof PDFStream) || rect == null || (f != null && (f.intValue() & 0x22) != 0))
				continue;
			AppearanceDrawable form = context.getFormFactory().create((PDFStream) normal, context, getResources(), null);
			RectF bounds = form.getDeviceBounds();
			if (bounds.width() <= 0 || bounds.height() <= 0 || !form.isVisible())
				continue;
			int save = canvas.save();
			Matrix fit = new Matrix();
			fit.setRectToRect(bounds, rect, Matrix.ScaleToFit.FILL);
			canvas.concat(fit);
			form.draw(canvas, canvas.getMatrix());
			canvas.restoreToCount(save);
		}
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

	/* ---- Annotations (the forms part of the library) ---- */

	private Vector<Annotation> annotations;

	/**
	 * The page's annotations (/Annots), read on first use: widgets are those of the form's fields,
	 * the others are read by ActionAnnotation.createAnnotation (popups belong to their parent).
	 */
	public synchronized Vector<Annotation> getAnnotations() throws PDFException {
		if (annotations == null) {
			Vector<Annotation> list = new Vector<Annotation>();
			PdfObject annots = pageDict.getResolved("Annots");
			for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++) {
				PdfObject a = ((PdfArray) annots).resolveElement(i);
				if (!(a instanceof PdfDictionary))
					continue;
				Annotation annot = ((PdfDictionary) a).getResolved("Subtype") != null && ((PdfDictionary) a).getResolved("Subtype").isKey("Widget") ? findWidget((PdfDictionary) a)
						: ActionAnnotation.createAnnotation((PdfDictionary) a, false, new GraphicsState(document.getLayerManager()), document.getDestinations(), getMediaBox().bottom);
				if (annot != null) {
					if (annot instanceof ActionAnnotation)
						((ActionAnnotation) annot).setPage(this);
					list.add(annot);
				}
			}
			annotations = list;
		}
		return annotations;
	}

	private Annotation findWidget(PdfDictionary dict) {
		AcroFormImpl form = document.getAcroForm();
		for (Object f : form != null ? form.getAllFields() : new Vector<BaseFormField>())
			for (Object w : ((BaseFormField) f).getWidgets())
				if (((ActionAnnotation) w).getDictionary() == dict)
					return (Annotation) w;
		return null;
	}

	/**
	 * Adds an annotation made for this page (its page height this page's): it becomes an object of
	 * the document in /Annots, and its appearance stream is made.
	 */
	public synchronized void addAnnotation(ActionAnnotation a) throws PDFException {
		getAnnotations();
		a.setPage(this);
		a.setScale(getMediaBox().bottom);
		PdfDictionary dict = a.getDictionary();
		dict.put("P", pageDict.asReference() != null ? pageDict.asReference() : pageDict);
		PdfReference ref = document.addObject(dict);
		PdfObject annots = pageDict.getResolved("Annots");
		if (!(annots instanceof PdfArray)) {
			annots = new PdfArray();
			pageDict.put("Annots", annots);
		}
		((PdfArray) annots).addElement(ref);
		a.generateAppearance(document, true);
		annotations.add(a);
		document.fireDocumentEvent(new DocumentEvent(document, DocumentEvent.ANNOTATION_ADDED, pageIndex, a));
	}

	/** Removes an annotation (and its popup) from the page. */
	public synchronized void removeAnnotation(ActionAnnotation a) throws PDFException {
		getAnnotations();
		PdfObject annots = pageDict.getResolved("Annots");
		for (int i = annots instanceof PdfArray ? ((PdfArray) annots).size() - 1 : -1; i >= 0; i--) {
			PdfObject d = ((PdfArray) annots).resolveElement(i);
			if (d == a.getDictionary() || (a.getPopup() != null && d == a.getPopup().getDictionary()))
				((PdfArray) annots).removeElement(i);
		}
		annotations.remove(a);
		document.fireDocumentEvent(new DocumentEvent(document, DocumentEvent.ANNOTATION_DELETED, pageIndex, a));
	}

	/** Makes the appearance streams of the annotations changed since theirs were made. */
	void refreshAnnotationAppearances() {
		if (annotations != null)
			for (Annotation a : annotations)
				if (a instanceof ActionAnnotation)
					((ActionAnnotation) a).generateAppearance(document, false);
	}
}
