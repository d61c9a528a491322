package com.solvalio.viewer.gesture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.BaseAnnotation;
import com.solvalio.android.pdf.annotations.markup.CalloutAnnotation;
import com.solvalio.android.pdf.annotations.markup.CheckBoxAnnotation;
import com.solvalio.android.pdf.annotations.markup.CircleAnnotation;
import com.solvalio.android.pdf.annotations.markup.ComboWidget;
import com.solvalio.android.pdf.annotations.markup.FreeTextBox;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.annotations.markup.LinkAnnotation;
import com.solvalio.android.pdf.annotations.markup.MarkupAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolylineAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolygonCloudAnnotation;
import com.solvalio.android.pdf.annotations.markup.RadioButtonWidget;
import com.solvalio.android.pdf.annotations.markup.RubberStampAnnotation;
import com.solvalio.android.pdf.annotations.markup.SignatureAppearance;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextFieldAppearance;
import com.solvalio.android.pdf.annotations.markup.TextFieldWidget;
import com.solvalio.android.pdf.annotations.markup.TextWidget;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.util.StringLookup;
import com.solvalio.android.xml.PdfDict;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.actions.DocumentHost;
import com.solvalio.notes.dialogs.AnnotContextMenuDialog;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.dialogs.annotation.FreeTextAnnotDialog;
import com.solvalio.notes.dialogs.annotation.FreehandAnnotDialog;
import com.solvalio.notes.dialogs.annotation.InkAnnotDialog;
import com.solvalio.notes.dialogs.annotation.LineAnnotDialog;
import com.solvalio.notes.dialogs.annotation.MarkupPropsDialog;
import com.solvalio.notes.dialogs.annotation.CirclePropsDialog;
import com.solvalio.notes.dialogs.annotation.NotePropsDialog;
import com.solvalio.notes.dialogs.annotation.SquareAnnotDialog;
import com.solvalio.notes.dialogs.annotation.TypewriterPropsDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentStamp;
import com.solvalio.notes.views.annotcomps.CalloutComponent;
import com.solvalio.notes.views.annotcomps.LineComponent;
import com.solvalio.notes.views.annotcomps.MarkupComponent;
import com.solvalio.notes.views.annotcomps.NoteComponent;
import com.solvalio.notes.views.annotcomps.ShapeComponent;
import com.solvalio.notes.views.annotcomps.TypeWriterComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.fields.CheckBoxComponent;
import com.solvalio.notes.views.annotcomps.fields.ChoiceFieldComponent;
import com.solvalio.notes.views.annotcomps.fields.SignatureFieldComponent;
import com.solvalio.notes.views.annotcomps.fields.SignedSignatureComponent;
import com.solvalio.notes.views.annotcomps.fields.TextFieldComponent;
import com.solvalio.notes.views.annotcomps.fields.WidgetFieldComponent;
import com.solvalio.viewer.Location;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.filedialog.FileBrowserDialog;
import com.solvalio.viewer.filedialog.FileSaveDialog;
import com.solvalio.viewer.filedialog.SignatureSaveDialog;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.listeners.LoadCallback;
import com.solvalio.viewer.listeners.PageChangedListener;
import com.solvalio.viewer.tile.PageRenderer;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.PageViewOverlay;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.annotcomps.ShowNoteHook;
import com.solvalio.viewer.views.annotcomps.readonly.ReadOnlyNoteComponent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * This is the root class for the controller. This class is responsible for bringing together
 * all the components in the gesture handling package, as well as some top level methods
 * for opening/saving documents.
 */
public class DocumentController implements IPassword, DocumentListener, DocumentChangeListener, DocumentNavigator, SignatureSaveDialog.SignHandler, Action.Host {

	/**
	 * The view of the viewer
	 */
	protected QPDFViewerView viewer;
	
	/**
	 * The input handler
	 */
	protected GestureHandler inputHandler;

	/**
	 * Tracks the style of layout (horizontal, vertical, pager)
	 */
	protected ViewBase layout;

	/**
	 * Renders the page views
	 */
	protected PageRenderer pageRenderer;

	/**
	 * Manages the notes
	 */
	protected NotesManager notesManager;
	
	/**
	 * Used to manage the listeners for various document events.
	 */
	protected Vector<DocumentListener> documentListeners;
	
	/**
	 * Whether notes mode is on
	 */
	private boolean notesMode = false;
	
	/**
	 * The model for the toolbar
	 */
	protected ToolbarController toolbar;
	
	/**
	 * Whether or not viewer supports notes
	 */
	private boolean notesEnabled;
	
	/**
	 * Whether the warning about annotations that can't be edited was already shown for the current document.
	 */
	private boolean lockedWarningShown = false;
	
	/**
	 * Whether the warning about form fields that can't be edited was already shown for the current document.
	 */
	private boolean readOnlyWarningShown = false;
	
	/**
	 * 	Records the scale which is considered to be 100%. This is the scale at which the widest page
	 *  fits the width of the view.
	 */
	private float fitScale;
	
	/**
	 * The current scale of the document
	 */
	private float zoomScale;

	/**
	 * A hook that allows the consumer to change the size and location of the
	 * below the annot toolbar.
	 */
	private ShowNoteHook showNoteHook;
	

	private PDFDocument pdfDocument = null;
	
	/**
	 * Whether the layout adjusts automatically. On by default.
	 */
	boolean autoLayout = true;
	
	/**
	 * Records the file path
	 */
	private String filePath;
	
	/**
	 * A utility overlay to keep track of various widget Views
	 */
	private PageViewOverlay pageViewOverlay; 
	
	/**
	 * Records the list of document change listeners. These are added to every PDFDocument after it has
	 * been opened or reloaded by this controller.
	 */
	protected Vector<DocumentChangeListener> documentChangeListeners;

	/**
	 * Records the list of pageChanged listeners.
	 */
	protected Vector<PageChangedListener> pageChangedListeners;

	/**
	 * Records the password entered by the user. Initially set to blank.
	 */
	private String enteredPassword = "";

	/**
	 * Creates the controller for the specified viewer view.
	 * @param viewer
	 * @param notesEnabled
	 * @param initialView Optional, if 'null' is passed in, uses verticalContinuous.
	 */
	public DocumentController (QPDFViewerView viewer, boolean notesEnabled, VIEW_MODE initialView) {
		this.viewer = viewer;
		this.notesEnabled = notesEnabled;
		initViews(initialView);
	}

	/**
	 * Returns the scroll factor. For the gesture handler
	 * @return
	 */
	public float getInverseZoom() {
		return 1/zoomScale;
	}
	
	/**
	 * Specifies whether or not the layout should change automatically. Turned on by
	 * default.
	 * @param b
	 */
	public void setAutoLayout (boolean b) {
		autoLayout = b;
	}

	/**
	 * Returns the activity for this view
	 * @return
	 */
	public Activity getActivity() {
		return viewer.getActivity();
	}
		
