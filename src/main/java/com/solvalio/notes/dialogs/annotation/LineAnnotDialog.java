package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.LineAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/** A line's, an arrow's, a polygon's or a polyline's properties: colour, width, transparency and its text. */
public class LineAnnotDialog extends AnnotationPropsDialog {
	public LineAnnotDialog(Activity activity, AnnotComponent comp, boolean bJustAdded) {
		super(activity, comp, bJustAdded);
	}

	@Override
	protected void updateAnnotDefaults() {
		if (LineAnnotSettings.IS_SAVEAS_DEFAULT) {
			LineAnnotSettings.COLOR = m_Annot.getColor();
			LineAnnotSettings.ALPHA = m_Annot.getAlpha();
			LineAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
		}
	}
}
