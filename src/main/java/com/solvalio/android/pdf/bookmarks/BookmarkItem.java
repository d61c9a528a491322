package com.solvalio.android.pdf.bookmarks;

import android.graphics.Color;

import com.solvalio.android.pdf.Bookmark;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.content.PageBounds;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.logging.ErrorLogger;

import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

public class BookmarkItem implements Bookmark {
	private static final String PREV = "Prev";
	private static final String NEXT = "Next";
	private static final String FIRST = "First";
	private static final String COUNT = "Count";
	private static final String LAST = "Last";
	private static final String TITLE = "Title";
	private static final String PARENT = "Parent";

	private PdfDictionary dict;
	private String title;
	private Vector<Bookmark> children;
	private Vector<Action> actions;
	private boolean open = true;

	private int textColor;
	private int textStyle;

	// references to our structure ***
	private Bookmark parent;

	// private for dict for building new items
	private BookmarkItem(Bookmark parent) {
		this.parent = parent; // this is a BookmarkItem
		actions = new Vector<Action>();
		children = new Vector<Bookmark>();
	}

	// dictLink: if true, then maintain a link between item and underlying
	// structure
	// if false, then make a copy of the data
	public BookmarkItem(BookmarkItem parent, PdfDictionary dict,
			PdfDictionary catalog, PDFDocument document, Destinations destinations,
			LayerManager layerManager, boolean dictLink) throws PDFException {
		this(parent, dict, catalog, document, destinations, layerManager,
				dictLink, Collections
						.newSetFromMap(new IdentityHashMap<PdfDictionary, Boolean>()));
	}

	// visited: outline dictionaries already read, so that each one is read once
	private BookmarkItem(BookmarkItem parent, PdfDictionary dict,
			PdfDictionary catalog, PDFDocument document, Destinations destinations,
			LayerManager layerManager, boolean dictLink,
			Set<PdfDictionary> visited) throws PDFException {
		this(parent); // do this to set up our parent(s)
		visited.add(dict);

		if (dictLink) {
			this.dict = dict;

			this.catalog = catalog;
			this.document = document;
		}

		if (dict.getResolved(TITLE) != null)
			title = dict.getResolved(TITLE).getText();

		int count = GeometryUtils.toInt(dict.getResolved(COUNT));
		if (count < 0) {
			open = false;
		} else {
			open = true;
		}

		readAction(dict, destinations, layerManager);

		children = new Vector<Bookmark>();
		PdfObject cur = dict.getResolved(FIRST);
		while (cur != null && cur instanceof PdfDictionary) {
			PdfDictionary curDict = (PdfDictionary) cur;
			if (visited.contains(curDict)) {
				break;
			}
			BookmarkItem child = new BookmarkItem(this, curDict, catalog,
					document, destinations, layerManager, dictLink, visited);
			children.add(child);

			if (cur == dict.getResolved(LAST)) {
				break;
			} else {
				cur = curDict.getResolved(NEXT);
				if (cur instanceof PdfNull)
					cur = null;
			}
		}

		// Get the Color
		PdfObject cObj = dict.getResolved("C"); //$NON-NLS-1$
		if (cObj != null && cObj instanceof PdfArray) {
			PdfArray cAr = ((PdfArray) cObj);

			textColor = Color.rgb((int) (GeometryUtils.toFloat(cAr
					.resolveElement(0)) * 255), (int) (GeometryUtils.toFloat(cAr
					.resolveElement(1)) * 255), (int) (GeometryUtils.toFloat(cAr
					.resolveElement(2)) * 255) );
		}

		// Get the text style
		PdfObject fObj = dict.getResolved("F"); //$NON-NLS-1$
		if (fObj != null && fObj instanceof PdfInteger2) {
			textStyle = ((PdfInteger2) fObj).getValue();
		}
	}

