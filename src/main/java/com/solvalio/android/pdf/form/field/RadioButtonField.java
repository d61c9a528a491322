package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.annotations.markup.RadioButtonWidget;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.Vector;

/**
 * Radio button group.
 */
public class RadioButtonField extends ButtonField implements RadioButtonGroupField {

	/**
	 * Field type name.
	 */
	public static final String FIELD_TYPE_NAME = "RadioButtonGroup"; //$NON-NLS-1$

	/**
	 * Name of Opt key.
	 */
	public static final String OPT_KEY = "Opt"; //$NON-NLS-1$

	/**
	 * Options for radio button.
	 */
	private Vector options;

	/**
	 * Current value of field.
	 */
	private String value;

	/**
	 * Default value of field.
	 */
	private String defaultValue;

	/**
	 * Constructor
	 * 
	 * @throws PDFException
	 */
	public RadioButtonField(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary dict, PageResources resources,
			GraphicsState context, int objNo, int genNo, Destinations dest, boolean recursive, Stack<BaseFormField> widgetFields)
			throws PDFException {
		super(acroForm, parent, dict, resources, context, objNo, genNo, dest, recursive, widgetFields);
	}

	/*
	 * Stores the index of the matching option as the value, or null if no option matches.
	 */
	private void setValueFromOption(String newval) throws PDFException {
		String val = newval;
		if (options != null) {
			for (int i = 0; i < options.size(); ++i) {
				if (GeometryUtils.equalObjects(val, options.get(i))) {
					// Found in values so store the index of it.
					setValue(Integer.toString(i));
					return;
				}
			}

			// Value not found in field list.  Store as null so field will be unchecked.
			val = null;
		}

		// Store this value
		setValue(val);
	}

	@Override
	public void update() throws PDFException {
		setValue(null);
	}

	@Override
	protected void importXfa(PdfDict node) throws PDFException {
		node = node.findChild("value"); //$NON-NLS-1$
		if (node != null) {
			setValue(GeometryUtils.toStringOrNull(node.getText()));
		}
	}

	@Override
	protected void applyNodePair(PdfDict boundNode, PdfDict templateNode) throws PDFException {
		if (boundNode != null) {
			setValueFromOption(boundNode.getText());
		}
	}

	@Override
	protected void writeXmlNode(PdfDict boundNode, boolean includeAll) {
		PdfDict pd = new PdfDict(getXmlSafeName());
		pd.setText(getValue());
		boundNode.addChild(pd);
	}

	@Override
	protected void writeContent(CountingOutputStream out) throws IOException {
		if (getValue() != null) {
			out.writeString("/V "); //$NON-NLS-1$
			PdfName.writeName(out, getDisplayValue());
			out.writeString("\n"); //$NON-NLS-1$
		}
	}

	@Override
	protected void loadFieldValue(BaseFormField parent, PdfDictionary dict) throws PDFException {
		// Set value
		PdfObject value = dict.getResolved("V"); //$NON-NLS-1$
		if (value != null) {
			this.value = value.getText();
		}

		// Set default value
		PdfObject dv = dict.getResolved("DV"); //$NON-NLS-1$
		if (dv != null) {
			defaultValue = dv.getText();
		}

		// Option values array
		PdfArray v = (PdfArray) dict.getResolved(OPT_KEY);
		if (v != null) {
			options = new Vector();
			for (int i = 0; i < v.size(); ++i) {
				PdfString val = (PdfString) v.resolveElement(i);
				options.add(val.getText());
			}
		}
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		setValueInternal(GeometryUtils.toStringOrNull(value), false, null);
	}

	@Override
	protected void appendValue(StringBuffer buf, boolean includeNoValueFields) throws UnsupportedEncodingException {
		buf.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(getValue(), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void writeXfaNode(PdfDict node) {
		PdfDict pd = new PdfDict("value"); //$NON-NLS-1$
		pd.setText(getValue());
		node.addChild(pd);
	}

	@Override
	protected void updateDataNode(PdfDict item) {
		// Set value
		if (item != null) {
			if (options != null && value != null) {
				// The value is normally an index into the options; fall back to the raw value.
				try {
					item.setText((String) options.get(Integer.parseInt(value)));
				} catch (Throwable err) {
					item.setText(value);
				}
			} else {
				item.setText(value);
			}

			if (isGlobalBinding()) {
				acroForm.regenerateAppearances();
			}
		}
	}	

	public void setValueInternal(String newValue, boolean calcIfChanged, Integer[] done) throws PDFException {
		if (!GeometryUtils.equalObjects(newValue, value)) {
			PDFPermissions perm = getDocument().getDocument().getPermissions();
			if (perm == null || perm.ownerPasswordEntered() || perm.isFillFormFieldsAllowed()) {
				value = newValue;
				markPresent(done);
				if (dict != null) {
					if (value != null) {
						dict.put("V", new PdfName(newValue)); //$NON-NLS-1$
					} else {
						dict.removeKey("V"); //$NON-NLS-1$
					}
				}
			} else {
				markPresent(done);

				throw new PDFPermissionException("No permission to fill form fields"); //$NON-NLS-1$
			}

			updateDataNode(dataNode);
			refreshWidgets();

			if (calcIfChanged)
				getDocument().getDocument().calculateNow(this);
		} else {
			markPresent(done);
		}
	}

	/**
	 * Returns the on values for all the widgets
	 */
	public Vector getOnValues() {
		Vector v = new Vector();
		for (int i = 0; i < widgets.size(); ++i) {
			RadioButtonWidget rbw = (RadioButtonWidget) widgets.get(i);
			v.add(rbw.getOnValue());
		}
		return v;
	}

	public String getDisplayValue() {
		if (options != null && value != null) {
			try {
				return (String) options.get(Integer.parseInt(value));
			} catch (Throwable err) {
				return value;
			}
		} else {
			return value;
		}
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getFieldTypeDesc() {
		return FIELD_TYPE_NAME;
	}

	public Vector getOptions() {
		if (options != null) {
			return options;
		} else {
			return getOnValues();
		}
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean isEmpty() {
		return hasNoValue();
	}

	@Override
	protected void applyDefaults() throws PDFException {
		// If this field has no value, use the first value found under the bound node
		if (templateNode != null && GeometryUtils.isBlank(getValue())) {
			PdfDict valueNode = templateNode.findChild("value"); //$NON-NLS-1$
			if (valueNode != null && valueNode.getChildCount() > 0) {
				setValue(((PdfDict) valueNode.getChildren().get(0)).getText());
			}
		}
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		setValue(null);
	}

	@Override
	protected boolean hasNoValue() {
		return GeometryUtils.isBlank(value);
	}

	// ========================================================================
	// =================================================== Getters and Setters
	// ========================================================================

	/**
	 * Set the default value for the group.
	 * 
	 * @param defaultValue
	 *            New default value for field
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;

		if (dict != null) {
			// Store default value
			if (defaultValue != null) {
				dict.put("DV", new PdfString(defaultValue)); //$NON-NLS-1$
			} else {
				dict.removeKey("DV"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sets the field's value to the given widget-array selected value.
	 * 
	 * @param newValue
	 *            the new field value, should be the string of one of its options.
	 * @throws PDFException
	 */
	public void setValue(String newValue) throws PDFException {
		setValueInternal(newValue, true, null);
	}
}
