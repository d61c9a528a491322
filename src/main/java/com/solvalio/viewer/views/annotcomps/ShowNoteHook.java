package com.solvalio.viewer.views.annotcomps;

/**
 * Lets a host show a note's text itself (where and how big it likes) instead of the viewer's
 * dialog.
 */
public interface ShowNoteHook {
	/** Shows the text of the component's note; false leaves it to the viewer. */
	boolean showNote(AnnotComponent component, String text);
}