	/**
	 * Fill in up an action
	 * 
	 * @param dict
	 * @param destinations
	 * @throws PDFException
	 */
	private void readAction(PdfDictionary dict, Destinations destinations,
			LayerManager layers) throws PDFException {
		Vector<Action> acts = null;

		// First try Action Key
		PdfDictionary action = (PdfDictionary) dict.getResolvedExact("A");

		// Next try Dest Key
		PdfObject dest = dict.getResolvedExact("Dest");

		if (action != null) {
			acts = new Vector<Action>();
			ActionUtil.buildActionChain(action, acts, destinations, layers);

			for (int i = 0; i < acts.size(); i++) {
				Action curAct = acts.get(i);
				actions.add(curAct);
			}
		} else if (dest != null) {
			PageBounds dest2 = destinations.resolveDest(dest);
			if (dest2 != null) {
				GotoPageAction gpa = new GotoPageAction(dest2.getPage());
				ActionUtil.applyDestination(gpa, dest2);

				actions.add(gpa);
			}
		}
	}

	/****************************************************************
	 * Methods for handling Bookmark data structure We must make sure that the
	 * data structures for our tree are consistent with our linked list of dict.
	 * Note that the Bookmark structured data may make calls for which the
	 * dictionary requires values that are not available. Thus we need to keep
	 * the distinction between these.
	 */
	private void linkChild(BookmarkItem child) throws PDFException {
		linkChildAt(child, getChildCount());
	}

	private void linkChildAt(BookmarkItem child, int i) throws PDFException {
		child.catalog = this.catalog;
		child.document = document;
		int childCount = getChildCount();

		if (i > 0) {
			// link with previous
			BookmarkItem prev = (BookmarkItem) childAt(i - 1);
			prev.dict.putRef(NEXT, child.dict);
			child.dict.putRef(PREV, prev.dict);
		} else {
			// set to first
			dict.putRef(FIRST, child.dict);
			child.dict.removeKey(PREV);
		}

		if (i < childCount) {
			// link with next
			BookmarkItem next = (BookmarkItem) childAt(i);
			next.dict.putRef(PREV, child.dict);
			child.dict.putRef(NEXT, next.dict);
		} else {
			// set to last
			dict.putRef(LAST, child.dict);
			child.dict.removeKey(NEXT);
		}

		// Parent
		child.dict.putRef(PARENT, dict);
	}

	private int visibleCount() {
		if (children != null) {
			int count = 0;
			for (int i = 0; i < children.size(); i++) {
				count++; // yes, the child
				BookmarkItem child = (BookmarkItem) children.get(i);
				if (child.isOpen())
					count += child.visibleCount();
			}
			return count;
		} else
			return 0;
	}

	private void updateCount() {
		if (dict == null)
			return;

		int count = visibleCount();
		if (!open) {
			count = -count; // a closed item stores a negative count
		}

		if (count == 0) {
			dict.removeKey(COUNT);
		} else {
			dict.put(COUNT, new PdfInteger2(count));
		}

		if (parent instanceof BookmarkItem)
			((BookmarkItem) parent).updateCount();
	}

	private void unlinkChild(BookmarkItem child) throws PDFException {
		int count = getChildCount();
		int i = indexOfChild(child);

		if (i == 0) {
			if (count > 1) {
				BookmarkItem next = (BookmarkItem) childAt(1);

				dict.putRef(FIRST, next.dict);
				next.dict.removeKey(PREV);
			} else {
				// else no child needs removing
				dict.removeKey(FIRST);
				dict.removeKey(LAST);
			}
		} else if (i == count - 1) {
			if (count > 1) {
				BookmarkItem prev = (BookmarkItem) childAt(i - 1);

				dict.putRef(LAST, prev.dict);
				prev.dict.removeKey(NEXT);
			}
		} else {
			// remove from middle
			BookmarkItem prev = (BookmarkItem) childAt(i - 1);
			BookmarkItem next = (BookmarkItem) childAt(i + 1);
			prev.dict.putRef(NEXT, next.dict);
			next.dict.putRef(PREV, prev.dict);
		}
	}

	private PdfDictionary catalog; // the document catalog, which holds the root of the pages' tree
									// (ONLY for linked!)
	private PDFDocument document; // ONLY for linked

	/****************************************************************
	 * Methods to implement Bookmark interface
	 */