	/** Reimplement this to specify initial layout/view modes.
	 * 
	 */
	protected void initViews(VIEW_MODE startingViewMode) {
		startingViewMode = startingViewMode == null ? VIEW_MODE.VERTICAL_CONTINUOUS : startingViewMode;
		
		PDFRenderHints.setHighlightFields(true);
		
		createInputHandler();
		
		viewer.setOnTouchListener(inputHandler);
		documentListeners = new Vector<DocumentListener>();
		
		createLayout(startingViewMode);
		
		createComponents();
		
		documentListeners.add(toolbar);
		documentListeners.add(pageRenderer);
		documentListeners.add(this);
		
		addDocumentChangeListener(this);
		
	}
	
	
	/**
	 * Clears the page renderer's cache.
	 */
	public void clearCache() {		
		pageRenderer.clearCache();
	}

	/**
	 * Lets the toolbar prepare for a document load
	 */
	protected void prepareDocumentLoad() {
		toolbar.beforeDocumentLoad();
	}

	/**
	 * Creates the layout for the given view mode.
	 * @param viewMode
	 */
	protected void createLayout(VIEW_MODE viewMode) {
		if (viewMode == VIEW_MODE.HORIZONTAL_SINGLE) {
			layout = new PagerController(this, viewMode);
		} else {
			layout = new VerticalLayout(this, viewMode);
		}
	}
	
	
	/**
	 * Override this method to provide your own set up logic for the GestureHandler.
	 */
	protected void createInputHandler() {
		inputHandler = new GestureHandler(this);
	}
	
	/**
	 * Set up all the objects used. Subclasses may override this to inject their own versions
	 * of the objects.
	 */
	protected void createComponents() {
		toolbar = new ToolbarController(this);
		notesManager = new NotesManager(this);
		pageRenderer = new PageRenderer(this);
	}
	
	/**
	 * Creates a document from the given source. Subclasses may override this method.
	 * @param source
	 * @param pwInput
	 * @param activity
	 * @return
	 * @throws PDFException
	 */
	protected PDFDocument createDocumentFromSource(PDFSource source, IPassword pwInput, Activity activity) throws PDFException, IOException {
		return new PDFDocument(source, pwInput, activity);
	}
	
	/**
	 * Subclasses may override this method to provide their own implement of a "new" document.
	 * @return
	 * @throws PDFException 
	 */
	protected PDFDocument createNewDocument() throws PDFException {
		return new PDFDocument();
	}
	
	/**
	 * Creates a document from the given path.
	 * @param path
	 * @param password
	 * @return
	 * @throws PDFException
	 */
	public PDFDocument createDocumentFromPath(String path, IPassword password) throws PDFException, IOException {
		return new PDFDocument(new FilePDFSource(path), password, getActivity());
	}
	
	private AnnotComponent createEditableComponent(ActionAnnotation annot, PDFPageView pageView) {
		if (annot instanceof WidgetAnnotation) {
			boolean isSignature = annot instanceof SignatureAppearance;
			if (isSignature && ((SignatureField) ((SignatureAppearance) annot).getField()).hasBeenSigned()) {
				return new SignedSignatureComponent(annot, pageView);
			}
			if (!ViewUtils.canEditFields(pageView.getPage().getDocument())) {
				//Fields can't be edited. Show the warning once.
				if (!readOnlyWarningShown) {
					ViewUtils.showFieldsLockedMessage(viewer.getActivity());
					readOnlyWarningShown = true;
				}
				return null;
			}
			if (annot instanceof TextFieldWidget) {				
				return new TextFieldComponent(annot, pageView);
			} else if (annot instanceof ComboWidget || annot instanceof TextFieldAppearance || annot instanceof RadioButtonWidget) {
				return new ChoiceFieldComponent(annot, pageView);
			} else if (annot instanceof CheckBoxAnnotation) {
				return new CheckBoxComponent(annot, pageView);
			} else if (annot instanceof TextWidget) {
				return new WidgetFieldComponent(annot, pageView);
			} else if (isSignature) {
				return new SignatureFieldComponent(annot, pageView);
 			}
			return null;
		}
		if (!ViewUtils.canEditAnnotations(pageView.getPage().getDocument())) {
			//Annotations can't be edited. Show the warning once.
			if (!lockedWarningShown) {
				ViewUtils.showAnnotationsLockedMessage(viewer.getActivity());
				lockedWarningShown = true;
			}
			return null;
		}
		if (annot.isLocked() || annot.isReadOnly()) {
			return new AnnotComponent(annot, pageView);
		} else if (annot instanceof LineAnnotation) {
			return new LineComponent(annot, pageView);
		} else if (annot instanceof TypewriterAnnotation) {
			return new TypeWriterComponent(annot, pageView);
		} else if (annot instanceof CalloutAnnotation) {
			return new CalloutComponent(annot, pageView);			 	
		} else if (annot instanceof SquareAnnotation || annot instanceof FreeTextBox || annot instanceof InkAnnotation || annot instanceof PolylineAnnotation || annot instanceof PolygonCloudAnnotation) {
			return new ShapeComponent(annot, pageView);
		} else if (annot instanceof RubberStampAnnotation) {
			return new AnnotComponentStamp(annot, pageView);
		} else if (annot instanceof TextAnnotation) {
			return new NoteComponent(annot, pageView);
		} else if (annot instanceof MarkupAnnotation) {
			return new MarkupComponent(annot, pageView);
		}
		return null;
	}

	private AnnotComponent createReadOnlyComponent(ActionAnnotation annot, PDFPageView pageView) {
		if (annot instanceof TextAnnotation) {
			return new ReadOnlyNoteComponent(annot, pageView);
		} else if (annot instanceof WidgetAnnotation) {
			// no component for widgets.
			return null;
		} else {
			return new AnnotComponent(annot, pageView);
		}
	}
	
	/**
	 * Constructs a component based on the specified annotation. If the annotation
	 * is not supported, null is returned.
	 * 
	 * @param annot
	 * @return
	 */
	public AnnotComponent createAnnotComponent (Annotation annot, View pageView) {
		AnnotComponent annotComp;

		if (annot.isHidden()) {
			annotComp = null;
		} else if (annot instanceof LinkAnnotation) {
			annotComp = new LinkComponent((ActionAnnotation) annot, (PDFPageView) pageView);
		} else if (isNotesEnabled()) {
			annotComp = createEditableComponent((ActionAnnotation) annot, (PDFPageView) pageView);
		} else {
			annotComp = createReadOnlyComponent((ActionAnnotation) annot, (PDFPageView) pageView);
		}
		
		//If this was a note component, possibly show the input dialog
		if (annotComp instanceof NoteComponent || annotComp instanceof ReadOnlyNoteComponent) {
			if (((TextAnnotation)annotComp.getAnnot()).isInitialOpen()) {
				((TextAnnotation)annotComp.getAnnot()).setInitialOpen(false);
				annotComp.doubleTap(null);
			}
		} 
		
		return annotComp;
	}
	
