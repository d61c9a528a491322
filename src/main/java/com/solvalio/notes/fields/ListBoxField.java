/*
 * Radio-button field shown as a single-choice list. Each widget's on value is an option, and the
 * field's value is the selection. updateWidget sets the first selected option, or null, back on
 * the field.
 */
package com.solvalio.notes.fields;

import android.content.Context;
import android.view.View;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.RadioButtonWidget;
import com.solvalio.android.pdf.form.field.RadioButtonField;

import java.util.Vector;

public class ListBoxField extends ChoiceField2 {
	
	/**
	 * Built once from the widgets on first use, so mField must already be set.
	 */
	Vector<String> mDisplayOptions;

	public ListBoxField(Context context) {
		super(context);
	}
	

	@Override
	public Vector<String> getDisplayOptions() {
		if (mDisplayOptions == null) {
			mDisplayOptions = new Vector<String>();
			// Options follow widget order, and widgets that share an on value give repeated
			// entries.
			for (RadioButtonWidget w: (Vector<RadioButtonWidget>)((RadioButtonField) mField).getWidgets()) {
				mDisplayOptions.add(w.getOnValue());
			}
		}
		return mDisplayOptions;
	}
	
	@Override
	public View getRowField() {
		if (etValue == null) {
			etValue = new NoClickSpinner(getContext(), null);
			etValue.setFocusable(true);
			etValue.setFocusableInTouchMode(true);
		}
		return etValue;
	}

	@Override
	public void initSelectedValues() {
		String value = ((RadioButtonField) mField).getValue();
		// A null value leaves the selection empty.
		if(value != null){
			mSelectedFieldValues.add(value);
		}
	}

	@Override
	public boolean isMultiSelect() {
		// Always single choice, so ChoiceDialog hides OK and commits on the first tap.
		return false;
	}
	
	@Override
	public void reset() throws PDFException {
		// Reset clears the selection; no default value is read.
		Vector<String> selectedFields = new Vector<String>();
		setSelectedFieldValues(selectedFields);
	}
	
	@Override
	public void updateWidget(Integer[] done) throws PDFException {
		if (mSelectedFieldValues.size() > 0) {
			((RadioButtonField) mField).setValueInternal(mSelectedFieldValues.get(0), false, done);
		} else {
			((RadioButtonField) mField).setValueInternal(null, false, done);
		}
	}

}