	@Override
	public void addAction(Action action) throws PDFException {
		actions.add(action);

		if (dict != null) {
			// only visual item can do this
			PdfDictionary adict = ActionUtil.toActionDict(action,
					(PdfDictionary) catalog.getResolved("Pages"));
			PdfDictionary pAt;
			String key;
			PdfObject aObj = dict.getResolvedExact("A");
			if (aObj == null) { // first action
				pAt = dict;
				key = "A";
			} else {
				// expect aObj to be an action dict
				pAt = (PdfDictionary) aObj;
				aObj = pAt.getResolved(NEXT);
				while (aObj != null) {
					pAt = (PdfDictionary) aObj;
					aObj = pAt.getResolved(NEXT);
				}
				key = NEXT;
			}
			pAt.putRef(key, adict);
		}
	}

	@Override
	public Bookmark addChildBookmark(String title) throws PDFException {
		BookmarkItem child = new BookmarkItem(this);

		if (dict != null) {
			child.dict = new PdfDictionary();
		}
		child.setTitle(title);

		appendChild(child);
		return child;
	}

	public Bookmark parentItem() {
		return parent;
	}

	public void removeChildAt(int index) {
		removeChild(childAt(index));
	}

	/**
	 * Remove child bookmark.
	 * 
	 * @param child
	 */
	public void removeChild(Bookmark child) {
		try {
			if (dict != null) {
				unlinkChild((BookmarkItem) child);
			}

			if (children != null)
				if (children.contains(child)) {
					children.remove(child);
				}

			updateCount();
		} catch (PDFException e) {
			ErrorLogger.handle(e);
		}
	}

	/**
	 * Rename child bookmark.
	 * 
	 * @param renamedBookmark
	 * @param newName
	 */
	public void renameChild(Bookmark renamedBookmark, String newName) {
		if (children != null) {
			if (children.contains(renamedBookmark)) {
				if (renamedBookmark instanceof Bookmark) {
					renamedBookmark.setTitle(newName);
				}
			}
		}
	}

	// clearReferences: remove references to named dest dictionary
	// or pages before we write
	//
	public void clearReferences(PdfDictionary ref, PDFPage page)
			throws PDFException {
		if (dict == null)
			return;

		PdfObject dest = dict.getResolvedExact("Dest");
		if (dest != null) { // check against dest and remove
			if (dest instanceof PdfArray) {
				if (((PdfArray) dest).resolveElement(0) == ref)
					dict.removeKey("Dest");
			}
		} else {
			PdfDictionary action = (PdfDictionary) dict.getResolvedExact("A"); //$NON-NLS-1$

			if (action != null) {
				ActionUtil.updateNext(dict, "A", action, ref); //$NON-NLS-1$
			}
		}

		for (int i = 0; i < actions.size(); i++) {
			Action act = actions.get(i);
			if (act instanceof GotoPageAction) {
				if (((GotoPageAction) act).getPage() == page) {
					actions.remove(i);
					i--;
				}
			}
		}

		for (int i = 0; i < children.size(); i++) {
			BookmarkItem child = (BookmarkItem) children.get(i);
			child.clearReferences(ref, page);
		}
	}

	public void setParent(BookmarkItem parent) {
		if (parent instanceof BookmarkItem) {
			this.parent = parent;
		}
	}

