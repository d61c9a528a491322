package com.solvalio.android.pdfProcess;

import android.content.Context;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.bookmarks.BookmarkItem;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.render.ContentStream;
import com.solvalio.android.pdfProcess.signature.SignatureInfo;
import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.writer.PdfWriter2;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.PageTree;

import android.app.Activity;

import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.AcroFormImpl;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.NameTree;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.content.JsActionMap;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A PDF document: the entry point of the library.
 */
public class PDFDocument {
	private final PdfWriter2 writer;
	private final List<PDFPage> pages = new ArrayList<PDFPage>();
	private final Map<String, PdfReference> sharedResources = new HashMap<String, PdfReference>();
	private LayerManager layerManager;
	private final String path;
	private GraphicsState renderContext;

	/**
	 * Opens a PDF file. The password (null for none) is tried as owner and as user password of an
	 * encrypted file; an empty user password is always tried.
	 */
	public PDFDocument(String path, final String password) throws PDFException, IOException {
		this(new FilePDFSource(path), password == null ? null : new IPassword() {
			@Override
			public String[] getPasswords() {
				return new String[] { password };
			}
		}, null);
	}

	/**
	 * Opens a document from its source; the passwords asked of pw are tried in turn. The activity
	 * (may be null) is the one the form's JavaScript shows its messages in.
	 */
	public PDFDocument(PDFSource source, IPassword pw, Activity activity) throws PDFException, IOException {
		writer = new PdfWriter2(source, pw);
		this.path = source.getPath();
		this.activity = activity;
		getPagesRoot();
	}

	/** A new document without pages, held in memory until it is saved as a file. */
	public PDFDocument() throws PDFException {
		PdfArray id = new PdfArray();
		byte[] first = GeometryUtils.randomBytes();
		id.addElement(new PdfString(first));
		id.addElement(new PdfString(first));
		writer = new PdfWriter2(id);
		PdfDictionary pagesRoot = new PdfDictionary();
		pagesRoot.put("Type", new PdfName("Pages"));
		pagesRoot.put("Kids", new PdfArray());
		pagesRoot.put("Count", new com.solvalio.android.pdf.objects.PdfInteger2(0));
		getCatalog().put("Pages", addObject(pagesRoot));
		path = null;
	}

	/** Where the document was read from. */
	public PDFSource getPDFSource() {
		return writer.getSource();
	}

	/**
	 * Licence check of the library: a host registers its licence key before it opens documents.
	 * No key is issued with this library, so every key is refused.
	 */
	public static boolean setKey(String key, Context context) {
		return false;
	}

	/**
	 * What the renderings of the pages share: the document's fonts, images, colour spaces,
	 * functions, patterns and forms, and its layers (optional content) in their initial state.
	 */
	public synchronized GraphicsState getRenderContext() throws PDFException {
		if (renderContext == null)
			renderContext = new GraphicsState(getLayerManager());
		return renderContext;
	}

	/** The document's objects (its cross-reference table, which also saves it). */
	public PdfWriter2 getWriter() {
		return writer;
	}

	public PdfDictionary getCatalog() throws PDFException {
		PdfObject root = writer.getTrailer().getResolved("Root");
		if (!(root instanceof PdfDictionary))
			throw new PDFException("The document has no catalog.");
		return (PdfDictionary) root;
	}

	private PdfDictionary getPagesRoot() throws PDFException {
		PdfObject pagesRoot = getCatalog().getResolved("Pages");
		if (!(pagesRoot instanceof PdfDictionary))
			throw new PDFException("Missing Pages entry in file catalog.");
		return (PdfDictionary) pagesRoot;
	}

	/** The document's layers (optional content), read from the catalog on first use. */
	public synchronized LayerManager getLayerManager() throws PDFException {
		if (layerManager == null) {
			LayerManager lm = new LayerManager();
			lm.loadLayers(getCatalog());
			layerManager = lm;
		}
		return layerManager;
	}

	/**
	 * The document's outline (bookmarks): its root, which has no title, holds the top entries.
	 * When create is set and the document has no outline, an empty one is added; otherwise null.
	 */
	public BookmarkItem getBookmarks(boolean create) throws PDFException {
		PdfObject outlines = getCatalog().getResolved("Outlines");
		if (!(outlines instanceof PdfDictionary)) {
			if (!create)
				return null;
			outlines = new PdfDictionary();
			((PdfDictionary) outlines).put("Type", new PdfName("Outlines"));
			getCatalog().putRef("Outlines", outlines);
		}
		return new BookmarkItem(null, (PdfDictionary) outlines, getCatalog(), this, getDestinations(), getLayerManager(), true);
	}

