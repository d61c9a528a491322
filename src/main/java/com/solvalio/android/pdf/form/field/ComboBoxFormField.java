/*
 * Combo-box choice field that accepts either a single value or an array of values and reports
 * itself empty when its value is blank. Storage and validation come from ChoiceFieldBase through
 * setValueChecked and setValuesChecked.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;

public class ComboBoxFormField extends ChoiceFieldBase implements ComboField {
	

	public ComboBoxFormField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDict, 
			PageResources resources, GraphicsState context, int objNo, int genNo, Destinations dest, 
			boolean recursive, Stack<BaseFormField> widgetFields) throws PDFException {
		super(acroForm, parent, fieldDict, resources, context, objNo, genNo, dest, recursive, widgetFields);
	}
	
	public final static String FIELD_TYPE_COMBOBOX = "ComboBox";


	@Override
	protected void applyValue(Object value) throws PDFException {
		// Java object arrays and script NativeArrays are copied into a Vector for the multi-value
		// setter. Any other object is converted to a string, or to null, and set as a single
		// value.
		Vector v;
		if (value instanceof Object[]) {
			v = new Vector(Arrays.asList((Object[]) value));
		} else if (value instanceof NativeArray) {
			v = new Vector(Arrays.asList(((NativeArray) value).toArray()));
		} else {
			setValueChecked(GeometryUtils.toStringOrNull(value), false, true, null);
			return;
		}
		setValuesChecked(v, false, true, null);
	}

	@Override
	public String getFieldTypeDesc() {
		return FIELD_TYPE_COMBOBOX;
	}

	@Override
	public boolean isEmpty() {
		
		// Delegates to hasNoValue, so a null or blank value counts as empty.
		return hasNoValue();
	}

	@Override
	public boolean hasNoValue() {
		return GeometryUtils.isBlank(getValue());
	}

}
