/*
 * Defines one node of a tree: a parent link, children reached by index, and display state for each
 * node (open flag, text colour, style). Each child-editing method and addAction declares
 * PDFException, so callers must handle failed edits.
 */
package com.solvalio.android.pdf;

import com.solvalio.android.pdfViewer.actions.Action;

import java.util.Vector;

/** An entry of a document's outline (its bookmarks): a title, actions, and child entries. */
public interface Bookmark {
	String getTitle();

	void setTitle(String title);

	Vector<Action> getActions();

	void addAction(Action action) throws PDFException;

	Vector<Bookmark> getChildren();

	int getChildCount();

	Bookmark getChildBookmarkAt(int index);

	int getBookmarkIndex(Bookmark child);

	Bookmark getParentBookmark();

	boolean isLeaf();

	Bookmark addChildBookmark(String title) throws PDFException;

	Bookmark insertChildBookmark(String title, int index) throws PDFException;

	/**
	 * Children are removed by index, not by reference; getBookmarkIndex takes a child and returns
	 * an int for that use.
	 */
	void removeChildBookmark(int index) throws PDFException;

	boolean isOpen();

	void setOpen(boolean open);

	int getTextColor();

	void setTextColor(int color);

	/** Flags: 1 italic, 2 bold. */
	int getTextStyle();

	void setTextStyle(int style);
}