	/**
	 * Signs the document in a signature field of its form and writes the signed copy to path: the
	 * field's value becomes a signature dictionary whose detached CMS signature covers the whole
	 * copy but the signature itself. The document's own file cannot be signed in place.
	 */
	public void signDocument(SignatureField field, SigningInformation info, String path) throws PDFException, IOException {
		if (getFile() != null && new File(path).getCanonicalFile().equals(getFile().getCanonicalFile()))
			throw new PDFException(StringLookup.getString("CannotSaveSignedDocument"));
		SignatureWidget widget = (SignatureWidget) field;
		SignatureInfo signature = new SignatureInfo(info);
		PdfReference value = addObject(signature);
		PdfDictionary appearance = signature.buildAppearance(this, widget, info.getAppearance(), null);
		widget.setSignatureValue(value, appearance != null ? addObject(appearance) : null);
		// signatures exist, and the file is to be changed by appending only
		getAcroForm().setSignatureFlags(getAcroForm().getSignatureFlags() | 3);
		writer.saveWithSignature(path, signature);
	}

	/**
	 * Checks the signatures of the form's signed fields against the bytes of the file; each
	 * field's getSignatureValidity() then tells what was found.
	 */
	public void checkSignatures() throws IOException {
		AcroFormImpl form = getAcroForm();
		if (form != null)
			form.feedSignatureData(new ContentStream(writer.getContent(), 0));
	}

	public PDFPermissions getPermissions() throws PDFException {
		return writer.getSecurityHandler() != null ? writer.getSecurityHandler().getPermissions() : new PDFPermissions();
	}

	private synchronized void loadPages() throws PDFException {
		if (!pages.isEmpty())
			return;
		PageTree.visitPages(getPagesRoot(), null, 0, new PageTree.PageVisitor() {
			@Override
			public PdfDictionary getPageDict() {
				return null;
			}

			@Override
			public void visitPage(PageTree node, PdfDictionary dict, int pageIndex) throws PDFException {
				pages.add(new PDFPage(PDFDocument.this, dict, node, pageIndex));
			}
		});
	}

	public int getPageCount() throws PDFException {
		loadPages();
		return pages.size();
	}

	public PDFPage getPage(int index) throws PDFException {
		loadPages();
		if (index < 0 || index >= pages.size())
			throw new PDFException("No page " + index + " in a document of " + pages.size() + " pages.");
		return pages.get(index);
	}

	/** Adds an empty page of the given size (in points) at the end of the document. */
	public synchronized PDFPage appendNewPage(float width, float height) throws PDFException {
		loadPages();
		PdfDictionary pagesRoot = getPagesRoot();
		PdfDictionary page = new PdfDictionary();
		page.put("Type", new PdfName("Page"));
		PdfArray box = new PdfArray();
		for (float v : new float[] { 0, 0, width, height })
			box.addElement(new PDFNumber(v));
		page.put("MediaBox", box);
		page.put("Resources", new PdfDictionary());
		PageTree.insertPage(writer, pagesRoot, page, GeometryUtils.toInt(pagesRoot.getResolved("Rotate")));
		PageTree.visitPages(pagesRoot, null, 0, new PageTree.PageVisitor() {
			@Override
			public PdfDictionary getPageDict() {
				return null;
			}

			@Override
			public void visitPage(PageTree node, PdfDictionary dict, int pageIndex) throws PDFException {
				if (dict == page)
					pages.add(new PDFPage(PDFDocument.this, dict, node, pageIndex));
			}
		});
		return pages.get(pages.size() - 1);
	}

	/** Adds an object to the document. */
	public PdfReference addObject(PdfObject obj) {
		return writer.addObject(obj);
	}

	/** An object shared by the pages (a font, a graphics state), made once per key. */
	synchronized PdfReference sharedResource(String key, PdfDictionary made) {
		PdfReference ref = sharedResources.get(key);
		if (ref == null) {
			ref = addObject(made);
			sharedResources.put(key, ref);
		}
		return ref;
	}