	/**
	 * Once the document is loaded, this method will add it to the viewer.
	 * @param newDoc
	 * @param viewScale -1 or 0 to fit the width, other values indicate the scale
	 */
	public void openDocument(PDFDocument newDoc, float viewScale) {
		setDocument(newDoc);
		
		//Add any document listeners added through addDocumentChangeListener
		if (documentChangeListeners != null) {
			for (DocumentChangeListener listener : documentChangeListeners) {
				newDoc.addDocumentListener(listener);
			}
		}
		
		computeFitScale();
		if (viewScale != -1 && viewScale != 0) {
			zoomScale = viewScale;
		} else {
			zoomScale = fitScale;
		}
		
		layout.getDocumentView().setCurrentPageNumber(1);
		
		for (DocumentListener listener : documentListeners)
			listener.documentOpened();

		updateZoomButtons();
		
	}

	/**
	 * Computes the scale and stores the result in `this.fitScale`.
	 */
	public void computeFitScale() {
		PDFDocument doc = getDocument2();
		if (doc == null)
			return;

		float widthPage = 0;
		try {
			for (int i = 0; i < doc.getPageCount(); ++i) {
				widthPage = Math.max(widthPage, doc.getPage(i).getDisplayWidth());
			}
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}

		float availableWidth = viewer.getWidth();

		// When the viewer's toolbar is on the left, make fit scale take it into account.
		if (getActivity() != null) {
			if (viewer.getToolbarLocation() == Location.LEFT)
				availableWidth -= viewer.getToolbar().getWidth() * 2;
		}

		this.fitScale = widthPage > 0 ? availableWidth / widthPage : 1;

		if (this.fitScale == 0)
			this.fitScale = 1;
	}

	/**
	 * Clears the current document from the view.
	 */
	public void closeDocument() {
		prepareDocumentLoad();
		viewer.clearAnnotationSelection();
		getDocumentView().clearDoc();
		getToolbar2().clearDoc();
		pageRenderer.resetDocument(getDocument2());
		setDocument(null);
		layout.documentView.setCurrentPageNumber(0);
		
		if (viewer instanceof DocumentHost) {
			((DocumentHost) viewer).clearDrawingTool();
		}
	}
	
	/**
	 * Opens a file.
	 * @param path
	 */
	public void openDocumentFromPath(final String path) {
		new DocumentLoader(this).execute(path);
	}

	/**
	 * Opens a file, passing the given callback to the loader.
	 * @param path
	 * @param callback
	 */
	public void openDocumentWithCallback(String path, LoadCallback callback) {
		new DocumentLoader(callback, this).execute(path);
	}

	/**
	 * Subclasses may override this method to provide a custom implementation for saving.
	 */
	public void saveToPath(String pathToSave) {
		//Passing null to the AsynchTask will overwrite the PDF.
		if (GeometryUtils.equalObjects(getDocument2().getPDFSource().getPath(), pathToSave)) pathToSave = null;
		new SaveTask().execute(pathToSave);
	}

	/**
	 * Signs the document and saves it to the given path.
	 */
	public void signAndSave(SigningInformation information, SignatureField field, String path) {
		// The signed copy can't be written over the open document's own file
		if (GeometryUtils.equalObjects(getDocument2().getPDFSource().getPath(), path)) {
			ViewUtils.showMessage(getActivity(), StringLookup.getString("CannotSaveSignedDocument"));
		} else {
			SaveTask task = new SaveTask();
			task.signatureField = field;
			task.signingInfo = information;
			task.execute(new String[] {path});
		}
	}
	
	/**
	 * Returns the input handler
	 * @return
	 */
	public GestureHandler getInputHandler() {
		return inputHandler;
	}
	
	/**
	 * Saves (or signs) the current document in the background and reloads it.
	 */
	public class SaveTask extends AsyncTask<String, Void, Void> {
		private ProgressDialog progressDialog;
		private Throwable err;
		private String savePath;
		private String originalPath;
		private SigningInformation signingInfo;
		private SignatureField signatureField;

		public boolean m_FullOverwrite = false;

		private void saveTo(String path) throws IOException, PDFException {
			savePath = path;
			writeTo(savePath);
			reloadDocument(savePath);
		}

		private void writeTo(String path) throws IOException, PDFException {
			pageRenderer.beforeSave();
			if (signingInfo != null && signatureField != null) {
				getDocument2().signDocument(signatureField, signingInfo, path);
			} else {
				getDocument2().saveCopy(path);				
			}
		}

		private void overwriteFile(String tempPath) throws IOException, PDFException {
			File originalFile = getDocument2().getFile();
			if (originalFile == null) {
				throw new PDFException("error saving");
			}
			writeTo(tempPath);
			setDocument(null);
			boolean renamed = new File(tempPath).renameTo(originalFile);
			reloadDocument(originalFile.getPath());
			if (!renamed) {
				throw new IOException("error saving");
			}
		}

		private void reloadDocument(String path) throws PDFException, IOException {
			setDocument(null);
			for (int i = 0; i < getDocumentView().getPageCount(); ++i) {
				getDocumentView().getPageView(i).setPage(null);
			}
			
			PDFDocument doc = createDocumentFromSource(initSource(path), DocumentController.this, getActivity());
			if (documentChangeListeners != null) {
				for (DocumentChangeListener listener : documentChangeListeners) {
					doc.addDocumentListener(listener);
				}
			}
			for (int i = 0; i < getDocumentView().getPageCount(); ++i) {
				getDocumentView().getPageView(i).setPage(doc.getPage(i));
			}

			setDocument(doc);

			// If we just signed the document, force a repaint
			if (signatureField != null && signingInfo != null) {
				layout.getDocumentView().getCurrScrollView().postInvalidate();
			}
		}

		@Override
		protected void onPreExecute() {
			originalPath = getDocument2().getPDFSource().getPath();
			viewer.clearAnnotationSelection();

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(StringLookup.getString("savingdocument"));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... path) {
			try {
				if (m_FullOverwrite) {
					overwriteFile(path[0]);
				} else if (path.length > 0 && !GeometryUtils.isBlank(path[0])) {
					saveTo(path[0]);
				} else {
					getDocument2().saveDocument();
				}
			} catch (Throwable ex) {
				err = ex;
			}
			return null;
		}
		
