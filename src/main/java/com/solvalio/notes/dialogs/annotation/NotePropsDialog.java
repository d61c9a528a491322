/*
 * Properties dialog for note annotations. When the note has just been added, the dialog opens on
 * the second tab with the contents field focused and the soft keyboard shown, and its confirm
 * button is labelled with the "add" string. If the dialog is then cancelled, the new annotation is
 * deleted.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.NoteAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class NotePropsDialog extends AnnotationPropsDialog implements DialogInterface.OnCancelListener {
	public NotePropsDialog(Activity ctx, AnnotComponent annotComp, boolean bJustAdded) {
		super(ctx, annotComp, bJustAdded);
		this.setOnCancelListener(this);
		
		if (mJustAdded) {
			// Posted to the field's message queue, so the tab switch, focus and keyboard request
			// run after the constructor has returned rather than during dialog setup.
			getEtContents().post(new Runnable() {
				@Override
				public void run() {
					getTabs().setCurrentTab(1);
					getEtContents().requestFocus();
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(getEtContents(), 0, null);
				}
			});
		}
	}
	
	@Override
	public Button getBOk() {
		// The "add" button is built only on the first call for a newly added note. Once bOk
		// exists, and for any existing note, the parent's getter is used.
		if (mJustAdded && bOk == null) {
			bOk = new Button(getContext());
			bOk.setText(StringLookup.get("add"));
			bOk.setOnClickListener(this);
			return bOk;
		} else {
			return super.getBOk();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only a just-added annotation is removed. Cancelling while editing an existing note
		// deletes nothing here.
		if (mJustAdded && (m_Comp != null)) {
			m_Comp.delete();
		}
	}
	
	@Override
	protected void updateAnnotDefaults() {
		if (NoteAnnotSettings.IS_SAVEAS_DEFAULT) {
			NoteAnnotSettings.COLOR = m_Annot.getColor();
			NoteAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}
}
