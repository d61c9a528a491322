/*
 * Walks and edits a PDF page tree whose intermediate nodes are dictionaries with Kids and whose
 * leaves are pages. Each PageTree instance is one intermediate node with MediaBox, CropBox, Rotate
 * and Resources taken from its parent when missing, built while visitPages descends. The static
 * helpers find a page by zero-based index by summing subtree Count values, and insert or remove
 * pages while adjusting Count along the path. Each recursive walk records its current ancestors in
 * an IdentityHashMap and throws PDFException if a node reappears below itself.
 */
package com.solvalio.android.pdfViewer.content;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.render.XRefTable;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PdfValues;

import java.util.IdentityHashMap;

public class PageTree {
	private PdfDictionary pageDict;
	private PageResources resources;
	private RectF mediaBox;
	private RectF cropBox;
	private int rotation;

	/**
	 * The parent must already be built, since missing boxes and rotation are copied from it; at
	 * the root they stay as read from dict.
	 */
	protected PageTree(PdfDictionary dict, PageTree parent, PdfDictionary pageDict) throws PDFException {
		this.pageDict = pageDict;
		PageResources parentRes = parent != null ? parent.getResources() : null;
		resources = new PageResources(parentRes, (PdfDictionary)dict.getResolved("Resources"));

		mediaBox = PdfValues.toRectF((PdfArray)dict.getResolved("MediaBox"));
		if (mediaBox == null && parent != null) {
			mediaBox = parent.getMediaBox();
		}

		cropBox = PdfValues.toRectF((PdfArray)dict.getResolved("CropBox"));
		if (cropBox == null && parent != null) {
			cropBox = parent.getCropBox();
		}

		rotation = GeometryUtils.toInt(dict.getResolved("Rotate"));
		// Rotate is checked separately because the toInt result alone does not distinguish an
		// absent entry from an explicit value.
		if (dict.getResolved("Rotate") == null && parent != null) {
			rotation = parent.getRotation();
		}
	}

	/**
	 * Returns the index the next page would get: starting at 0 on a tree of 5 pages returns 5.
	 * Pages are visited depth-first in Kids order.
	 */
	public static int visitPages(PdfDictionary dict, PageTree parent, int pageIndex, PageVisitor visitor) throws PDFException {
		return visitPages(dict, parent, pageIndex, visitor, new IdentityHashMap());
	}

	private static int visitPages(PdfDictionary dict, PageTree parent, int pageIndex, PageVisitor visitor, IdentityHashMap path) throws PDFException {
		if (dict == null) {
			throw new PDFException("Missing Pages entry in file catalog.");
		}
		enterNode(dict, path);

		PageTree curTree = new PageTree(dict, parent, visitor.getPageDict());
			PdfArray kids = (PdfArray)dict.getResolved("Kids");
			for (int i = 0; i < kids.size(); i++) {
				PdfDictionary kid = (PdfDictionary)kids.resolveElement(i);
				// getNodeType returns one of two string literals, which are interned, so ==
				// matches them here.
				if (getNodeType(kid) == "Pages") {
					// The returned index carries on across subtrees, so numbering stays
					// continuous.
					pageIndex = visitPages(kid, curTree, pageIndex, visitor, path);
				} else {
					visitor.visitPage(curTree, kid, pageIndex++);
				}
			}
		// Removing the node on the way out lets the same subtree appear under two different
		// ancestors; only a node inside its own ancestor path is rejected.
		path.remove(dict);
		return pageIndex;
	}

	private static void enterNode(PdfDictionary dict, IdentityHashMap path) throws PDFException {
		if (path.put(dict, Boolean.TRUE) != null) {
			throw new PDFException("Invalid page tree: node is its own ancestor.");
		}
	}

	/**
	 * Appends to this node's Kids and raises only this node's Count; ancestors are left unchanged.
	 */
	public static PdfReference insertPage(XRefTable xRefTable, PdfDictionary dict, PdfDictionary newPage, int rot) throws PDFException {
		PdfArray kids = (PdfArray) dict.getResolved("Kids");
		if (kids == null) {
			kids = new PdfArray();
			dict.put("Kids", kids);
		}
		PdfReference ref = kids.addReference(newPage);
		newPage.putRef("Parent", dict);
		updateRotate(dict, newPage, rot);
		int newCount = GeometryUtils.toInt(dict.getResolved("Count")) + 1;
		dict.put("Count", new PdfInteger2(newCount));
		return ref;
	}

	public static PdfReference insertPageAt(XRefTable xRefTable, PdfDictionary dict, PdfDictionary newPage, int pageIndex, int rot) throws PDFException {
		return insertPageAt(xRefTable, dict, newPage, pageIndex, rot, new IdentityHashMap());
	}

