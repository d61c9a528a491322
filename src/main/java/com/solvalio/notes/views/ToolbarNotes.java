/*
 * Extends the viewer's toolbar with nineteen image buttons, each made once in the constructor by
 * addButton from a key such as "newdoc" or "freehighlight" and held in a private final field. The
 * getters hand out those same buttons, so code outside the class reaches each button only through
 * them.
 */
package com.solvalio.notes.views;

import android.content.Context;
import android.widget.ImageButton;

import com.solvalio.viewer.Location;
import com.solvalio.viewer.views.Toolbar;

/**
 * The annotating viewer's toolbar: the viewer's buttons, then new document and save, then one
 * button a drawing tool.
 */
public class ToolbarNotes extends Toolbar {
	/**
	 * These are final, so the constructor has to assign every one of them, and each is set exactly
	 * once.
	 */
	private final ImageButton ibNewDoc, ibSave, ibSquare, ibCircle, ibLine, ibArrow, ibPolygon, ibPolyline, ibInk, ibNote, ibFreetext, ibCallout,
			ibTypewriter, ibFreeHighlight, ibHighlight, ibUnderline, ibStrikethrough, ibSignature, ibStamp;

	public ToolbarNotes(Context context, Location location) {
		super(context, location);
		ibNewDoc = addButton("newdoc");
		ibSave = addButton("save");
		ibNote = addButton("note");
		ibFreetext = addButton("freetext");
		ibTypewriter = addButton("typewriter");
		ibCallout = addButton("callout");
		ibLine = addButton("line");
		ibArrow = addButton("arrow");
		ibSquare = addButton("square");
		ibCircle = addButton("circle");
		ibPolygon = addButton("polygon");
		ibPolyline = addButton("polyline");
		ibInk = addButton("ink");
		ibFreeHighlight = addButton("freehighlight");
		ibHighlight = addButton("highlight");
		ibUnderline = addButton("underline");
		ibStrikethrough = addButton("strikethrough");
		ibStamp = addButton("stamp");
		ibSignature = addButton("signature");
	}

	public ImageButton getIbNewDoc() {
		return ibNewDoc;
	}

	public ImageButton getIbSave() {
		return ibSave;
	}

	/**
	 * Getters for drawing tools carry "Tool" in their names, while those for new document and save
	 * do not. Each returns the field its name points to; e.g. getIbToolFreeHighlight gives the
	 * button made from "freehighlight".
	 */
	public ImageButton getIbToolSquare() {
		return ibSquare;
	}

	public ImageButton getIbToolCircle() {
		return ibCircle;
	}

	public ImageButton getIbToolLine() {
		return ibLine;
	}

	public ImageButton getIbToolArrow() {
		return ibArrow;
	}

	public ImageButton getIbToolPolygon() {
		return ibPolygon;
	}

	public ImageButton getIbToolPolyline() {
		return ibPolyline;
	}

	public ImageButton getIbToolInk() {
		return ibInk;
	}

	public ImageButton getIbToolNote() {
		return ibNote;
	}

	public ImageButton getIbToolFreetext() {
		return ibFreetext;
	}

	public ImageButton getIbToolCallout() {
		return ibCallout;
	}

	public ImageButton getIbToolTypewriter() {
		return ibTypewriter;
	}

	public ImageButton getIbToolFreeHighlight() {
		return ibFreeHighlight;
	}

	public ImageButton getIbToolHighlight() {
		return ibHighlight;
	}

	public ImageButton getIbToolUnderline() {
		return ibUnderline;
	}

	public ImageButton getIbToolStrikethrough() {
		return ibStrikethrough;
	}

	/**
	 * Stamp and signature are created last, stamp before signature, although their getters come in
	 * the other order.
	 */
	public ImageButton getIbToolSignature() {
		return ibSignature;
	}

	public ImageButton getIbToolStamp() {
		return ibStamp;
	}
}
