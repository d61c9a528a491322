/*
 * Holds one change notice: its document, a type code, a page index and a subject object. All are
 * final and set once by the constructor, with no setters.
 */
package com.solvalio.android.pdf;

import com.solvalio.android.pdfProcess.PDFDocument;

/** A change of a document, told to its DocumentChangeListeners. */
public class DocumentEvent {
	/**
	 * The type codes are plain ints, and the constructor accepts any int, so nothing ties
	 * eventType to these four.
	 */
	public static final int PAGE_DELETED = 4;
	public static final int ANNOTATION_ADDED = 8;
	public static final int ANNOTATION_DELETED = 10;
	public static final int WIDGET_CHANGED = 17;

	private final PDFDocument document;
	private final int eventType;
	private final int pageIndex;
	private final Object object;

	public DocumentEvent(PDFDocument document, int eventType, int pageIndex, Object object) {
		this.document = document;
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		this.object = object;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public int getEventType() {
		return eventType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/** The annotation or widget the event is about. */
	public Object getObject() {
		return object;
	}
}
