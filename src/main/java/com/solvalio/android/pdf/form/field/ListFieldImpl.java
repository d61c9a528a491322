/*
 * Represents a list-box choice field whose value is a vector of selected entries. XFA import
 * gathers the text of each "value" child into that vector. Writing emits /V as one encoded string
 * for a single selection, or as an array through ValueArrayWriter for several. Script-assigned
 * values are split into single-value and multi-value paths before they reach the checked setters.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.encoding.FontTextEncoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;

public class ListFieldImpl extends ChoiceFieldBase implements ListField {

	public static final String LIST_FIELD_TYPE_DESC = "List";

	public ListFieldImpl(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary dict, PageResources formResources,
			GraphicsState context, int objNo, int genNo, Destinations dests, boolean recursive,
			Stack<BaseFormField> widgetFields) throws PDFException {
		super(acroForm, parent, dict, formResources, context, objNo, genNo, dests, recursive, widgetFields);
	}

	@Override
	protected void importXfa(PdfDict dataNode) throws PDFException {
		// Each non-null "value" child adds one entry, so a node with no such children still calls
		// setValues with an empty vector.
		Vector<PdfDict> valueNodes = dataNode.getChildren("value");
		Vector<String> values = new Vector<String>();
		if (valueNodes != null) {
			for (int i = 0; i < valueNodes.size(); i++) {
				PdfDict value = valueNodes.get(i);
				if (value != null) {
					values.add(GeometryUtils.toStringOrNull(value.getText()));
				}
			}
		}
		setValues(values);
	}

	@Override
	protected void writeContent(CountingOutputStream out) throws IOException {
		Vector values = getValues();
		// An empty or null selection writes no /V key at all.
		if (values != null && values.size() > 0) {
			// One selection is written as a bare string rather than a one-element array; two or
			// more go through ValueArrayWriter.
			if (values.size() == 1) {
				byte[] bv = FontTextEncoder.getInstance().toBytes(String.valueOf(values.get(0)), false);
				out.writeString("/V ");
				out.write(PdfString.encode(bv, true, false));
				out.writeString("\n");
			} else {
				out.writeString("/V\n");

				ValueArrayWriter.writeArray(values, out);
			}
		}
	}

	@Override
	public String getFieldTypeDesc() {
		return LIST_FIELD_TYPE_DESC;
	}

	@Override
	public boolean isEmpty() {
		// This returns false whatever the selection holds; hasNoValue below is the check that
		// looks at the values.
		return false;
	}

	@Override
	protected boolean hasNoValue() {
		Vector values = getValues();
		if (values != null) {
			return values.size() == 0;
		}
		return true;
	}

	@Override
	protected void applyValue(Object aValues) throws PDFException {
		Vector myValues = null;
		// Java arrays and Rhino NativeArray values both become a vector for the multi-value
		// setter; anything else is turned into a single string, which may be null.
		if (aValues instanceof Object[]) {
			myValues = new Vector<Object>(Arrays.asList((Object[]) aValues));
		} else if (aValues instanceof NativeArray) {
			myValues = new Vector<Object>(Arrays.asList(((NativeArray) aValues).toArray()));
		} else {
			String myVal = GeometryUtils.toStringOrNull(aValues);
			setValueChecked(myVal, false, false, null);
			return;
		}

		setValuesChecked(myValues, false, false, null);
	}
}
