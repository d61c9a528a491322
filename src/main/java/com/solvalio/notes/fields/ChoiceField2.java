/*
 * Base row for choice fields. The row shows a Spinner holding one line of text that summarises the
 * current selection. Subclasses supply the options, the multi-select flag, how the selection is
 * read from the PDF field, and the Spinner itself. Dialogs change the selection through
 * setSelectedFieldValues, which also redraws the summary.
 */
package com.solvalio.notes.fields;

import android.content.Context;
import android.graphics.Color;
import android.widget.Spinner;

import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.adapter.HintArrayAdapter;
import com.solvalio.viewer.tile.ViewUtils;

import java.util.Vector;

public abstract class ChoiceField2 extends FormFieldRow {

	protected Spinner etValue;
	/**
	 * The current selection as strings. setSelectedFieldValues stores the caller's vector itself
	 * in place of the old one.
	 */
	protected Vector<String> mSelectedFieldValues;
	
	public ChoiceField2(Context context) {
		super(context);
	}
	
	public abstract Vector<String> getDisplayOptions();
	
	public Spinner getEtValue() {
		return etValue;
	}

	public Vector<String> getSelectedValues() {
		return mSelectedFieldValues;
	}
	
	protected abstract void initSelectedValues();
	
	public abstract boolean isMultiSelect();

	@Override
	public void setField(BaseFormField field, FormFillActivity activity) {
		super.setField(field, activity);
		// The order matters. super sets mField, which initSelectedValues reads; the vector must
		// exist before initSelectedValues adds to it; and the summary is drawn last.
		mSelectedFieldValues = new Vector<String>();
		initSelectedValues();
		etValue.setOnTouchListener(activity);
		etValue.setOnKeyListener(activity);
		updateDisplayText();
	}

	public void setSelectedFieldValues(Vector<String> mSelectedFieldValues) {
		this.mSelectedFieldValues = mSelectedFieldValues;
		updateDisplayText();
	}
	
	public void updateDisplayText() {
		// This lookup is kept only when the selection is empty, because the first loop pass
		// overwrites it.
		String selectedValuesString = StringLookup.get("noneselected");
		int i = 0;
		// Builds a comma-separated list by prefixing each entry with the text so far. For example,
		// [A, B, C] gives "A, ", then "A, B, ", then "A, B, C".
		for (String s: mSelectedFieldValues) {
			if (i != 0) {
				s = selectedValuesString + s;
			}
			if (i < mSelectedFieldValues.size() - 1) {
				selectedValuesString = s + ", ";
			} else {
				selectedValuesString = s;
			}
			i++;
		}
		
		if (ViewUtils.isEmpty(selectedValuesString)) {
			selectedValuesString = StringLookup.get("noneselected");
		}
		
		// The Spinner's adapter holds just this one summary entry, drawn in gray.
		etValue.setAdapter(new HintArrayAdapter(getContext(), android.R.layout.simple_list_item_1,
				new String[] { selectedValuesString }, Color.GRAY));
	}

}
