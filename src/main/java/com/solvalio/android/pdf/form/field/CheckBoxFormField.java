/*
 * Models a check-box form field whose value is a name string, where "Off" means unchecked and null
 * means no value. Values arrive from the V entry at load time, from XFA data through
 * setValueFromItem, or from callers through setValue and updateValue. updateValue checks fill
 * permission, then calls applyValue, which stores the value, mirrors it into V and can trigger
 * calculation. It then rewrites the bound XFA data node and refreshes the widgets. The template's
 * "items" children map field values to data text: the first child is on, the second is off and the
 * third is none.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.annotations.markup.CheckBoxAnnotation;
import com.solvalio.android.pdf.form.CheckBoxField;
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

public class CheckBoxFormField extends ButtonField implements CheckBoxField {
	
	public final static String FIELD_TYPE_CHECKBOX = "CheckBox";
	/**
	 * Current value. Null means no value and "Off" means unchecked; any other string counts as
	 * checked.
	 */
	private String value;

	protected CheckBoxFormField (AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDict, PageResources resources, GraphicsState context, int objNo, int genNo, Destinations dest, boolean recursive, Stack<BaseFormField> widgetFields) throws PDFException {
		super (acroForm, parent, fieldDict, resources, context, objNo, genNo, dest, recursive, widgetFields);
	}

	/**
	 * Maps XFA data text to a field value. Only a case-insensitive match with the first item's
	 * text is kept, and anything else becomes "Off". For example, with items "1","0", val "1"
	 * stays "1" and "0" becomes "Off". Unlike updateValue, this skips the permission check and
	 * leaves the data node alone.
	 */
	private void setValueFromItem(String val,
			 boolean notify) throws PDFException {
		if (templateNode == null) {
			return;
		}
		// Anything other than the first item's text counts as "Off"
		String curValue = "Off";
		PdfDict items = val != null ? templateNode.getChild("items") : null;
		
		if (items != null && val != null) {
			// Requires the items element to have at least one child.
			PdfDict selectedItem = (PdfDict) items.getChildren().get(0);
			if (val.equalsIgnoreCase(selectedItem.getText())) {
				curValue = val;
			}
		}
		applyValue(curValue, notify, null);
		refreshWidgets();
	}
	
	/**
	 * Marks the field in done even when the value is unchanged. A null value removes V instead of
	 * writing a name. With notify set, it asks the document to run calculations starting from this
	 * field.
	 */
	private void applyValue(String val, boolean notify, Integer[] done) throws PDFException {
		if (GeometryUtils.equalObjects(val, value)) {
			markPresent(done);
			return;
		}
		
		this.value = val;
		markPresent(done);		
		if (dict != null)  {
			if (value != null) {
				dict.put("V", new PdfName(val));
			} else {
				dict.removeKey("V");
			}
		}
		if (notify) {
			getDocument().getDocument().calculateNow(this);
		}
	}
	
	private void selectValue(String newValue) throws PDFException {
		setValueFromItem(newValue, true);
	}

	/**
	 * Clears the value through the full setValue path: permission check, removal of V, and data
	 * text set to the template's none item.
	 */
	@Override
	public void update() throws PDFException {
		setValue(null);
	}
	
	@Override
	protected void importXfa(PdfDict binding) throws PDFException {
		PdfDict dataValue = binding.getChild("value");
		if (dataValue != null) {
			setValue(GeometryUtils.toStringOrNull(dataValue.getText()));
		}
	}
	
	/**
	 * Ignores the templateNode argument; setValueFromItem uses the field's own template node.
	 */
	@Override
	public void applyNodePair(PdfDict dataNode, PdfDict templateNode) throws PDFException {
		if (dataNode != null) {
			selectValue(dataNode.getText());
		}
	}
	
	@Override
	protected void writeXmlNode(PdfDict dataNode, boolean includeAll) {
		PdfDict value = new PdfDict(getXmlSafeName());
		value.setText(getValue());
		dataNode.addChild(value);
	}

	
	/**
	 * Writes "/V /name" only when a value exists, so a cleared field emits no V entry.
	 */
	@Override
	protected void writeContent(CountingOutputStream out) throws IOException {
		if (getValue() != null) {
			out.writeString("/V ");
			PdfName.writeName(out, getValue());
			out.writeString("\n");
		}
	}


	@Override
	protected void loadFieldValue(BaseFormField parent, PdfDictionary fieldDict) throws PDFException {
		PdfObject v = fieldDict.getResolved("V");
		// A missing V loads as unchecked "Off" rather than null.
		this.value = v != null ? v.getText() : "Off";
	}

	@Override
	protected void applyValue(Object o) throws PDFException {
		updateValue(GeometryUtils.toStringOrNull(o), false, null);
	}

	/**
	 * Emits one URL-encoded pair. For example, field "a b" holding "Yes" gives "a+b=Yes", and a
	 * null value gives "a+b=".
	 */
	@Override
	protected void appendValue(StringBuffer data, boolean includeNoValueFields) throws UnsupportedEncodingException {
		data.append(URLEncoder.encode(getFullFieldName(),"UTF-8") + "=" + URLEncoder.encode(getValue() != null ? getValue() : "","UTF-8"));
	}

	public void updateValue(String newValue, boolean notify, Integer[] done) throws PDFException {

		// An unchanged value returns before the permission check, so re-setting the same value
		// never throws.
		if (GeometryUtils.equalObjects(newValue, value)) {
			markPresent(done);
			return;
		}
		
		PDFPermissions pp = getDocument().getDocument().getPermissions();
		
		// Filling is refused only when permissions exist, no owner password was entered and form
		// filling is not allowed.
		if(pp != null && !pp.ownerPasswordEntered() && !pp.isFillFormFieldsAllowed())
			throw new PDFPermissionException("No permission to fill form fields");
		
		applyValue(newValue, notify, done);
		
		
		// updateDataNode reads this.value, so it must run after applyValue.
		updateDataNode(dataNode);
		
		refreshWidgets();
	}

	@Override
	protected void writeXfaNode(PdfDict data) {
		PdfDict value = new PdfDict("value");
		value.setText(getValue());
		data.addChild(value);
	}
	
	@Override
	protected void updateDataNode(PdfDict node) {
		if (templateNode == null || node == null) {
			return;
		}
		// With items "1","0" and no third item: "Yes" writes "1", "off" writes "0", and null
		// writes null because none stays null.
		node.setText((String) null);

		String on = null;
		String off = null;
		String none = null;
		
		PdfDict items = templateNode.getChild("items");
		if (items != null) {
			// Requires the items element to have at least one child.
			on = ((PdfDict) items.getChildren().get(0)).getText();
			if (items.getChildCount() > 1) {
				off = ((PdfDict) items.getChildren().get(1)).getText();
			}
			if (items.getChildCount() > 2) {
				none = ((PdfDict) items.getChildren().get(2)).getText();
			}
		}
		
		if (this.value == null) {
			node.setText(none);
		} else if ("Off".equalsIgnoreCase(this.value)) {
			node.setText(off);
		} else {
			node.setText(on);
		}
		
		// A global binding can share data with other fields, so all form appearances are
		// regenerated.
		if (isGlobalBinding()) {
			acroForm.regenerateAppearances();
		}
	}

	@Override
	public String getDefaultValue() {
		try {
			PdfObject dv = dict.getResolved("DV");
			if (dv != null) {
				return dv.getText();
			}
		} catch (PDFException e) {
			ErrorLogger.logError(e);
		}
		return null;
	}

	@Override
	public String getFieldTypeDesc() {
		return FIELD_TYPE_CHECKBOX;
	}


	@Override
	public String getOnValue() throws PDFException {
		// Returns an empty string when there is no widget or the first widget is not a check-box
		// annotation.
		return getWidgets().size() > 0 && getWidgets().get(0) instanceof CheckBoxAnnotation ? ((CheckBoxAnnotation) getWidgets().get(0)).getOnValue() : "";
	}


	@Override
	public String getValue() {
		return value;

	}

	@Override
	public boolean isEmpty() {
		// Always false, even when hasNoValue is true.
		return false;
	}

	@Override
	protected void applyDefaults() throws PDFException {		
		// with no value set, select the first entry under "value" of the template node
		if (templateNode != null && GeometryUtils.isBlank(getValue())) {
			// Goes through setValueFromItem, so text that does not match the first item becomes
			// "Off".
			PdfDict selected = templateNode.getChild("value");
			if (selected != null && selected.getChildCount() > 0) {
				selectValue(((PdfDict) selected.getChildren().get(0)).getText());
			}
		}		
	}

	@Override
	public void reset() throws PDFException {
		super.reset();
		// Without a DV entry, the value is cleared to null. The reset is permission-checked and
		// triggers calculation.
		setValue(getDefaultValue());
	}

	@Override
	public boolean hasNoValue() {
		return GeometryUtils.isBlank(value);
	}

	
	@Override
	public void setDefaultValue(String defaultValue) {
		if (defaultValue != null) {
			// DV is stored as a PDF string, while V is written as a name.
			dict.put("DV", new PdfString(defaultValue));
		} else {
			dict.removeKey("DV");
		}
	}

	@Override
	public void setValue(String newValue) throws PDFException {
		updateValue(newValue, true, null);
	}

	
}
