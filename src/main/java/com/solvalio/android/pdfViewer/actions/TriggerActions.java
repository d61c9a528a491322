/*
 * Maps each /AA trigger key to the list of actions it runs; put fills the map, and each named
 * getter is get with one key constant.
 */
package com.solvalio.android.pdfViewer.actions;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The additional actions (/AA) of an annotation or a form field: the actions of each trigger,
 * keyed by the trigger's /AA key.
 */
public class TriggerActions {
	/**
	 * The keys are the /AA entry names and are matched exactly, so "Fo" (focus) and "F" (format)
	 * are different triggers.
	 */
	public static final String MOUSE_ENTERED = "E";
	public static final String MOUSE_EXITED = "X";
	public static final String MOUSE_DOWN = "D";
	public static final String MOUSE_UP = "U";
	public static final String FOCUS = "Fo";
	public static final String BLUR = "Bl";
	public static final String KEYSTROKE = "K";
	public static final String FORMAT = "F";
	public static final String VALIDATE = "V";
	public static final String CALCULATE = "C";

	/**
	 * Putting a second list under the same trigger replaces the first; a trigger with no entry
	 * gives null from get.
	 */
	private final Map<String, Vector> actions = new HashMap<String, Vector>();

	public void put(String trigger, Vector list) {
		actions.put(trigger, list);
	}

	public Vector get(String trigger) {
		return actions.get(trigger);
	}

	public Vector getMouseEnteredActions() {
		return get(MOUSE_ENTERED);
	}

	public Vector getMouseExitedActions() {
		return get(MOUSE_EXITED);
	}

	public Vector getMouseDownActions() {
		return get(MOUSE_DOWN);
	}

	public Vector getMouseUpActions() {
		return get(MOUSE_UP);
	}

	public Vector getFocusActions() {
		return get(FOCUS);
	}

	public Vector getBlurActions() {
		return get(BLUR);
	}

	public Vector getKeystrokeActions() {
		return get(KEYSTROKE);
	}

	public Vector getFormatActions() {
		return get(FORMAT);
	}

	public Vector getValidateActions() {
		return get(VALIDATE);
	}

	public Vector getCalculateActions() {
		return get(CALCULATE);
	}
}