	private static PdfReference insertPageAt(XRefTable xRefTable, PdfDictionary dict, PdfDictionary newPage, int pageIndex, int rot, IdentityHashMap path) throws PDFException {
		enterNode(dict, path);

		int count = GeometryUtils.toInt(dict.getResolved("Count"));
		// An index at or past this node's Count appends the page at the end of its own Kids.
		if (pageIndex >= count) {
			PdfReference ref = ((PdfArray)dict.getResolved("Kids")).addReference(newPage);
			newPage.putRef("Parent", dict);
			count = count+1;
			dict.put("Count", new PdfInteger2(count));
			updateRotate(dict, newPage, rot);
			return ref;
		}
		PdfArray kids = (PdfArray) dict.getResolved("Kids");
		int curPos = 0;
		for (int k = 0; k < kids.size(); k++) {
			PdfDictionary kid = (PdfDictionary) kids.resolveElement(k);
			if (getNodeType(kid) == "Pages") {
				int kidCount = GeometryUtils.toInt(kid.getResolved("Count"));
				// Uses >= so an index equal to the pages before it plus the subtree's count goes
				// to the end of that subtree: kids [Pages with 3, Page] and index 3 descend with
				// index 3, which the child then appends.
				if (kidCount + curPos >= pageIndex) {
					PdfReference ref = insertPageAt(xRefTable, kid, newPage, pageIndex - curPos, rot, path);
					// Each node on the way back up raises its Count by one, matching the single
					// page added below.
					count = count+1;
					dict.put("Count", new PdfInteger2(count));
					return ref;
				} else {
					curPos += kidCount;
				}
			} else {
				if (curPos == pageIndex) {
					// The new page is placed before the leaf that currently holds this index.
					PdfReference ref = kids.insertReference(newPage, k);
					newPage.putRef("Parent", dict);
					updateRotate(dict, newPage, rot);
					count = count+1;
					dict.put("Count", new PdfInteger2(count));
					return ref;
				} else {
					curPos++;
				}
			}
		}
		// Reached when Count is larger than the number of pages actually found in Kids.
		return insertPage(xRefTable, dict, newPage, rot);
	}

	public static String getNodeType(PdfDictionary dict) throws PDFException {
		PdfObject kids = dict.getResolved("Kids");

		if (kids != null) {
			return "Pages";
		} else {
			return "Page";
		}
	}

	public static void removePage(PdfDictionary dict, int index) throws PDFException {
		removePage(dict, index, new IdentityHashMap());
	}

	/**
	 * Count is decremented on every node from the leaf's parent back to the root; an index that is
	 * not found changes nothing.
	 */
	private static void removePage(PdfDictionary dict, int index, IdentityHashMap path) throws PDFException {
		enterNode(dict, path);
		PdfArray kids = (PdfArray) dict.getResolved("Kids");
		int curPos = 0;
		for (int k = 0; k < kids.size(); k++) {
			PdfDictionary kid = (PdfDictionary) kids.resolveElement(k);
			if (getNodeType(kid) == "Pages") {
				int kidCount = GeometryUtils.toInt(kid.getResolved("Count"));
				// Uses > because the target must be an existing page: kids [Pages with 2, Page,
				// Page] and index 2 skip the subtree, then remove the first leaf at curPos 2.
				if (kidCount + curPos > index) {
					removePage(kid, index - curPos, path);
					int newCount = GeometryUtils.toInt(dict.getResolved("Count")) - 1;
					dict.put("Count", new PdfInteger2(newCount));
					return;
				} else {
					curPos += kidCount;
				}
			} else {
				if (curPos == index) {
					kids.removeElement(k);
					int newCount = GeometryUtils.toInt(dict.getResolved("Count")) - 1;
					dict.put("Count", new PdfInteger2(newCount));
					return;
				} else {
					curPos++;
				}
			}
		}
	}

	/**
	 * Finds the Rotate the new page would inherit by following Parent links from dict, stopping at
	 * the first Rotate, at the root, or at a node seen before. Rotate is written on the page only
	 * when rot differs: inherited 90 with rot 90 adds nothing, while rot 0 writes Rotate 0.
	 */
	private static void updateRotate(PdfDictionary dict, PdfDictionary newPage, int rot) throws PDFException {
		PdfObject rotObj = dict.getResolved("Rotate");
		IdentityHashMap seen = new IdentityHashMap();
		PdfDictionary node = dict;
		while (rotObj == null && node != null && seen.put(node, Boolean.TRUE) == null) {
			node = (PdfDictionary) node.getResolved("Parent");
			if (node != null) {
				rotObj = node.getResolved("Rotate");
			}
		}
		int oldRot = GeometryUtils.toInt(rotObj);
		if (rot != oldRot) {
			newPage.put("Rotate", new PdfInteger2(rot));
		}
	}

