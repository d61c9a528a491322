/*
 * Keeps a freehand highlight's colour, alpha and border width as the defaults for the next one.
 * They go into the HIGHLIGHT fields of InkAnnotSettings, which FreeHighlightDrawingTool reads.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.InkAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/** A freehand highlight's properties: colour, width, transparency and its text. */
public class FreehandAnnotDialog extends AnnotationPropsDialog {
	public FreehandAnnotDialog(Activity activity, AnnotComponent comp, boolean bJustAdded) {
		super(activity, comp, bJustAdded);
	}

	@Override
	protected void updateAnnotDefaults() {
		// This switch is shared with ink drawings, so turning it off stops both dialogs from
		// saving defaults.
		if (InkAnnotSettings.IS_SAVEAS_DEFAULT) {
			InkAnnotSettings.HIGHLIGHT_COLOR = m_Annot.getColor();
			InkAnnotSettings.HIGHLIGHT_ALPHA = m_Annot.getAlpha();
			InkAnnotSettings.HIGHLIGHT_WIDTH = m_Annot.getBorderWidth();
		}
	}
}
