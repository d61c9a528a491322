package com.solvalio.android.pdf.text;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A search of a document's pages for a text, hit by hit, as a viewer steps through its
 * highlights: next() and previous() go from the current hit to the one after or before it in
 * reading order, on to the following or preceding pages, and round from the last page to the
 * first and back. A page is searched when the search first comes to it. Hits are in the page's
 * display space and carry their page index.
 */
public class DocumentSearch {
	private final PDFDocument document;
	private final String text;
	private final boolean matchCase;
	private final boolean wholeWord;
	private final Map<Integer, List<TextPosition>> hits = new HashMap<Integer, List<TextPosition>>();
	private int page = -1;
	private int index = -1;

	public DocumentSearch(PDFDocument document, String text, boolean matchCase, boolean wholeWord) {
		this.document = document;
		this.text = text;
		this.matchCase = matchCase;
		this.wholeWord = wholeWord;
	}

	/** The hits on a page, in reading order. */
	public List<TextPosition> getHits(int pageIndex) throws PDFException {
		List<TextPosition> found = hits.get(pageIndex);
		if (found == null) {
			found = document.getPage(pageIndex).getTextSelection().findTextOptions(text, matchCase, wholeWord);
			hits.put(pageIndex, found);
		}
		return found;
	}

	/** The hit after the current one (the first hit at the start), or null if there is none. */
	public TextPosition next() throws PDFException {
		return step(1);
	}

	/** The hit before the current one (the last hit at the start), or null if there is none. */
	public TextPosition previous() throws PDFException {
		return step(-1);
	}

	private TextPosition step(int direction) throws PDFException {
		int count = document.getPageCount();
		if (count == 0)
			return null;
		int p = page >= 0 ? page : direction > 0 ? 0 : count - 1;
		int i = page >= 0 ? index + direction : direction > 0 ? 0 : getHits(p).size() - 1;
		// every page once, and the current page again for the hits before the current one
		for (int visited = 0; visited <= count; visited++) {
			List<TextPosition> found = getHits(p);
			if (i >= 0 && i < found.size()) {
				page = p;
				index = i;
				return found.get(i);
			}
			p = (p + direction + count) % count;
			i = direction > 0 ? 0 : getHits(p).size() - 1;
		}
		return null;
	}
}
