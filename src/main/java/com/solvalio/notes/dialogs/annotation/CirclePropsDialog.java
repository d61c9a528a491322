/*
 * Circle-annotation properties dialog that reuses the shape dialog's border and fill editing and
 * adds only the step that copies the edited annotation's look into the shared circle settings.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.markup.CircleAnnotation;
import com.solvalio.notes.settings.CircleAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class CirclePropsDialog extends ShapePropsDialog {
	public CirclePropsDialog(Activity ctx, AnnotComponent annotComp, boolean bJustAdded) {
		super(ctx, annotComp, bJustAdded);
	}
	
	@Override
	protected void updateAnnotDefaults() {
		// Runs only when the save-as-default flag is set. The fill values are read through a
		// circle-annotation cast, and alpha is taken from the top byte of the border color.
		if (CircleAnnotSettings.IS_SAVEAS_DEFAULT) {
			CircleAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			CircleAnnotSettings.BORDER_COLOR = m_Annot.getColor();
			CircleAnnotSettings.HAS_FILL_COLOR = ((CircleAnnotation) m_Annot).hasInteriorColor();
			CircleAnnotSettings.FILL_COLOR = ((CircleAnnotation) m_Annot).getInternalColor();
			CircleAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}
}
