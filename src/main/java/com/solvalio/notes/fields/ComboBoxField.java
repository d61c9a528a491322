/*
 * Combo-box form field shown through the ChoiceField2 Spinner summary. The selection is read from
 * the field's value list when it allows several picks, or from its single value otherwise. reset
 * falls back to the field's default value. updateWidget writes the selection back: the whole list
 * when multi-select, otherwise its first entry or null.
 */
package com.solvalio.notes.fields;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.ComboBoxFormField;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.tile.ViewUtils;

import java.util.Vector;

public class ComboBoxField extends ChoiceField2 {

	public ComboBoxField(Context context){
		super(context);
	}
	
	@Override
	public Vector<String> getDisplayOptions() {
		return ((ComboBoxFormField) mField).getDisplayOptions();
	}
	
	@Override
	public View getRowField() {
		if (etValue == null) {
			// NoClickSpinner keeps the Spinner from opening its own list. Making it focusable lets
			// the touch and key listeners set in ChoiceField2 receive events.
			etValue = new NoClickSpinner(getContext(), null);
			// setGravity on a Spinner needs API level 11, so older devices keep the default
			// gravity.
			if(Build.VERSION.SDK_INT >= 11) {
				etValue.setGravity(Gravity.BOTTOM);
			}
			etValue.setFocusable(true);
			etValue.setFocusableInTouchMode(true);
		}
		return etValue;
	}

	@Override
	public void initSelectedValues() {
		ComboBoxFormField comboBoxField = ((ComboBoxFormField) mField);
		if (comboBoxField.isMultiSelect()) {
			// getValues returns a raw Vector, which is cast to strings here.
			for (String s: (Vector<String>)comboBoxField.getValues()) {
				mSelectedFieldValues.add(s);
			}
		} else {
			// In single-select mode the value is added as it is, so the selection has exactly one
			// entry.
			mSelectedFieldValues.add(comboBoxField.getValue());
		}
	}

	@Override
	public boolean isMultiSelect() {
		return ((ComboBoxFormField) mField).isMultiSelect();
	}
	
	@Override
	public void reset() throws PDFException {
		Vector<String> selectedValues = new Vector<String>();
		String defaultValue = ((ComboBoxFormField) mField).getDefaultValue();
		// A default that ViewUtils.isEmpty accepts leaves the selection empty, and the summary
		// then shows the none-selected text.
		if (!ViewUtils.isEmpty(defaultValue)) {
			selectedValues.add(defaultValue);
		}
		this.setSelectedFieldValues(selectedValues);
	}

	@Override
	public void setField(BaseFormField field, FormFillActivity activity) {
		super.setField(field, activity);
	}
	
	@Override
	public void updateWidget(Integer[] done) throws PDFException {
		// In single-select mode an empty selection clears the field's value by passing null.
		if (((ComboBoxFormField) mField).isMultiSelect()) {
			((ComboBoxFormField) mField).setValuesChecked(mSelectedFieldValues, false, false, done);
		} else if (mSelectedFieldValues.size() > 0) {
			((ComboBoxFormField) mField).setValueChecked(mSelectedFieldValues.get(0), false, false, done);
		} else {
			((ComboBoxFormField) mField).setValueChecked((String)null, false, false, done);
		}
	}

}
