/*
 * Properties dialog for square annotations that reuses all of ShapePropsDialog's editing and adds
 * only the saving of defaults.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;
import android.graphics.Color;

import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.notes.settings.SquareAnnotSettings;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class SquareAnnotDialog extends ShapePropsDialog{

	public SquareAnnotDialog(Activity context, AnnotComponent annotComp, boolean bJustAdded) {
		super(context, annotComp, bJustAdded);
		
	}

	@Override
	protected void updateAnnotDefaults() {
		// When saving as default is enabled, border color and alpha both come from getColor, and
		// the fill comes from the interior color.
		if (SquareAnnotSettings.IS_SAVEAS_DEFAULT){
			SquareAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			SquareAnnotSettings.BORDER_COLOR = m_Annot.getColor();
			SquareAnnotSettings.HAS_FILL_COLOR = ((SquareAnnotation)m_Annot).hasInteriorColor();
			SquareAnnotSettings.FILL_COLOR = ((SquareAnnotation)m_Annot).getInternalColor();
			SquareAnnotSettings.ALPHA = Color.alpha(((SquareAnnotation)m_Annot).getColor());
		}
	}
}