	public void insertChild(BookmarkItem child, int i) {
		if (child instanceof BookmarkItem) {
			try {
				if (dict != null) {
					linkChildAt(child, i);
				}

				if (children == null) {
					children = new Vector<Bookmark>();
				}

				children.insertElementAt(child, i);
				child.setParent(this);

				updateCount();
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copy children from other bookmark.
	 * 
	 * @param other
	 */
	public void adoptChildren(PDFDocument pdfDocument, BookmarkItem other,
			Hashtable deletedObjects, Destinations destinations,
			LayerManager layerManager) throws PDFException {

		for (int i = 0; i < other.getChildCount(); i++) {
			BookmarkItem otherChild = (BookmarkItem) other.childAt(i);

			// make one less reference (one back to our Other)
			PdfDictionary ref = otherChild.dict;
			PdfDictionary dict = (PdfDictionary) ref.shallowCopy();
			dict.removeKey(PARENT);

			// get resolved versions of Pdf items
			dict.resolveInPlace(deletedObjects);

			BookmarkItem child = new BookmarkItem(this, dict, this.catalog,
					pdfDocument, destinations, layerManager, true);
			appendChild(child);
		}
	}

	/**
	 * Sets the title for this Bookmark.
	 */
	public void setTitle(Object o) {
		if (o != null) {
			setTitle(o.toString());
		}
	}

	/**
	 * Sets the actions for thie Bookmark.
	 */
	public void setActions(Vector acttions) throws PDFException {
		actions = new Vector<Action>();

		if (dict != null) {
			// get rid of old action structure
			dict.removeKey("A");
		}

		if (acttions != null) {
			// set new action structure
			for (int i = 0; i < acttions.size(); i++) {
				// for each action ...
				Action ac = (Action) acttions.get(i);
				addAction(ac);
			}
		}
	}

	public int indexOfChild(Bookmark child) {
		if (children == null) {
			return -1; // no children!
		}

		return children.indexOf(child);
	}

	public Bookmark childAt(int i) {
		if (children == null) {
			return null; // no children!
		}

		return children.get(i);
	}

	public void removeFromParent() {
		((BookmarkItem) parentItem()).removeChild(this);
	}

	public void appendChild(BookmarkItem child) throws PDFException {
		if (children == null) {
			children = new Vector<Bookmark>();
		}

		if (dict != null) {
			linkChild(child);
		}

		children.add(child);
		child.setParent(this);

		updateCount();
	}

	/***************************************************************
	 * Methods to implement Bookmark interface
	 */
	@Override
	public Vector<Action> getActions() {
		return actions;
	}

	@Override
	public int getBookmarkIndex(Bookmark child) {
		if (child instanceof BookmarkItem) {
			return indexOfChild(child);
		}

		return -1; // not a child!
	}

	@Override
	public Bookmark getChildBookmarkAt(int index) {
		return childAt(index);
	}

	@Override
	public int getChildCount() {
		if (children == null) {
			return 0;
		}

		return children.size();
	}

	@Override
	public Vector<Bookmark> getChildren() {
		return children;
	}

	@Override
	public Bookmark getParentBookmark() {
		return parentItem();
	}

	@Override
	public int getTextColor() {
		return textColor;
	}

	@Override
	public int getTextStyle() {
		return textStyle;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Bookmark insertChildBookmark(String title, int index)
			throws PDFException {
		BookmarkItem child = new BookmarkItem(this);
		if (dict != null) {
			child.dict = new PdfDictionary();
		}
		child.setTitle(title);

		insertChild(child, index);
		return child;
	}

	@Override
	public boolean isLeaf() {
		return children == null || children.size() == 0;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	/**
	 * Remove child-bm.
	 * 
	 * @param index
	 */
	@Override
	public void removeChildBookmark(int index) throws PDFException {
		removeChildAt(index);
	}

	@Override
	public void setOpen(boolean open) {
		this.open = open;
		updateCount();
	}

	@Override
	public void setTextColor(int color) {
		textColor = color;
		if (dict != null) {
			PdfArray cAr = new PdfArray();
			cAr.addElement(new PDFNumber(Color.red(color) / 255.0));
			cAr.addElement(new PDFNumber(Color.green(color) / 255.0));
			cAr.addElement(new PDFNumber(Color.blue(color) / 255.0));
			dict.put("C", cAr); //$NON-NLS-1$
		}
	}

	@Override
	public void setTextStyle(int style) {
		textStyle = style;
		if (dict != null) {
			dict.put("F", new PdfInteger2(style)); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the title for this Bookmark.
	 */
	@Override
	public void setTitle(String title) {
		this.title = title;
		if (dict != null) {
			dict.put(TITLE, new PdfString(title));
		}
	}

	/**
	 * Return String version for display.
	 */
	@Override
	public String toString() {
		return title;
	}
}
