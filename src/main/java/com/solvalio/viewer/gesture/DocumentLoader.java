/*
 * Opens a document on an AsyncTask. On the UI thread the present document is closed (or the
 * controller readied) and a progress dialog is shown. In the background the single parameter, an
 * InputStream or a path String, becomes a source and then a document. Back on the UI thread the
 * dialog goes, the document is opened or the error shown, and the callback is told either way.
 */
package com.solvalio.viewer.gesture;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.solvalio.android.pdf.source.EmptyPDFSource;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.StringLookup;
import com.solvalio.viewer.listeners.LoadCallback;
import com.solvalio.viewer.tile.ViewUtils;

import java.io.InputStream;

/**
 * Opens a document in the background (a file path or a stream), asking for a password when it
 * needs one, then shows it in the controller's viewer at its first page (or the page asked for)
 * and tells the callback.
 */
public class DocumentLoader extends AsyncTask<Object, Void, PDFDocument> {
	private final DocumentController controller;
	private final LoadCallback callback;
	/**
	 * 1 based; 0, the default of the shorter constructors, and 1 both skip the goToPage2 call.
	 */
	private final int pageNumber;
	/**
	 * Set only by a failed background step; it stays null on success, which is what the callback
	 * then receives.
	 */
	private Throwable error;
	/**
	 * Stays null when a stream was read, so the controller then gets a null file path.
	 */
	private String path;
	private ProgressDialog progress;

	public DocumentLoader(DocumentController controller) {
		this(null, 0, controller);
	}

	public DocumentLoader(LoadCallback callback, DocumentController controller) {
		this(callback, 0, controller);
	}

	public DocumentLoader(int pageNumber, DocumentController controller) {
		this(null, pageNumber, controller);
	}

	private DocumentLoader(LoadCallback callback, int pageNumber, DocumentController controller) {
		this.controller = controller;
		this.callback = callback;
		this.pageNumber = pageNumber;
	}

	@Override
	protected void onPreExecute() {
		if (controller.getDocument2() != null)
			controller.closeDocument();
		else
			controller.prepareDocumentLoad();
		progress = new ProgressDialog(controller.getActivity());
		progress.setMessage(StringLookup.getString("loadingdocument"));
		progress.setCancelable(false);
		progress.show();
	}

	@Override
	protected PDFDocument doInBackground(Object... params) {
		try {
			PDFSource source;
			if (params[0] instanceof InputStream) {
				// The whole stream is read into memory and closed here, even when reading fails.
				try (InputStream in = (InputStream) params[0]) {
					source = new StreamSource(in.readAllBytes());
				}
			} else {
				path = (String) params[0];
				source = new FilePDFSource(path);
			}
			PDFDocument doc = controller.createDocumentFromSource(source, controller, controller.getActivity());
			// Asked here so that a failure reading the page count is caught below, off the UI
			// thread, and reported like a failed open.
			doc.getPageCount();
			return doc;
		} catch (Throwable t) {
			error = t;
			return null;
		}
	}

	@Override
	protected void onPostExecute(PDFDocument doc) {
		if (progress.isShowing())
			progress.dismiss();
		if (doc != null) {
			controller.setFilePath(path);
			controller.openDocument(doc, -1);
			if (pageNumber > 1)
				controller.goToPage2(pageNumber);
		} else {
			ViewUtils.showError(controller.getActivity(), error);
		}
		if (callback != null)
			callback.documentLoaded(doc, error);
	}

	/** A document read from a stream: held in memory, saved only as a copy. */
	private static class StreamSource extends EmptyPDFSource {
		private final byte[] data;

		StreamSource(byte[] data) {
			this.data = data;
		}

		@Override
		public PDFContent getContent() {
			// A new PDFContent on each call, all over the same byte array.
			return new PDFContent(data);
		}

		@Override
		public String getName() {
			return "document.pdf";
		}
	}
}
