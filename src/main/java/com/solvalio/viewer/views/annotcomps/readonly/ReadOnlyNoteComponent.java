/*
 * A double tap shows the note's text, using an empty string when the note has none. The host's
 * ShowNoteHook on the controller is asked first, and the viewer's alert, titled with the note's
 * creator, appears only when there is no hook or the hook returns false.
 */
package com.solvalio.viewer.views.annotcomps.readonly;

import android.app.AlertDialog;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.ShowNoteHook;

/** A note in the viewer (notes not enabled): a double tap shows its text, which cannot be changed. */
public class ReadOnlyNoteComponent extends AnnotComponent {
	public ReadOnlyNoteComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void doubleTap(MotionEvent e) {
		String text = annot.getContents() != null ? annot.getContents() : "";
		ShowNoteHook hook = getController().getShowNoteHook();
		if (hook != null && hook.showNote(this, text))
			return;
		// The OK button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(getContext()).setTitle(annot.getCreator()).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}
}
