/*
 * Sets the check box's appearance state from its form field value before running the shared button
 * appearance update and then refreshing it.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.CheckBoxFormField;

/**
 * Check box widget annotation.
 *
 */
public class CheckBoxAnnotation extends ButtonWidgetAnnotation implements WidgetCheckBox {
	
	/**
	 * Create a new check box annotation.
	 * @param pageHeight the height of its page
	 * @param formField PDF formField for this annotation
	 */
	public CheckBoxAnnotation(float pageHeight, BaseFormField formField) {
		super(pageHeight, formField);		
	}

	@Override
	public void applyChanges() throws PDFException {
		String val = ((CheckBoxFormField)field).getValue();
		// The state is the on value only when the field value equals it, otherwise "Off"; for
		// example, with on value "Yes", a null value gives "Off".
		setAppearanceState((val != null) && val.equals(getOnValue()) ? val : "Off"); //$NON-NLS-1$
		
		// The state must be set before this call, so the base update works from the current state.
		super.applyChanges();
		invalidateAppearance();
	}
	
	/**
	 * Tells if this check box supports indeterminate (null) state. It does not.
	 * 
	 * @return false
	 */
	@Override
	public boolean supportsIndeterminate() {
		return false;
	}
}
