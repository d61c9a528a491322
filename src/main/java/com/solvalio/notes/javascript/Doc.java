/*
 * Script Doc object wrapping the PDFDocument passed to its constructor. getField looks up a field
 * by full name, then tries "parent.N" as widget N of that parent, and finally retries with the
 * name trimmed. Any match is wrapped in a new script Field object. calculateNow is posted to the
 * UI thread; the other members read or set document state directly.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class Doc extends ScriptableObject {
	PDFDocument m_Doc;

	@Override
	public String getClassName() {
		return "Doc";
	}

	public void jsConstructor(Object doc) {
		this.m_Doc = (PDFDocument) doc;
	}

	public void jsFunction_calculateNow() {
		// Recalculation runs asynchronously on the UI thread, so this returns before calculateNow
		// completes.
		FieldEventDispatcher.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				m_Doc.calculateNow(null);
			}
		});
	}

	public Object jsFunction_getField(String fieldName) {
		Object[] args = new Object[1];

		FormField field = m_Doc.getAcroForm().getField(fieldName);
		if (field != null) {
			args[0] = field;
		}

		// Check if it's a widget
		else if (field == null && fieldName.indexOf(".") > -1) {
			// "Total.1" means parent "Total" and widget index 1, used only if that parent has at
			// least two widgets. A non-numeric suffix throws NumberFormatException, which leaves
			// args[0] null.
			try {
				// Try getting the widget number
				int n = Integer.parseInt(fieldName.substring(fieldName.lastIndexOf(".") + 1, fieldName.length()));

				// Try getting the field without the widget number (it could've
				// been a bad field name)
				String parentName = fieldName.substring(0, fieldName.lastIndexOf("."));
				field = m_Doc.getAcroForm().getField(parentName);

				if (field != null && field.getWidgets().size() > n) {
					args[0] = (Widget) field.getWidgets().get(n);
				}

			} catch (NumberFormatException ex) {
			}
		}

		Object newObject = null;

		if (args[0] != null) {
			// Each enterContext must be paired with Context.exit; the finally block ensures this
			// even if creating the object throws.
			Context cx = FieldEventDispatcher.enterContext();
			try {
				newObject = cx.newObject(getParentScope(), "Field", args);
			} finally {
				Context.exit();
			}
		} else {
			// The retry happens only when trimming changes the name, so recursion goes at most one
			// level: " A " becomes "A". Otherwise null is returned.
			if (!fieldName.equals(fieldName.trim())) {
				newObject = jsFunction_getField(fieldName.trim());
			}
		}

		return newObject;
	}

	public String jsFunction_getNthFieldName(Integer n) {
		// n is a position in the same field list whose size numFields reports.
		return ((FormField) m_Doc.getAcroForm().getFieldList().get(n)).getFullFieldName();
	}

	public String jsGet_URL() {
		return m_Doc.getFile().getPath();
	}

	public Boolean jsGet_calculate() {
		return m_Doc.isCalculate();
	}

	public Integer jsGet_numFields() {
		return new Integer(m_Doc.getAcroForm().getFieldList().size());
	}

	public void jsSet_calculate(Boolean newValue) {
		m_Doc.setCalculate(newValue);
	}
}
