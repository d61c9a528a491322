package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetRadioButton;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.field.BaseFormField;

/** A radio button of a group: it shows its on state when the group's value is its on value. */
public class RadioButtonWidget extends ButtonWidgetAnnotation implements WidgetRadioButton {
	public RadioButtonWidget(float pageHeight, BaseFormField field) {
		super(pageHeight, field);
	}

	@Override
	public void applyChanges() throws PDFException {
		String val = ((RadioButtonGroupField) field).getValue();
		setAppearanceState(val != null && val.equals(getOnValue()) ? val : "Off");
		super.applyChanges();
		invalidateAppearance();
	}
}
