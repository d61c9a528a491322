/*
 * Keeps an ink drawing's colour, alpha and border width as the defaults for new ink drawings, in
 * the plain fields of InkAnnotSettings, and leaves the freehand highlight fields untouched.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.InkAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/** An ink drawing's properties: colour, width, transparency and its text. */
public class InkAnnotDialog extends AnnotationPropsDialog {
	public InkAnnotDialog(Activity activity, AnnotComponent comp, boolean bJustAdded) {
		super(activity, comp, bJustAdded);
	}

	@Override
	protected void updateAnnotDefaults() {
		// Nothing is written when saving as default is off, so the settings keep their earlier
		// values.
		if (InkAnnotSettings.IS_SAVEAS_DEFAULT) {
			InkAnnotSettings.COLOR = m_Annot.getColor();
			InkAnnotSettings.ALPHA = m_Annot.getAlpha();
			InkAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
		}
	}
}
