/*
 * A tap toggles the check box unless its field is read-only. The value flips between the widget's
 * on value and Off, and the change runs through WidgetComponent.change, which shows a PDFException
 * and redraws the page.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.CheckBoxAnnotation;
import com.solvalio.android.pdf.form.field.CheckBoxFormField;
import com.solvalio.notes.views.annotcomps.widgets.WidgetComponent;
import com.solvalio.viewer.views.PDFPageView;

/** A check box filled in place: a tap ticks or clears it. */
public class CheckBoxComponent extends WidgetComponent {
	public CheckBoxComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		if (getField().isReadOnly())
			return;
		change(new Change() {
			@Override
			public void run() throws PDFException {
				CheckBoxFormField field = (CheckBoxFormField) getField();
				String on = ((CheckBoxAnnotation) annot).getOnValue();
				// The test is on.equals(value), so a null or unknown field value counts as
				// unchecked and sets the on value.
				field.updateValue(on.equals(field.getValue()) ? "Off" : on, true, null);
			}
		});
	}
}
