/*
 * Shows a PDF check-box form field as a row with an Android CheckBox and keeps the two in step.
 * setField loads the field's value into the box and makes a tap anywhere on the row toggle it,
 * reset restores the field's default, and updateWidget writes the box state back through the
 * field's first widget. Both directions use one mapping: null or "off" in any letter case means
 * unchecked, and anything else means checked.
 */
package com.solvalio.notes.fields;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.CheckBoxAnnotation;
import com.solvalio.android.pdf.form.field.CheckBoxFormField;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.notes.FormFillActivity;

public class CheckBoxField2 extends FormFieldRow implements OnClickListener {
	
	/**
	 * getRowField sets this from FormFieldRow's constructor, before this class's own initializers
	 * run, so an initializer here would replace the attached box after that call.
	 */
	private CheckBox checkBox;
	
	public CheckBoxField2(Context context) {
		super(context);
	}

	public CheckBox getCbValue() {
		return checkBox;
	}
	
	@Override
	public View getRowField() {
		if (checkBox == null) {
			checkBox = new CheckBox(getContext());	
		}
		return checkBox;
	}
	
	@Override
	public int getRowFieldLayoutHeight() {
		return LayoutParams.WRAP_CONTENT;
	}

	@Override
	public void onClick(View v) {
		// setField registers this on the whole row, so a tap anywhere flips the box. The PDF value
		// changes only when updateWidget runs.
		checkBox.setChecked(!checkBox.isChecked());
	}

	@Override
	public void reset() throws PDFException {
		String defaultValue = (((CheckBoxFormField) mField).getDefaultValue());
		// For example, a default of "Yes" checks the box, while "OFF" or no default clears it.
		if (defaultValue == null || defaultValue.equalsIgnoreCase("off")) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
		}
	}
	
	// ***************************************************** Overrides ************************************************************
	
	@Override
	public void setField(BaseFormField field, FormFillActivity activity) {
		super.setField(field, activity);
		
		setOnClickListener(this);
		
		String value = ((CheckBoxFormField) field).getValue();
		if (value == null || value.equalsIgnoreCase("off")) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
		}
	}
	
	@Override
	public void updateWidget(Integer[] done) throws PDFException {
		// When checked, the stored value is the first widget's on value, so a widget whose on
		// value is "Yes" stores "Yes". When unchecked, the value is always "Off".
		CheckBoxAnnotation widget = (CheckBoxAnnotation) ((CheckBoxFormField) mField).getWidgets().get(0);
		if (checkBox.isChecked()) {
			((CheckBoxFormField) mField).updateValue(widget.getOnValue(), false, done);
		} else {
			((CheckBoxFormField) mField).updateValue("Off", false, done);
		}
	}

}
