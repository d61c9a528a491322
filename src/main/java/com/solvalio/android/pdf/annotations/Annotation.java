/*
 * Declares what every page annotation offers: geometry, identity and author fields, colour, alpha
 * and border, a boolean getter and setter for each flag, an optional layer, actions and triggers,
 * and drawing. Callers read and write this state through getters and setters, then draw through
 * paint or print onto an Android Canvas.
 */
package com.solvalio.android.pdf.annotations;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.TriggerActions;

import java.util.Date;
import java.util.List;

/**
 * An annotation of a page (PDF 1.7, 12.5): its rectangle (page space, y down), look, flags,
 * author data and actions. Implemented by markup.ActionAnnotation and its subclasses.
 */
public interface Annotation {
	String getSubtype();

	void setSubtype(String subtype);

	PDFPage getPage();

	RectF getRectangle();

	void setRectangle(RectF rect);

	void shiftRectangle(float dx, float dy);

	String getContents();

	String getName();

	void setName(String name);

	String getCreator();

	void setCreator(String creator);

	Date getCreationDate();

	void setCreationDate(Date date);

	int getColor();

	void setColor(int color);

	int getAlpha();

	void setAlpha(int alpha);

	char getBorderStyle();

	void setBorderStyle(char style);

	float getBorderWidth();

	void setBorderWidth(float width);

	/**
	 * getFlags and setFlags carry the flags as one int, beside the boolean pairs below, which each
	 * name a single flag.
	 */
	int getFlags();

	void setFlags(int flags);

	boolean isHidden();

	void setHidden(boolean hidden);

	boolean isInvisible();

	void setInvisible(boolean invisible);

	boolean isLocked();

	void setLocked(boolean locked);

	boolean isNoRotate();

	void setNoRotate(boolean noRotate);

	boolean isNoView();

	void setNoView(boolean noView);

	boolean isNoZoom();

	void setNoZoom(boolean noZoom);

	boolean isPrintable();

	void setPrintable(boolean printable);

	boolean isReadOnly();

	void setReadOnly(boolean readOnly);

	void setLayer(Layer layer);

	/**
	 * Both action methods take a PDFPage parameter and declare PDFException, so a caller needs the
	 * page at hand and must handle failure.
	 */
	List<Action> getActions(PDFPage page) throws PDFException;

	void setActions(List<Action> actions, PDFPage page) throws PDFException;

	TriggerActions getTriggerActions();

	void setTriggerActions(TriggerActions actions);

	Picture getDrawingPicture();

	/** Draws the annotation on a canvas in its own rectangle's space, unless it is hidden. */
	void paint(Canvas c, boolean printMode);

	/**
	 * print takes only a canvas, while paint also takes a printMode switch.
	 */
	void print(Canvas c);
}