	/** Writes the document, with what was drawn on its pages, to a new file. */
	public void saveCopy(String path) throws PDFException, IOException {
		for (PDFPage p : pages)
			p.refreshAnnotationAppearances();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
		try {
			writer.save(out, false, false);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the document over its own file: a full copy is written beside it and takes its
	 * place (the document goes on reading what it read before).
	 */
	public void saveDocument() throws PDFException, IOException {
		File file = getFile();
		if (file == null || !getPDFSource().canSave())
			throw new PDFException("The document has no file to save to.");
		File copy = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
		boolean written = false;
		try {
			saveCopy(copy.getPath());
			written = true;
		} finally {
			if (!written)
				copy.delete();
		}
		if (!copy.renameTo(file)) {
			copy.delete();
			throw new IOException("Cannot write " + file);
		}
	}

	/* ---- Forms, annotations, actions and JavaScript (the forms part of the library) ---- */

	private Destinations destinations;
	private AcroFormImpl acroForm;
	private boolean loadingForm;
	private FieldEventDispatcher jsHandler;
	private boolean containsJavaScript;
	private Boolean calculate = Boolean.TRUE;
	private Activity activity;
	private final List<DocumentChangeListener> listeners = new ArrayList<DocumentChangeListener>();

	/** The name the library gives itself when it submits a form (header Solvalio-Product). */
	public static String getVersion() {
		return "Solvalio PDF 1.0";
	}

	/** The document's file; null for one not read from a file. */
	public File getFile() {
		return path != null ? new File(path) : null;
	}

	public String getName() {
		return getPDFSource().getName();
	}

	/** The two strings of the trailer's /ID (the file's first and its current identifier), or null. */
	public String getFileOriginalID() {
		return fileId(0);
	}

	public String getFileModifiedID() {
		return fileId(1);
	}

	private String fileId(int i) {
		try {
			PdfObject id = writer.getTrailer().getResolved("ID");
			return id instanceof PdfArray && ((PdfArray) id).size() > i ? new String(((PdfString) ((PdfArray) id).resolveElement(i)).getBytes(), "ISO-8859-1") : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Resolves the document's destinations (explicit and named). */
	public synchronized Destinations getDestinations() {
		if (destinations == null)
			destinations = new Destinations(this);
		return destinations;
	}

	/** The document's interactive form, read on first use; null when the document has none (or it cannot be read). */
	public synchronized AcroFormImpl getAcroForm() {
		if (acroForm == null && !loadingForm) {
			loadingForm = true;
			try {
				PdfObject dict = getCatalog().getResolved("AcroForm");
				if (dict instanceof PdfDictionary)
					acroForm = new AcroFormImpl(this, writer, (PdfDictionary) dict, new GraphicsState(getLayerManager()), getDestinations());
			} catch (PDFException e) {
				com.solvalio.android.logging.ErrorLogger.log(e);
			} finally {
				loadingForm = false;
			}
		}
		return acroForm;
	}

	/** The activity the form's JavaScript runs its calculations on (and shows its messages in). */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Told by the form's fields and the page's annotations that their actions hold JavaScript. */
	public void setContainsJavaScript(boolean contains) {
		containsJavaScript |= contains;
	}

	/**
	 * The document's JavaScript runtime, made on first use when the document holds scripts; its
	 * document-level scripts (/Names /JavaScript) run then. Null for a document without scripts.
	 */
	public synchronized FieldEventDispatcher getJSHandler() {
		if (jsHandler == null) {
			JsActionMap docScripts = null;
			try {
				PdfObject names = getCatalog().getResolved("Names");
				PdfObject js = names instanceof PdfDictionary ? ((PdfDictionary) names).getResolved("JavaScript") : null;
				if (js instanceof PdfDictionary)
					docScripts = new JsActionMap((PdfDictionary) js);
			} catch (PDFException e) {
				docScripts = null;
			}
			if (!containsJavaScript && docScripts == null)
				return null;
			jsHandler = new FieldEventDispatcher(this, activity);
			if (docScripts != null)
				for (Object script : docScripts.getActions().values())
					jsHandler.dispatchDocOpen((JSAction) script);
		}
		return jsHandler;
	}

	/** Whether field values are calculated when a value changes (the script's doc.calculate). */
	public Boolean isCalculate() {
		return calculate;
	}

	public void setCalculate(Boolean calculate) {
		this.calculate = calculate;
	}

	/**
	 * Runs the calculate actions of the form's fields, in the form's calculation order (/CO), or
	 * in field order when it has none; source is the field whose change caused it (or null).
	 */
	public void calculateNow(FormField source) {
		AcroFormImpl form = getAcroForm();
		if (form == null || !Boolean.TRUE.equals(calculate))
			return;
		List order = form.getCalculationOrder() != null ? form.getCalculationOrder() : form.getFieldList();
		for (Object field : order) {
			try {
				if (field != source)
					((BaseFormField) field).calculate(source);
			} catch (PDFException e) {
				com.solvalio.android.logging.ErrorLogger.log(e);
			}
		}
	}

	public void addDocumentListener(DocumentChangeListener listener) {
		listeners.add(listener);
	}

	public void fireDocumentEvent(DocumentEvent event) {
		for (DocumentChangeListener l : new ArrayList<DocumentChangeListener>(listeners))
			l.documentChanged(event);
	}
}