		/**
		 * This method may be overwritten by subclasses to use their own PDFSource-based function, 
		 * and thus allow the save operation to support different types of sources.
		 * @param path
		 * @return
		 * @throws PDFException
		 */
		protected PDFSource initSource(String path) throws PDFException {
			return new FilePDFSource(path);
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				return;
			}
			if (err == null) {
				if (!GeometryUtils.isBlank(savePath))
					ViewUtils.showMessage(getActivity(), "" + StringLookup.getString("savedas") + ": " + savePath);
				else
					ViewUtils.showMessage(getActivity(), "" + StringLookup.getString("savedas") + ": " + getDocument2().getPDFSource().getName());
				File file = savePath==null?new File(getDocument2().getPDFSource().getPath()):new File(savePath);
				String path = file.getParent();
				
				if (Build.VERSION.SDK_INT < 14)
					getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://" + path)));

				for (DocumentListener listener : documentListeners) {
					listener.documentSaved(originalPath);
				}
			} else if (err instanceof FileNotFoundException) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());			
				builder.setMessage("This document's location is read-only. Use \"Save as\" or \"Send\" to save your document.");
				builder.setTitle(null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				});
				builder.show();				
			} else {
				ViewUtils.showException(getActivity(), err);
			}
		}
	}
	
	/**
	 * Asks whether to save or to save as. Returns null if no dialog was shown.
	 */
	public AlertDialog promptSave() {
		if (getDocument2() == null)
			return null;
		if (!getDocument2().getPDFSource().canSave()) {
			saveAs();
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(viewer.getContext());
		builder.setMessage(getDocumentName());
		builder.setCancelable(false);
		builder.setPositiveButton(StringLookup.getString("save"), new OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				saveToPath(null);
			}
		});
		builder.setNegativeButton(StringLookup.getString("saveas"), new OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				saveAs();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * Subclasses may override this method to provide a prettier name for the "Save" prompt;
	 * @return
	 */
	protected CharSequence getDocumentName() {
		return getDocument2().getPDFSource().getName(); 
	}
	
	protected void showSaveDialog(File path, String defaultDocName) {
		new FileSaveDialog(this, path, defaultDocName).show();
	}
	
	public void showSignDialog(SignatureField field, SigningInformation info) {
		
		String defaultDocName = getDocument2().getPDFSource().getName();
		String path = getDocument2().getPDFSource().getPath();
		File pathFile = null;
		
		if (!GeometryUtils.isBlank(path)) {
			pathFile = new File(path);
			if (pathFile.exists())
				pathFile = pathFile.getParentFile();
			else
				pathFile = null;
		} 
			
		if (GeometryUtils.isBlank(defaultDocName)) {
			defaultDocName = "signed.pdf";
		} else if (defaultDocName.endsWith(".pdf")) {
			defaultDocName = defaultDocName.substring(0, defaultDocName.length() - 4) + "_signed.pdf";
		}
		
		createSignatureSaveDialog(field, info, pathFile, defaultDocName).show();
	}

	protected SignatureSaveDialog createSignatureSaveDialog(SignatureField field, SigningInformation info, File dir, String defaultDocName) {
		File documentFile = null;

		if (getDocument2().getPDFSource() instanceof FilePDFSource)
			documentFile = new File(getDocument2().getPDFSource().getPath());

		return new SignatureSaveDialog(field, info, this, dir, defaultDocName, documentFile);
	}
	
	public void showOpenDialog() {
		Vector<String> extension = new Vector<String>();
		extension.add("pdf");
		final FileBrowserDialog dialog = new FileBrowserDialog(getActivity(), extension);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog2) {
				String file = dialog.getSelectedFile();
				if (!ViewUtils.isEmpty(file)) {
					openDocumentFromPath(file);
				}
			}
		});
		dialog.show();
	}

	public void saveAs() {
		String defaultDocName = getDocument2().getPDFSource().getName();
		String path = getDocument2().getPDFSource().getPath();
		File pathFile = null;
		
		if (!GeometryUtils.isBlank(path)) {
			pathFile = new File(path);
			if (pathFile.exists())
				pathFile = pathFile.getParentFile();
			else
				pathFile = null;
		} 
		
		showSaveDialog (pathFile, defaultDocName);
	}
	
	/**
	 * Returns the label for enabling JavaScript.
	 * @return
	 */
	public String getEnableJsLabel() {
		return StringLookup.getString("enablejs");
	}
		
	public QPDFViewerView getViewer() {
		return viewer;
	}
	
	public RelativeLayout getRootLayout() {
		return viewer;
	}
	
	public DocumentView getDocumentView () {
		return layout.getDocumentView();
	}
	
	public FrameLayout getScrollView() {
		return getDocumentView().getCurrScrollView();
	}

	/**
	 * Scrolls the current scroll view to the given position.
	 */
	public void scrollTo(int x, int y) {
		layout.getDocumentView().getCurrScrollView().scrollTo(x, y);
	}
	
	public ShowNoteHook getShowNoteHook() {
		return showNoteHook;
	}
	
	public NotesManager getNotesManager() {
		return notesManager;
	}
	
	public void resetTools() {
		getToolbar2().clearToolSelection();
		getInputHandler().clearDrawingTool();
	}
	
	public void setDrawingTool(AnnotDrawingTool tool) {
		inputHandler.setDrawingTool(tool);
	}

	public AnnotDrawingTool getCurrentDrawingTool() {
		return inputHandler.getCurrentDrawingTool();
	}
	
	public void invalidateRect(Rect invalid, PDFPageView pageView) {
		pageRenderer.invalidateRect(invalid, pageView);
	}

	public void invalidatePageView(PDFPageView pageView) {
		pageRenderer.invalidatePage(pageView);
	}

	public void invalidatePages() {
		pageRenderer.refreshAll();
	}
	
	public PageRenderer getPageRenderer() {
		return pageRenderer;
	}

	public float getMaxScale() {
		return layout.documentView.getMaximumScale();
	}
	
	public void setMinimumScale(float scale) {
		layout.documentView.setMinimumScale(scale);
	}

	public float getMinimumScale() {
		return layout.documentView.getMinimumScale();
	}

	public void setMaximumScale(float scale) {
		layout.documentView.setMaximumScale(scale);
	}
	
	public void setFilePath(String path) {
		filePath = path;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public void setPageViewOverlay(PageViewOverlay pageViewOverlay) {
		this.pageViewOverlay = pageViewOverlay;
	}
	
	public PageViewOverlay getPageViewOverlay() {
		return pageViewOverlay;
	}
	
	public VIEW_MODE getViewMode() {
		return layout.getViewMode();
	}
	
	/**
	 * Call to this method clears out everything and shows a new document
	 */
	public void newDocument() {
		PDFDocument doc;
		try {
			closeDocument();
			doc = createNewDocument();
			doc.appendNewPage(612, 792);
			openDocument(doc, -1);
		} catch (PDFException e) {
			ViewUtils.showException(getActivity(), e);
		}
	}

	/**
	 * Shows the page number dialog, navigating with this controller.
	 */
	public void showPageNumberDialog() {
		showPageNumberDialog(this);
	}

	public void showPageNumberDialog(final DocumentNavigator navigator) {
		if (getDocument2() == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setImeOptions(EditorInfo.IME_ACTION_GO);

		input.setText(getCurrentPageNumber() + "");
		input.selectAll();

		builder.setView(input);
		builder.setTitle(null);

		builder.setMessage("" + StringLookup.getString("enterpagenumber") + ": ");
		
		builder.setIcon(null);

		builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				Editable value = input.getText();
				if (null != value && null != value.toString() && !value.toString().equals("")) {
					try {
						int newPageNumber = Integer.parseInt(value.toString());
						if (newPageNumber < 1)
							newPageNumber = 1;
						else if (newPageNumber > getDocument2().getPageCount())
							newPageNumber = getDocument2().getPageCount();

						navigator.goToPage2(newPageNumber);
					} catch (Exception e) {

					}
				}
			}

		});
		builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {				
			}

		});
		
		final AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(true);
		
		
		input.setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Editable value = input.getText();
		        if ((actionId == EditorInfo.IME_ACTION_GO)) {
		        	if (null != value && null != value.toString() && !value.toString().equals("")) {
		        		try {
		        			int newPageNumber = Integer.parseInt(value.toString());
							navigator.goToPage2(newPageNumber);
							dialog.dismiss();
						} catch (Exception e) {
							
						}
		        		return true;
		        	}
		        	
		        	return false;
		        }
		        return false;
		    }
		});

		// Prompt keyboard open
		input.post(new Runnable() {
			@Override
			public void run() {
				((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, 0, null);
			}
		});
	}
	
	/**
	 * Navigates to the specified page number (1 based).
	 * @param newPageNumber
	 */
	@Override
	public void goToPage2 (int newPageNumber) {
		getDocumentView().goToPage(newPageNumber);
	}
	  
	/**
	 * Go to the specified page with the requested zoom mode.
	 * @param pageNumber
	 * @param x
	 * @param y
	 * @param zoomMode
	 */
	public void goToPageWithZoom(int pageNumber, int x, int y, int zoomMode, float zoom) {
		if (pageNumber != -1) {
			float scale;
			if (zoomMode == 4 && zoom > 0) {
				setZoomScale(zoom);
			} else if (zoomMode == 1 || zoomMode == 3) {
				scale = computeFitHeight();
				setZoomScale(scale);
			} else if (zoomMode == 2) {
				scale = fitScale;
				setZoomScale(scale);
			}			
			
			getDocumentView().goToPage(pageNumber, x, y);			
		}
	}
	
	private float computeFitHeight() {
		PDFDocument doc = getDocument2();
		float pageHeight = 0;
		try {
			for (int i = 0; i < doc.getPageCount(); ++i) {
				pageHeight = Math.max(pageHeight, doc.getPage(i).getDisplayHeight());
			}
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
		
		float availableHeight = viewer.getHeight();
		return availableHeight / pageHeight;		
	}

	/**
	 * Returns the current page number, 1 based
	 * @return
	 */
	public int getCurrentPageNumber() {
		return layout.getCurrentPageNumber();
	}

	/**
	 * Pops up a dialog with fields for entering an exact zoom level.
	 */
	public void showZoomDialog() {
		if (getDocument2() == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		input.setText(String.valueOf((int)(getZoomScale() * 100)));
		input.selectAll();

		builder.setView(input);
		builder.setTitle(null);

		builder.setMessage("" + StringLookup.getString("enterzoompercent") + ": ");
		
		builder.setIcon(null);

		builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				Editable value = input.getText();
				if (null != value && null != value.toString() && !value.toString().equals("")) {
					try {
						float newScale = Integer.parseInt(value.toString()) / 100.0f;
						if (newScale > 0) {
							if(newScale < getDocumentView().getMinimumScale()) newScale = getDocumentView().getMinimumScale();
							else if(newScale > getDocumentView().getMaximumScale()) newScale = getDocumentView().getMaximumScale();
							zoomTo2(newScale, new PointF(layout.getDocumentView().getCurrScrollView().getScrollX() + viewer.getWidth()/2, layout.getDocumentView().getCurrScrollView().getScrollY() + viewer.getHeight()/2));
						}
					} catch (Exception e) {

					}
				}
			}

		});

		
		builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {				
			}
		});

		builder.show().setCanceledOnTouchOutside(true);		
	}

	/**
	 * Zooms to the requested amount (1.0 = 100%) and, if a point is given, scrolls to it.
	 * @param value
	 * @param scrollPt The scroll point, specified in pixels.
	 */
	public void zoomTo2(float value, PointF scrollPt) {
		setZoomScale(value);
		
		if (scrollPt != null) {
			layout.getDocumentView().getCurrScrollView().setShouldClamp(false);
			layout.getDocumentView().getCurrScrollView().scrollToOnZoom((int)scrollPt.x, (int)scrollPt.y);
			layout.getDocumentView().getCurrScrollView().setShouldClamp(true);	
		}
	}
	
	/**
	 * Override this method if you want to be notified when the zoom has been changed.
	 * @param zoomScale
	 */
	@Override
	public void zoomChanged(float zoomScale) {
	}

	/**
	 * This is the method responsible for looking at the view and determining
	 * if the buttons should be dimmed or not.
	 */
	protected void updateZoomButtons() {
		if (getDocumentView().getMaximumScale() != -1 && zoomScale * 1.5 > getDocumentView().getMaximumScale())
			getToolbar2().getToolbar().getIbZoomIn().setEnabled(false);
		else
			getToolbar2().getToolbar().getIbZoomIn().setEnabled(true);
		
		if (getDocumentView().getMinimumScale() != -1 && zoomScale * 0.75 < getDocumentView().getMinimumScale())
			getToolbar2().getToolbar().getIbZoomOut().setEnabled(false);
		else
			getToolbar2().getToolbar().getIbZoomOut().setEnabled(true);
	}

	/**
	 * Call to update the current scale and alert all listeners of the zoom change.
	 * @param zoomScale
	 */
	public void setZoomScale(float zoomScale) {
		this.zoomScale = zoomScale;
		// Now alert listeners (i.e. this controller) that the zoom has been changed.
		for (DocumentListener listener : documentListeners)
			listener.zoomChanged(this.zoomScale);

	}

	public float getZoomScale() {
		return zoomScale;
	}

	/**
	 * Used when annotations change an and the associated view needs to be refreshed.
	 * @param view
	 */
	public void refreshPageView(PDFPageView view) {
		pageRenderer.refreshPage(view);
	}

	public void release() {
		pageRenderer.clearCache();
	}

	public void addDocumentListener(DocumentListener listener) {
		documentListeners.add(listener);
	}
	
	public void addPageChangedListener(PageChangedListener listener) {
		if (pageChangedListeners == null)
			pageChangedListeners = new Vector<PageChangedListener>();
		
		pageChangedListeners.add(listener);
	}
	
	/**
	 * Can be called by the ViewBase (or implementing class) to notify listeners that the page was changed
	 * @param page
	 */
	public void notifyPageChanged(int page) {
		if (pageChangedListeners != null) {
			for (PageChangedListener listener : pageChangedListeners)
				listener.pageChanged(page, getCurrentPageNumber());
		}
	}
	
	/**
	 * Adds a DocumentChangeListener that gets added to every document opened or reloaded
	 * by this controller.
	 * @param listener
	 */
	public void addDocumentChangeListener (DocumentChangeListener listener) {
		if (documentChangeListeners == null) {
			documentChangeListeners = new Vector<DocumentChangeListener>();
		}
		
		documentChangeListeners.add(listener);
		
	}

	
	/**
	 * Opens a document from the given input stream.
	 * @param is
	 */
	public void openStream(InputStream is) {
		DocumentLoader loader = new DocumentLoader(this);
		loader.execute(is);
	}
	
	/**
	 * Opens the file at the given path and then goes to the
	 * desired page number.
	 * @param filePath
	 * @param pageNumber
	 */
	public void openFileAtPage(String filePath, int pageNumber) {
		DocumentLoader loader = new DocumentLoader(pageNumber, this);
		loader.execute(filePath);
	}
	
	/**
	 * Turns notes mode on or off and refreshes the layout.
	 * @param notesMode
	 */
	public void setNotesMode(boolean notesMode) {
		this.notesMode = notesMode;
		layout.refresh();
	}

	public boolean isNotesMode() {
		return notesMode;
	}

	/**
	 * Resolves a file path: paths starting with "/" against the storage directory,
	 * others against the folder of the current document. Returns null if the path
	 * leads outside of that folder.
	 * @param filepath
	 * @return
	 */
	private File resolveFile(String filepath) {
		File filepathRef;
		File baseDir;
		
		if (filepath.startsWith("/")) {
			baseDir = ViewUtils.getStorageDirectory().getAbsoluteFile();
			String externalFileLocation = baseDir.getPath();
			filepathRef = new File(externalFileLocation + "/" + filepath);
		} else {
			if (getDocument2().getFile() == null)
				return null;
			baseDir = getDocument2().getFile().getAbsoluteFile().getParentFile();
			filepathRef = new File(getDocument2().getFile().getParent() + "/" + filepath);
		}
		
		if (baseDir == null || !isInsideDirectory(baseDir, filepathRef))
			return null;
		
		return filepathRef;
	}

	/**
	 * Returns whether the file lies within the given directory once both paths are canonicalized.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.equals(dirPath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * This method is designed to handle the case of a document requiring a password.
	 * It will call wait on the current thread until it receives a password from the UI thread.
	 */
	@Override
	public synchronized String[] getPasswords() {
		//Post pop-up
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				final EditText input = new EditText(getActivity());
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				input.setTransformationMethod(new PasswordTransformationMethod());

				builder.setView(input);
				builder.setTitle(StringLookup.getString("encrypteddocument"));
				
				builder.setMessage("" + StringLookup.getString("pleaseenterpassword") + ": ");		
				builder.setIcon(null);
				
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						setEnteredPassword("");
					}
				});
				
				builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						Editable value = input.getText();
						if (null != value && null != value.toString()) {
							setEnteredPassword(value.toString());
						} else {
							setEnteredPassword("");						
						}
					}
				});
				
				builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {	
						setEnteredPassword("");
					}
				});
				builder.show().setCanceledOnTouchOutside(true);				
			}
		});
		
		//Wait for the pw to be entered.
		try {
			wait();
		} catch (InterruptedException e) {
			ViewUtils.showException(getActivity(), e);
		}	
		
		//This will either return the entered password (if it exists) or just a blank string.
		return new String[] {enteredPassword};
	}
	
	private synchronized void setEnteredPassword(String password) {
		enteredPassword = password;
		notify();
	}
	
	/**
	 * Used by some classes in the package to determine if tool mode is active
	 * @return
	 */
	public boolean isActive() {
		return inputHandler.isActive();
	}
	
	/**
	 * Whether or not notes are enabled
	 * @return
	 */
	public boolean isNotesEnabled() {
		return notesEnabled;
	}

	/**
	 * Sets the show note hook. The hook specifies where the below the annot toolbar should be shown and 
	 * what it's dimensions should be.
	 * @param showNoteHook
	 */
	public void setShowNoteHook(ShowNoteHook showNoteHook) {
		this.showNoteHook = showNoteHook;
	}
	
	/**
	 * Enables or disables the input handler and the scrolling of the ScrollView.
	 * @param canScroll
	 */
	public void setInteractive(boolean canScroll) {
		inputHandler.setActive(canScroll);
		layout.getDocumentView().getCurrScrollView().setCanScroll(canScroll);
	}
	
	/**
	 * 
	 *  Zooms around the specified point. If the current zoom scale is the fit scale, this
	 *  method zooms to 2.0, otherwise it zooms back to the fit scale.
	 *  				
	 */
	public void zoomToggle(PointF scrollPt) {
		float newScale = zoomScale == fitScale ? 2 : fitScale;
		zoomAt(scrollPt, newScale/zoomScale);
	}
	
	/**
	 * Zooms in, focusing on the specified point.
	 * @param pt
	 */
	public void zoomIn(PointF pt) {
		zoomAt(pt, 1.5f);
	}
	
	/**
	 * Zooms out from the specified point.
	 * @param pt
	 */
	public void zoomOut(PointF pt) {
		zoomAt(pt, 0.75f);
	}
	
	/**
	 * Executes one step of zoom based at the specified coordinate.
	 * @param scrollPt
	 * @param scale
	 */
	private void zoomAt (PointF scrollPt, float scale) {
		float newScale = zoomScale * scale;
		
		if (getDocument2() != null && scale != 1.0f) {
			if (scale > 1.0f && newScale > getDocumentView().getMaximumScale())
				newScale = getDocumentView().getMaximumScale();
			
			if (scale < 1.0f && newScale < getDocumentView().getMinimumScale())
				newScale = getDocumentView().getMinimumScale();
			
			if (newScale != zoomScale) {
				PointF newScrollTo;
				if (scrollPt == null) {
					
					float cenX = layout.getDocumentView().getCurrScrollView().getScrollX() + viewer.getWidth()/2;
					float cenY = layout.getDocumentView().getCurrScrollView().getScrollY() + viewer.getHeight()/2;
					float newX = cenX*scale - viewer.getWidth()/2;
					float newY = cenY*scale - viewer.getHeight()/2;
					
					newScrollTo = new PointF(newX, newY);
				}
				else {
					float cenX = layout.getDocumentView().getCurrScrollView().getScrollX() + scrollPt.x;
					float cenY = layout.getDocumentView().getCurrScrollView().getScrollY() + scrollPt.y;
					float newX = cenX*scale - viewer.getWidth()/2;
					float newY = cenY*scale - viewer.getHeight()/2;
					
					newScrollTo = new PointF(newX, newY);
				}
				
				zoomTo2(newScale, newScrollTo);
			}
		}
		updateZoomButtons();
	}
	
	/**
	 * Returns true while the ScrollView is busily trying to animate from an old scale to a new one.
	 * Returns false otherwise
	 * @return
	 */
	public boolean isZooming() {
		return layout.getDocumentView().getCurrScrollView().isZooming();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {		
		//Nothing to do when no doc is loaded.
		if (getDocument2() != null) {
			if (getViewMode() == VIEW_MODE.HORIZONTAL_CONTINUOUS) {
				final int scrollX = layout.getDocumentView().getCurrScrollView().getScrollX();
				final float oldScale = zoomScale;
				
				viewer.requestLayout();				
				viewer.post(new Runnable() {

					@Override
					public void run() {
						computeFitScale();
						zoomTo2(fitScale, null);
						layout.getDocumentView().getCurrScrollView().scrollTo((int)(scrollX * zoomScale/oldScale), 0);
					}
				});
			} else {
				final int scrollY = layout.getDocumentView().getCurrScrollView().getScrollY();
				final float oldScale = zoomScale;
				
				viewer.requestLayout();
				viewer.post(new Runnable() {

					@Override
					public void run() {
						computeFitScale();
						zoomTo2(fitScale, null);
						layout.getDocumentView().getCurrScrollView().scrollTo(0, (int)(scrollY * zoomScale/oldScale));
					}
				});
				
			}
		}
	}

	/**
	 * Handles the specified action.
	 * @param action
	 */
	public void handleAction(Action action) {
		if (action instanceof URLAction) {
			String url;
			try {
				url = ((URLAction) action).getURL();
				Intent intent;
				if (url.startsWith("mailto:")) {
					String emailAddress = url.substring(7, url.length());
					if (ViewUtils.isEmpty(emailAddress))
						return;
					
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
					getActivity().startActivity(Intent.createChooser(intent, "Email"));
				} else {
					if(!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;
					
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
				}
			} catch (Throwable e) {
				ViewUtils.showException(getActivity(), e);
			}
		} else if (action instanceof GotoPageAction) {
			GotoPageAction goToAction = (GotoPageAction) action;

			int newPageNumber = goToAction.getPage().getPageIndex() + 1;
			int x = goToAction.getX();
			int y = goToAction.getY();
			int zoomMode = goToAction.getZoomMode();
			
			goToPageWithZoom(newPageNumber, x, y, zoomMode, (float)goToAction.getScale());
			
		} else if (action instanceof GotoPageRemoteAction) {
			GotoPageRemoteAction goToAction = (GotoPageRemoteAction) action;
			
			String filepath = goToAction.getFileName();
			File filepathRef = resolveFile(filepath);

			if (filepathRef != null && filepathRef.exists()) {
				int pageNumber = goToAction.getPageNumber();
				
				openFileAtPage(filepathRef.getPath(), pageNumber);
			} else {
				ViewUtils.showError(getActivity(), "" + StringLookup.getString("cannotlocate") + ": " +filepath);
			}
		} else if (action instanceof LaunchAction) {
			LaunchAction launchAction = (LaunchAction) action;
			String filepath = launchAction.getFileName();
			
			File filepathRef = resolveFile(filepath);
			
			if (filepathRef != null && filepathRef.exists()) {
				openFileAtPage(filepathRef.getPath(), 0);
			} else {
				ViewUtils.showError(getActivity(), "" + StringLookup.getString("cannotlocate") + ": " +filepath);
			}
		} else if (action instanceof ResetForm) {
			AcroForm form = getDocument2().getAcroForm();
			if (form == null)
				return;
			
			try {
				form.resetFields();
				getPageRenderer().refreshAll();
			} catch (PDFException e) {
				ErrorLogger.log(e);
				ViewUtils.showError(getActivity(), e.getMessage());
			}
		} else if (action instanceof SubmitFormAction) {
			try {
				FormSubmitter.submitForm((SubmitFormAction)action, getDocument2().getAcroForm(), getSubmitCallback(), PDFDocument.getVersion(), getActivity(), getDocument2().getName());
			} catch (PDFException e) {
				ViewUtils.showError(getActivity(), e.getMessage());
			}
		} else {
			// what the library carries out itself: JavaScript, hiding fields, layers
			try {
				action.perform(getDocument2(), this);
			} catch (PDFException e) {
				ViewUtils.showError(getActivity(), e.getMessage());
			}
		}
	}

	/** Actions the library hands back: go to a page, open a URI or a file. */
	@Override
	public void show(Action action) {
		if (action instanceof URLAction || action instanceof GotoPageAction || action instanceof GotoPageRemoteAction || action instanceof LaunchAction)
			handleAction(action);
	}

	@Override
	public FormSubmitter.SubmitCallback getSubmitCallback() {
		return new FormSubmitCallback(this);
	}

	public AnnotContextMenuDialog createContextMenu(AnnotComponent annotComp) {
		AnnotContextMenuDialog dialog = new AnnotContextMenuDialog((QPDFNotesView) viewer, annotComp);
		dialog.setOwnerActivity(viewer.getActivity());
		return dialog;
	}
	
	/**
	 * Creates the properties dialog for the component's annotation, or null if there is none.
	 * @param annotComp
	 */
	public AnnotationPropsDialog createPropsDialog (AnnotComponent annotComp, boolean readOnly) {
		AnnotationPropsDialog dialog = null;
		Annotation annot = annotComp.getAnnot();
		if (annot instanceof CircleAnnotation)
			dialog = new CirclePropsDialog(getActivity(), annotComp, readOnly);
		else if (annot instanceof SquareAnnotation)
			dialog = new SquareAnnotDialog(getActivity(), annotComp, readOnly);
		else if (annot instanceof LineAnnotation || annot instanceof PolylineAnnotation || annot instanceof PolygonCloudAnnotation)
			dialog = new LineAnnotDialog(getActivity(), annotComp, readOnly);
		else if (annot instanceof InkAnnotation) {
			if (((InkAnnotation) annot).isFreehandIntent())
				dialog = new FreehandAnnotDialog(getActivity(), annotComp, readOnly);
			else 
				dialog = new InkAnnotDialog(getActivity(), annotComp, readOnly);
		} else if (annot instanceof TextAnnotation)
			dialog = new NotePropsDialog(getActivity(), annotComp, readOnly);
		else if (annot instanceof TypewriterAnnotation)
			dialog = new TypewriterPropsDialog(getActivity(), annotComp, readOnly);
		else if (annot instanceof FreeTextBox)
			dialog = new FreeTextAnnotDialog(getActivity(), annotComp, readOnly);
		else if (annot instanceof MarkupAnnotation)
			dialog = new MarkupPropsDialog(getActivity(), annotComp, readOnly);
		
		return dialog;
	}

	/**
	 * Creates the context menu for a page.
	 * @param pageView
	 * @param location
	 * @return
	 */
	public PageContextMenuDialog createPageContextMenu(PDFPageView pageView, PointF location) {
		PageContextMenuDialog dialog = new PageContextMenuDialog((QPDFNotesView) viewer, pageView, location);
		dialog.setOwnerActivity(viewer.getActivity());
		return dialog;
	}

	public float getFitScale() {
		return fitScale;
	}

	public ToolbarController getToolbar2() {
		return toolbar;
	}

	/**
	 * Copies the annotation to the clipboard.
	 * @param annotation
	 */
	public void copyAnnotation(Annotation annotation) {
		if (annotation instanceof ActionAnnotation) {
			PdfDict dict = new PdfDict("AnnotCopy");
			try {
				if (annotation instanceof BaseAnnotation) {
					((BaseAnnotation) annotation).writeDictionary(((ActionAnnotation) annotation).getDictionary());
				}
				((ActionAnnotation) annotation).writeToElement(dict, Integer.valueOf(annotation.getPage().getPageIndex()));
			} catch (PDFException e) {
				e.printStackTrace();
				ViewUtils.showException(getActivity(), e);
				return;
			}
			((ClipboardManager)viewer.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("AnnotCopy", dict.toString()));
		}
	}

	public boolean hasPasteableAnnotation() {
		ClipData clip = ((ClipboardManager)viewer.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		if (clip == null || clip.getItemCount() < 1 || clip.getItemAt(0) == null) {
			return false;
		}
		return copiedAnnotation(clip.getItemAt(0).getText()) != null;
	}

	/** The dictionary of the annotation copied to the clipboard as text, or null when the text is no such copy. */
	private PdfDictionary copiedAnnotation(CharSequence text) {
		if (text == null)
			return null;
		PdfDict doc = new PdfDict();
		try {
			doc.parse(text.toString().getBytes("UTF-8"));
			PdfDict copy = doc.childAt(0);
			if (!"AnnotCopy".equals(copy.getName()) || copy.getChildCount() < 1)
				return null;
			return ActionAnnotation.createDictionary(copy.childAt(0));
		} catch (Exception e) {
			// not an annotation
			return null;
		}
	}

	public void pasteAnnotation(PDFPageView pageView, PointF location) {
		ClipData clip = ((ClipboardManager)viewer.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		if (clip == null || clip.getItemCount() < 1 || clip.getItemAt(0) == null) {
			return;
		}

		PdfDictionary annotDict = copiedAnnotation(clip.getItemAt(0).getText());
		if (annotDict == null) {
			return;
		}
		
		GraphicsState gsState;
		try {
			gsState = new GraphicsState(getDocument2().getLayerManager());
		} catch (PDFException e) {
			return;
		}
		float boundary = pageView.getPage().getMediaBox().height() + pageView.getPage().getMediaBox().top;
		ActionAnnotation annot = null;
		
		try {
			annot = ActionAnnotation.createAnnotation(annotDict, true, gsState, getDocument2().getDestinations(), boundary);
			float scaleBy = getInverseZoom();
			
			PointF calculatedlocation = new PointF(location.x*scaleBy, scaleBy*location.y);
			PointF pdf = pageView.getPage().convPoint(calculatedlocation.x, calculatedlocation.y);
			
			if (annot instanceof LineAnnotation) {
				annot.shiftRectangle(pdf.x - annot.getRectangle().left, pdf.y - annot.getRectangle().top);
			} else if (annot instanceof InkAnnotation){
				annot.shiftRectangle(pdf.x - annot.getRectangle().left, pdf.y - annot.getRectangle().top);
				((InkAnnotation)annot).revalidateRectangle();
			} else {
				annot.setBounds(pdf.x, pdf.y, annot.getRectangle().width(), annot.getRectangle().height());
			}
		} catch (PDFException e) {
			e.printStackTrace();
			annot = null;
		}
		
		if (annot != null) {
			annot.setName(GeometryUtils.toHexString(GeometryUtils.randomBytes()));
			try {
				pageView.getPage().addAnnotation(annot);
				viewer.selectAnnotation(annot, pageView.getPage().getPageIndex());
				refreshPageView(pageView);
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	public void appendPage() {
		PDFDocument doc = viewer.getDocument();
		if (doc != null) {
			try {
				doc.appendNewPage(doc.getPage(doc.getPageCount() - 1).getDisplayWidth(), doc.getPage(doc.getPageCount() - 1).getDisplayHeight());
				layout.getDocumentView().loadPageView(doc.getPageCount() - 1);
				layout.getDocumentView().validate();
				goToPage2(doc.getPageCount());
			} catch (PDFException e) {
				ViewUtils.showException(viewer.getActivity(), e);
			}
		}
	}

	public PDFDocument getDocument2() {
		return pdfDocument;
	}

	public void setDocument(PDFDocument pdfDocument) {
		this.pdfDocument = pdfDocument;
	}

	public void refreshAllPages() {
		pageRenderer.resetDocument(getDocument2());
		
		for (int i = 0; i < layout.documentView.getPageCount(); i++) {
			//clearing all tiles will make them redraw
			layout.documentView.getPageView(i).clearTiles();
			layout.documentView.getPageView(i).postInvalidate();
		}
	}

	@Override
	public void documentOpened() {
		lockedWarningShown = false;
		readOnlyWarningShown = false;
	}

	@Override
	public void documentChanged(DocumentEvent event) {
		if (event.getEventType() == DocumentEvent.ANNOTATION_ADDED) {
			layout.documentView.getPageView(event.getPageIndex()).annotAdded((ActionAnnotation) event.getObject());
		} else if (event.getEventType() == DocumentEvent.ANNOTATION_DELETED) {
			layout.documentView.getPageView(event.getPageIndex()).annotDeleted((Annotation) event.getObject());
		} else if (event.getEventType() == DocumentEvent.PAGE_DELETED) {
			layout.documentView.pageViewDeleted(event.getPageIndex());
			pageRenderer.resetDocument(getDocument2());
			//Force the rest to redraw
			for (int i = 0; i < layout.documentView.getPageCount(); i++) {
				layout.documentView.getPageView(i).clearTiles();
			}
		} else if (event.getEventType() == DocumentEvent.WIDGET_CHANGED) {
			WidgetAnnotation widget = (WidgetAnnotation) event.getObject();
			RectF updateRect = widget.getPage().getAnnotationRect(widget);
			ViewUtils.convertToViewRect(updateRect, widget.getPage(), viewer);
			PDFPageView pageView = viewer.getPageView(widget.getPage());
			updateRect.offset(pageView.getLeft(), pageView.getTop());
			updateRect.set(updateRect.left - 5, updateRect.top - 5, updateRect.right + 5, updateRect.bottom + 5);
			Rect bounds = ViewUtils.toRect(updateRect);
			pageRenderer.invalidateRect(bounds, pageView);
			
		}
	}

	@Override
	public void documentSaved(String path) {
	}

}
