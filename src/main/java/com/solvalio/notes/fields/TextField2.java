/*
 * Plain text form field shown as an EditText with gray text. setField adapts the box to the field:
 * numeric fields get a digits-only key listener, and multi-line fields grow to at least three
 * lines. It then loads the stored value. reset restores the default, and updateWidget commits the
 * box text to the field.
 */
package com.solvalio.notes.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.field.TextFieldImpl;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.tile.ViewUtils;

public class TextField2 extends FormFieldRow {

	/**
	 * Created lazily in getRowField during FormFieldRow's constructor; DateTimeTextField reuses
	 * it.
	 */
	protected EditText etValue;

	public TextField2(Context context) {
		super(context);
	}

	public EditText getEtValue() {
		return etValue;
	}

	@Override
	public View getRowField() {
		if (etValue == null) {
			etValue = new EditText(getContext());
			etValue.setSingleLine(true);
			etValue.setTextColor(Color.GRAY);
		}
		return etValue;
	}
	
	@Override
	public void reset() throws PDFException {
		String defaultValue = ((TextFieldImpl) mField).getDefaultValue();
		if (defaultValue == null) {
			etValue.setText("");
		} else {
			etValue.setText(defaultValue);
		}
	}

	// ***************************************************** Overrides **********************************************************
	
	@Override
	public void setField(BaseFormField field, FormFillActivity activity) {
		super.setField(field, activity);
		final TextFieldImpl f = ((TextFieldImpl) field);
		if (f.getFormatType() == TextField.FormatType.NUMERIC) {
			// The no-argument DigitsKeyListener accepts digits only, with no sign or decimal
			// point.
			etValue.setKeyListener(new DigitsKeyListener());
		}
		if (f.isMultiLine()) {
			// The layout params are the RelativeLayout ones set by FormFieldRow. Changing their
			// height to WRAP_CONTENT replaces the fixed row height so several lines fit.
			etValue.setSingleLine(false);
			((LayoutParams) etValue.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
			etValue.setMinLines(3);
			etValue.setGravity(Gravity.TOP);
		} else {
			etValue.setLines(1);
			etValue.setSingleLine(true);
		}
		String value = ((TextFieldImpl) mField).getValue();
		// An empty stored value leaves any existing text in place.
		if (!ViewUtils.isEmpty(value)) {
			etValue.setText(value);
		}
	}

	/**
	 * Commits the box text as typed, with the same flags DateField uses.
	 */
	@Override
	public void updateWidget(Integer[] done) throws PDFException {
		((TextFieldImpl) mField).commitValueChecked(etValue.getText().toString(), true, false, false, done);
	}
}