	/**
	 * Works like visitPages but passes only leaf dictionaries, without building PageTree nodes or
	 * counting indexes.
	 */
	public static void forEachLeaf(PdfDictionary dict, LeafVisitor visitor) throws PDFException {
		forEachLeaf(dict, visitor, new IdentityHashMap());
	}

	private static void forEachLeaf(PdfDictionary dict, LeafVisitor visitor, IdentityHashMap path) throws PDFException {
		if (dict == null) {
			throw new PDFException("Missing Pages entry in file catalog.");
		}
		enterNode(dict, path);
		PdfArray kids = (PdfArray)dict.getResolved("Kids");
		for (int i = 0; i < kids.size(); i++) {
			PdfDictionary kid = (PdfDictionary)kids.resolveElement(i);
			if (getNodeType(kid) == "Pages") {
				forEachLeaf(kid, visitor, path);
			} else {
				visitor.visitLeaf(kid);
			}
		}
		path.remove(dict);
	}

	/**
	 * Return the page entry with the given index.
	 * @param dict dictionary that is of intermediate i.e. contains the Kids entry (as opposed to a page dictionary).
	 * @param index of page
	 * @return the page entry, or a null object if the index is not found
	 * @throws PDFException
	 */
	public static PdfObject getPage(PdfDictionary dict, int index) throws PDFException {
		PageLocation loc = findPageNode(dict, index);
		if (loc != null) {
			// Uses getElement rather than resolveElement, so the entry is returned as stored in
			// Kids.
			return loc.kids.getElement(loc.index);
		} else {
			return new PdfNull();
		}
	}

	/**
	 * Find the Kids array and position holding the page with the given index.
	 * @param dict dictionary that is of intermediate i.e. contains the Kids entry (as opposed to a page dictionary).
	 * @return the location, or null if the index is not found
	 * @throws PDFException
	 */
	private static PageLocation findPageNode(PdfDictionary dict, int pageIndex) throws PDFException {
		return findPageNode(dict, pageIndex, new IdentityHashMap());
	}

	private static PageLocation findPageNode(PdfDictionary dict, int pageIndex, IdentityHashMap path) throws PDFException {
		enterNode(dict, path);
		PdfArray kids = (PdfArray)dict.getResolved("Kids");
		int curPos = 0;
		for (int k = 0; k < kids.size(); k++) {
			PdfDictionary kid = (PdfDictionary)kids.resolveElement(k);
			if (getNodeType(kid) == "Pages") {
				int kidCount = GeometryUtils.toInt(kid.getResolved("Count"));
				// Example with kids [Page, Pages with 4] and index 3: the leaf raises curPos to 1,
				// then 4 + 1 > 3, so the search continues in the subtree with index 2.
				if (kidCount + curPos > pageIndex) {
					return findPageNode(kid, pageIndex - curPos, path);
				} else {
					curPos += kidCount;
				}
			} else {
				if (curPos == pageIndex) {
					return new PageLocation(dict, kids, k);
				} else {
					curPos++;
				}
			}
		}
		// Returned when the index is past every page reachable from here; getPage turns this into
		// PdfNull.
		return null;
	}

	public PdfDictionary getPageDict() {
		return pageDict;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setCropBox(RectF crop) {
		cropBox = crop;
	}

	public void setResources(PageResources pr) {
		resources = pr;
	}

	public RectF getCropBox() {
		return cropBox;
	}

	public void setMediaBox(RectF mb) {
		mediaBox = mb;
	}

	public int getRotation() {
		return rotation;
	}

	public RectF getMediaBox() {
		return mediaBox;
	}

	public PageResources getResources() {
		return resources;
	}

	/**
	 * visitPage is called once per leaf with its zero-based index and the PageTree node that holds
	 * it.
	 */
	public static interface PageVisitor {
		public PdfDictionary getPageDict();
		public void visitPage(PageTree node, PdfDictionary dict, int pageIndex) throws PDFException;
	}

	public static interface LeafVisitor {
		public void visitLeaf(PdfDictionary dict) throws PDFException;
	}

	private static class PageLocation {
		public PdfDictionary node;
		public PdfArray kids;
		public int index;

		public PageLocation(PdfDictionary node, PdfArray kids, int index) {
			this.node = node;
			this.kids = kids;
			this.index = index;
		}
	}
}
