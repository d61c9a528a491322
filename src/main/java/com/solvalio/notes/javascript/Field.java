/*
 * Exposes a PDF form field to Rhino JavaScript as the scriptable class "Field", with jsGet_/jsSet_
 * members acting as properties and jsFunction_ members as methods under Rhino's ScriptableObject
 * naming convention. An instance wraps either a whole FormField or one Widget together with its
 * owning field. When a widget is held, appearance getters and setters touch only that widget;
 * otherwise they act on every widget of the field. Choice-list methods read the display and export
 * option vectors and write both back together through setOptions. Value writes are posted to the
 * UI thread while the script thread polls a one-element flag for up to a minute, and the nested
 * Border and Display classes hold the constants that borderStyle and display translate to and
 * from.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.annotations.WidgetCheckBox;
import com.solvalio.android.pdf.annotations.WidgetText;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.annotations.WidgetRadioButton;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.ListField;
import com.solvalio.android.pdf.form.PushButtonField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.field.ComboBoxFormField;
import com.solvalio.android.pdf.form.field.CheckBoxFormField;
import com.solvalio.android.pdf.form.field.TextFieldImpl;
import com.solvalio.android.pdf.form.field.ListFieldImpl;
import com.solvalio.android.pdf.form.field.RadioButtonField;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.PushButtonFieldImpl;
import com.solvalio.android.pdf.form.field.ChoiceFieldBase;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.TriggerActions;
import com.solvalio.notes.javascript.dialogs.ValueConverter;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;

import java.util.Arrays;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/**
 * Instances are built through Rhino's newObject with the class name "Field", which passes its
 * single argument to jsConstructor, so getClassName must keep returning that exact name for
 * wrapField to work.
 */
public class Field extends ScriptableObject {

	/**
	 * Set only when the object was built from a Widget; null means the object stands for the whole
	 * field, and setters then fan out to all of its widgets.
	 */
	private Widget widget;
	/**
	 * The owning form field; almost every member dereferences it, so the constructor argument must
	 * be a FormField or a Widget with a field.
	 */
	private FormField field;

	/**
	 * Returns the held widget, else the field's first widget, else null. Only jsGet_borderStyle
	 * checks for null; the other callers require the field to have at least one widget.
	 */
	private Widget getWidget() {
		if (widget != null)
			return widget;

		Vector vWidgets = field.getWidgets();
		if (vWidgets != null && vWidgets.size() > 0)
			return (Widget) vWidgets.get(0);
		return null;
	}

	/**
	 * Enters a Rhino context through the dispatcher and creates a new "Field" in this object's
	 * parent scope, so the child runs jsConstructor with a FormField; Context.exit in finally
	 * balances the enter even when construction throws.
	 */
	private Field wrapField(FormField field) {
		Context cx = FieldEventDispatcher.enterContext();
		try {
			Object[] args = new Object[] { field };
			return (Field) cx.newObject(this.getParentScope(), "Field", //$NON-NLS-1$
					args);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Builds a new Vector on each call holding either the single held widget or every widget of
	 * the field, so setters can treat both cases with one loop.
	 */
	private Vector getAllWidgets() {
		Vector widgets = new Vector();
		if (widget != null) {
			widgets.add(widget);
		} else {
			widgets.addAll(field.getWidgets());
		}
		return widgets;
	}

	/**
	 * Lazily creates and attaches an empty map to the held or first widget, so setAction can
	 * always put into it and the entry stays on the widget.
	 */
	private TriggerActions getWidgetTriggerActions() {
		Widget w = getWidget();
		TriggerActions triggerActionsMap = w.getTriggerActions();
		if (triggerActionsMap == null) {
			triggerActionsMap = new TriggerActions();
			w.setTriggerActions(triggerActionsMap);
		}

		return triggerActionsMap;
	}

	/**
	 * Same lazy creation as the widget version, but on the field, for triggers that belong to the
	 * whole field rather than one widget.
	 */
	private TriggerActions getFieldTriggerActions() {
		TriggerActions triggerActionsMap = field.getTriggerActions();
		if (triggerActionsMap == null) {
			triggerActionsMap = new TriggerActions();
			field.setTriggerActions(triggerActionsMap);
		}

		return triggerActionsMap;
	}

	@Override
	public String getClassName() {
		return "Field"; //$NON-NLS-1$
	}

	/**
	 * Given a Widget, both members are set and the field comes from widget.getField; given a
	 * FormField, widget stays null; any other argument leaves both null.
	 */
	public void jsConstructor(Object obj) {

		if (obj instanceof FormField) {
			this.field = (FormField) obj;
		} else if (obj instanceof Widget) {
			widget = (Widget) obj;
			this.field = widget.getField();
		}
	}

	/**
	 * Reads from the held widget or, for a whole field, its first widget.
	 */
	public String jsFunction_buttonGetCaption() {
		return getWidget().getCaption();
	}

	/**
	 * The test does not depend on i, so nothing changes unless the field is a push button and
	 * nFace is 0; nFace must be non-null because it is unboxed. Example: face 0 on a push button
	 * with two widgets sets both captions.
	 */
	public void jsFunction_buttonSetCaption(String cap, Integer nFace) {
		Vector allWidgets = getAllWidgets();
		for (int i = 0; i < allWidgets.size(); ++i) {
			if (!(field instanceof PushButtonFieldImpl) || nFace != 0) {
				continue;
			} else {
				((Widget) allWidgets.get(i)).setCaption(cap);
			}
		}
	}

	/**
	 * Passing null for both lists empties the options; any exception from setOptions is printed
	 * and swallowed, so the script sees no error.
	 */
	public void jsFunction_clearItems() {
		try {
			if (field instanceof ChoiceField) {
				((ChoiceField) field).setOptions(null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the index from the display and export lists separately, each only when it is in that
	 * list's range, then writes both back. Example: display size 3, export size 2, idx 2 removes
	 * only from the display list.
	 */
	public void jsFunction_deleteItemAt(Integer idx) {
		if (this.field instanceof ChoiceFieldBase) {
			ChoiceField fldChoice = (ChoiceField) this.field;

			int nItem = idx.intValue();

			Vector vDisplay = fldChoice.getDisplayOptions();

			if (nItem > -1 && nItem < vDisplay.size())
				vDisplay.remove(nItem);

			Vector vExport = fldChoice.getExportOptions();

			if (nItem > -1 && nItem < vExport.size())
				vExport.remove(nItem);

			fldChoice.setOptions(vExport, vDisplay);
		}
	}

	/**
	 * Each kid is wrapped in a new Field on every call; a field without kids yields a one-element
	 * array containing this object.
	 */
	public Field[] jsFunction_getArray() {
		Vector kids = field.getKids();
		if (kids != null && kids.size() > 0) {
			Field[] childArr = new Field[kids.size()];
			for (int i = 0; i < kids.size(); ++i) {
				childArr[i] = wrapField((FormField) kids.get(i));
			}

			return childArr;
		} else
			return new Field[] { this };
	}

	/**
	 * A null idx counts as 0 and a null bExportVal as false. The export list is used only when
	 * asked for and non-empty, otherwise the display list; -1 picks the last item and any other
	 * out-of-range index gives "". Example: display [A,B,C], idx -1 gives "C", idx 5 gives "".
	 */
	public String jsFunction_getItemAt(Integer idx, Boolean bExportVal) {
		int nItem = 0;
		if (idx != null)
			nItem = idx.intValue();

		boolean bExport = false;
		if (bExportVal != null)
			bExport = bExportVal.booleanValue();

		if (this.field instanceof ChoiceField) {
			ChoiceField fldChoice = (ChoiceField) this.field;

			Vector vItems;
			if (bExport && fldChoice.getExportOptions() != null && fldChoice.getExportOptions().size() > 0) {
				if (nItem == -1) {
					vItems = fldChoice.getExportOptions();
					return (String) vItems.get(vItems.size() - 1);
				}

				if (nItem < 0 || nItem >= fldChoice.getExportOptions().size())
					return ""; //$NON-NLS-1$
				else {
					vItems = fldChoice.getExportOptions();
					return (String) vItems.get(nItem);
				}

			} else if (fldChoice.getDisplayOptions() != null && fldChoice.getDisplayOptions().size() > 0) {
				if (nItem == -1) {
					vItems = fldChoice.getDisplayOptions();
					return (String) vItems.get(vItems.size() - 1);
				}

				if (nItem < 0 || nItem >= fldChoice.getDisplayOptions().size())
					return ""; //$NON-NLS-1$
				else {
					vItems = fldChoice.getDisplayOptions();
					return (String) vItems.get(nItem);
				}
			} else
				return ""; //$NON-NLS-1$
		} else
			return ""; //$NON-NLS-1$

	}

	/**
	 * A missing export list is seeded with a copy of the display list so the two stay parallel. A
	 * null nIdx inserts at 0 and -1 appends; any other index outside 0..size leaves the lists
	 * unchanged, but setOptions still runs. Example: [A,B] with index 1 and name X becomes
	 * [A,X,B].
	 */
	public void jsFunction_insertItemAt(String cName, String cExport, Integer nIdx) {
		if (this.field instanceof ChoiceField) {
			ChoiceField fldChoice = (ChoiceField) this.field;

			Vector vDisplay = fldChoice.getDisplayOptions();
			if (vDisplay == null)
				vDisplay = new Vector();

			Vector vExport = fldChoice.getExportOptions();
			if (vExport == null) {
				vExport = new Vector();
				vExport.addAll(vDisplay);
			}

			// A null export or the literal text undefined falls back to the display name.
			if (cExport == null || cExport.equals("undefined")) { //$NON-NLS-1$
				cExport = cName;
			}

			int nItem = 0;
			if (nIdx != null)
				nItem = nIdx.intValue();

			if (nItem == -1) {
				vDisplay.insertElementAt(cName, vDisplay.size());
				vExport.insertElementAt(cExport, vExport.size());
			} else if (nItem >= 0 && nItem <= vDisplay.size()) {
				vDisplay.insertElementAt(cName, nItem);
				vExport.insertElementAt(cExport, nItem);
			}

			fldChoice.setOptions(vExport, vDisplay);
		}
	}

	/**
	 * For check boxes nIndex is ignored and the box counts as checked unless the value is "Off" in
	 * any case. For radio groups nIndex picks a widget, which must be in range, and the result is
	 * true when the group value equals that widget's on value; other types give false.
	 */
	public Boolean jsFunction_isBoxChecked(Integer nIndex) {
		if (this.field instanceof CheckBoxField) {
			if (jsGet_value().toString().equalsIgnoreCase("Off")) //$NON-NLS-1$
				return Boolean.FALSE;
			else
				return Boolean.TRUE;
		} else if (this.field instanceof RadioButtonGroupField) {
			RadioButtonGroupField radioGroup = (RadioButtonGroupField) this.field;
			WidgetRadioButton radioButton = (WidgetRadioButton) radioGroup.getWidgets().get(nIndex);

			if (radioGroup.getValue() != null && radioGroup.getValue().equals(radioButton.getOnValue()))
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		} else
			return Boolean.FALSE;
	}

	/**
	 * Trigger names are matched ignoring case. Keystroke, Validate, Calculate and Format go to the
	 * field-level map, the mouse and focus triggers to the widget map; an unknown name returns
	 * without change.
	 */
	public void jsFunction_setAction(String cTrigger, String cScript) {

		String key = null;
		TriggerActions triggerActions = null;

		if (cTrigger.equalsIgnoreCase("Keystroke")) { //$NON-NLS-1$
			key = TriggerActions.KEYSTROKE;
			triggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Validate")) { //$NON-NLS-1$
			key = TriggerActions.VALIDATE;
			triggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Calculate")) { //$NON-NLS-1$
			key = TriggerActions.CALCULATE;
			triggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Format")) { //$NON-NLS-1$
			key = TriggerActions.FORMAT;
			triggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseUp")) { //$NON-NLS-1$
			key = TriggerActions.MOUSE_UP;
			triggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseDown")) { //$NON-NLS-1$
			key = TriggerActions.MOUSE_DOWN;
			triggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseEnter")) { //$NON-NLS-1$
			key = TriggerActions.MOUSE_ENTERED;
			triggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseExit")) { //$NON-NLS-1$
			key = TriggerActions.MOUSE_EXITED;
			triggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("OnFocus")) { //$NON-NLS-1$
			key = TriggerActions.FOCUS;
			triggerActions = getWidgetTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("OnBlur")) { //$NON-NLS-1$
			key = TriggerActions.BLUR;
			triggerActions = getWidgetTriggerActions();
		} else
			return;

		// Replaces any earlier actions under this key with a single JSAction running the script.
		Vector value = new Vector();
		value.add(new JSAction(cScript));
		triggerActions.put(key, value);
	}

	/**
	 * Accepts a JavaScript array or a Java Object[]; items must be one of these so that list is
	 * non-null. Each element is either plain text, used for both display and export, or a pair of
	 * display then export. Example: [["One","1"],"Two"] gives display [One,Two] and export
	 * [1,Two]. The old options are replaced.
	 */
	public void jsFunction_setItems(Object items) throws PDFException {
		if (!(this.field instanceof ChoiceField))
			return;

		ChoiceField fieldChoice = (ChoiceField) this.field;

		Vector vDisplay = new Vector();
		Vector vExport = new Vector();

		Object[] list = null;
		if (items instanceof NativeArray) {
			list = ((NativeArray) items).toArray();
		} else if (items instanceof Object[]) {
			list = (Object[]) items;
		}

		for (int i = 0; i < list.length; ++i) {
			Object v = null;
			if (list[i] instanceof NativeArray) {
				Object[] obj = ((NativeArray) list[i]).toArray();
				vDisplay.add(obj[0].toString());
				v = obj[1];
			} else if (list[i] instanceof Object[]) {
				Object[] obj = (Object[]) list[i];
				vDisplay.add(obj[0].toString());
				v = obj[1];

			} else {
				vDisplay.add(list[i].toString());
				v = list[i];
			}

			vExport.add(v.toString());

		}

		fieldChoice.setOptions(vExport, vDisplay);
	}

	/**
	 * Maps the widget's one-letter style to a Border name; an unrecognised letter reads as solid,
	 * and a missing widget gives null.
	 */
	public String jsGet_borderStyle() {
		Widget w = getWidget();

		if (w == null)
			return null;

		char borderStyle = w.getBorderStyle();

		switch (borderStyle) {
		case 'B':
			return Border.b;
		case 'D':
			return Border.d;
		case 'I':
			return Border.i;
		case 'S':
			return Border.s;
		case 'U':
			return Border.u;
		}

		return Border.s;
	}

	/**
	 * Alias for lineWidth.
	 */
	public Integer jsGet_borderWidth() {
		return jsGet_lineWidth();
	}

	/**
	 * Finds this field in the document's calculation order by comparing full field names; returns
	 * its position, or null when it is absent or there is no order.
	 */
	public Integer jsGet_calcOrderIndex() {
		Vector vOrder = ((BaseFormField) field).getDocument().getCalculationOrder();

		if (vOrder != null) {
			for (int i = 0; i < vOrder.size(); ++i) {
				if (((BaseFormField) vOrder.get(i)).getFullFieldName().equals(field.getFullFieldName()))
					return new Integer(i);
			}

			return null;
		} else
			return null;
	}

	/**
	 * Only text fields have a limit; all other types give null.
	 */
	public Integer jsGet_charLimit() {
		if (field instanceof TextFieldImpl) {
			return new Integer(((TextFieldImpl) field).getMaxLength());
		}

		return null;
	}

	public Boolean jsGet_comb() {
		if (field instanceof TextFieldImpl && ((TextFieldImpl) field).isComb()) {
			return Boolean.TRUE;
		} else
			return Boolean.FALSE;
	}

	public Boolean jsGet_commitOnSelChange() {
		if (field instanceof ChoiceFieldBase) {
			return ((ChoiceFieldBase) field).isCommitOnSelChange();
		} else
			return Boolean.FALSE;
	}

	/**
	 * Maps the selected values to their option indices: one index comes back as an Integer,
	 * several as an Integer[], and -1 when the field is not a choice field or has no values.
	 */
	public Object jsGet_currentValueIndices() {
		if (field instanceof ChoiceFieldBase) {
			Vector values = ((ChoiceFieldBase) field).getValues();

			if (values != null) {
				int[] nValues = ((ChoiceFieldBase) field).indexesOf(values);

				if (nValues.length == 1)
					return new Integer(nValues[0]);

				Integer[] nRet = new Integer[nValues.length];

				for (int i = 0; i < nValues.length; ++i) {
					nRet[i] = new Integer(nValues[i]);
				}

				return nRet;
			}
		}

		return new Integer(-1);
	}

	/**
	 * Dispatches on the concrete field type; types without a default value give null.
	 */
	public String jsGet_defaultValue() {
		if (field instanceof CheckBoxFormField) {
			return ((CheckBoxFormField) field).getDefaultValue();
		} else if (field instanceof RadioButtonField) {
			return ((RadioButtonField) field).getDefaultValue();
		} else if (field instanceof ChoiceFieldBase) {
			return ((ChoiceFieldBase) field).getDefaultValue();
		} else if (field instanceof TextFieldImpl) {
			return ((TextFieldImpl) field).getDefaultValue();
		} else
			return null;
	}

	/**
	 * Always false; jsSet_delay stores nothing.
	 */
	public Boolean jsGet_delay() {
		return Boolean.FALSE;
	}

	/**
	 * Checks hidden first, then splits printable widgets into noView or visible; a non-printable
	 * widget reads as noPrint even if its noView flag is set. Only the held or first widget is
	 * read.
	 */
	public Integer jsGet_display() {
		Widget w = getWidget();
		if (w.isHidden())
			return Display.hidden;
		else if (w.isPrintable()) {
			if (w.isNoView())
				return Display.noView;
			else
				return Display.visible;
		} else
			return Display.noPrint;
	}

	public Boolean jsGet_doNotScroll() {
		if (field instanceof TextFieldImpl && ((TextFieldImpl) field).isDoNotScroll())
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * Combo boxes store the opposite flag, so their spell-check setting is negated here.
	 */
	public Boolean jsGet_doNotSpellCheck() {
		if (field instanceof TextFieldImpl)
			return new Boolean(((TextFieldImpl) field).isDoNotSpellCheck());
		else if (field instanceof ComboBoxFormField)
			return new Boolean(!((ComboBoxFormField) field).isSpellCheck());
		else
			return Boolean.FALSE;
	}

	public Object jsGet_doc() {
		return null;
	}

	public Boolean jsGet_editable() {
		if (field instanceof ComboBoxFormField && ((ComboBoxFormField) field).isEditable())
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * Check boxes yield one on value per widget; radio groups yield their option list as text; any
	 * other type gives an empty array.
	 */
	public String[] jsGet_exportValues() {
		if (field instanceof CheckBoxFormField) {
			Vector widgets = ((CheckBoxFormField) field).getWidgets();
			String[] vals = new String[widgets.size()];
			for (int i = 0; i < widgets.size(); ++i) {
				vals[i] = ((WidgetCheckBox) widgets.get(i)).getOnValue();
			}

			return vals;
		} else if (field instanceof RadioButtonField) {
			Vector opts = ((RadioButtonField) field).getOptions();
			String[] vals = new String[opts.size()];
			for (int i = 0; i < opts.size(); ++i) {
				vals[i] = opts.get(i).toString();
			}

			return vals;
		} else
			return new String[] {};
	}

	public Boolean jsGet_fileSelect() {
		if (field instanceof TextFieldImpl && ((TextFieldImpl) field).isFileSelect())
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * Converts the held or first widget's background into the script's color-array form.
	 */
	public Object[] jsGet_fillColor() {
		Widget w = getWidget();
		return Color.getJSColorArray(w.getBackground());
	}

	/**
	 * For a whole field, true when any widget is hidden.
	 */
	public Boolean jsGet_hidden() {
		if (widget != null)
			return widget.isHidden();

		boolean v = false;
		for (int i = 0; i < field.getWidgets().size(); ++i) {
			if (((Widget) field.getWidgets().get(i)).isHidden())
				v = true;
		}

		return v;
	}

	/**
	 * The float border width is truncated, so 1.5 reads as 1.
	 */
	public Integer jsGet_lineWidth() {
		Widget w = getWidget();
		return new Integer((int) w.getBorderWidth());
	}

	public Boolean jsGet_multiline() {
		if (field instanceof TextFieldImpl && ((TextFieldImpl) field).isMultiLine())
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	public Boolean jsGet_multipleSelection() {
		if (field instanceof ListFieldImpl && ((ListFieldImpl) field).isMultiSelect())
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	/**
	 * When the object wraps one widget of a field with several, its position is appended after a
	 * dot, so the second widget of "addr" is named "addr.1"; otherwise the plain full name is
	 * returned.
	 */
	public String jsGet_name() {
		if (widget != null && field.getWidgets().size() > 1) {
			Vector widgets = field.getWidgets();
			for (int i = 0; i < widgets.size(); ++i) {
				if (((Widget) widgets.get(i)).equals(widget))
					return field.getFullFieldName() + "." + i; //$NON-NLS-1$
			}
		}

		return field.getFullFieldName();
	}

	/**
	 * Counts display options; non-choice fields or a null list give 0.
	 */
	public Integer jsGet_numItems() {
		if (field instanceof ChoiceFieldBase) {
			Vector vDisplay = ((ChoiceFieldBase) field).getDisplayOptions();
			if (vDisplay != null)
				return new Integer(vDisplay.size());
		}

		return new Integer(0);
	}

	/**
	 * One widget gives an Integer page index, several give one Integer per widget, and none gives
	 * -1; widgets must be WidgetAnnotation instances.
	 */
	public Object jsGet_page() throws PDFException {
		Vector widgets = field.getWidgets();
		if (widgets != null && widgets.size() == 1) {
			WidgetAnnotation anno = (WidgetAnnotation) widgets.get(0);
			return new Integer(anno.getPage().getPageIndex());
		} else if (widgets != null && widgets.size() > 1) {
			Integer[] xRet = new Integer[widgets.size()];
			for (int i = 0; i < widgets.size(); ++i) {
				WidgetAnnotation anno = (WidgetAnnotation) widgets.get(i);
				xRet[i] = new Integer(anno.getPage().getPageIndex());
			}

			return xRet;
		}

		return new Integer(-1);
	}

	public Boolean jsGet_password() {
		if (field instanceof TextFieldImpl && ((TextFieldImpl) field).isPassword())
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	public Boolean jsGet_readonly() {
		return field.isReadOnly() ? Boolean.TRUE : Boolean.FALSE;
	}

	public Boolean jsGet_required() {
		if (field.isRequired())
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	public Object[] jsGet_strokeColor() {
		Widget w = getWidget();
		return Color.getJSColorArray(w.getBorderColor());
	}

	public String jsGet_submitName() {
		return ""; //$NON-NLS-1$
	}

	public Object[] jsGet_textColor() {
		// Builds a field view on each read only to take its text color.
		return Color.getJSColorArray(((BaseFormField) field).createFieldView().getTextColor());
	}

	/**
	 * The first matching interface decides, so the order of these checks matters for a field type
	 * that implements more than one.
	 */
	public String jsGet_type() {
		if (field instanceof TextField)
			return "text"; //$NON-NLS-1$
		else if (field instanceof CheckBoxField)
			return "checkbox"; //$NON-NLS-1$
		else if (field instanceof RadioButtonGroupField)
			return "radiobutton"; //$NON-NLS-1$
		else if (field instanceof SignatureField)
			return "signature"; //$NON-NLS-1$
		else if (field instanceof ComboField)
			return "combobox"; //$NON-NLS-1$
		else if (field instanceof ListField)
			return "listbox"; //$NON-NLS-1$
		else if (field instanceof PushButtonField)
			return "button"; //$NON-NLS-1$
		else
			return "unknown"; //$NON-NLS-1$
	}

	public String jsGet_userName() {
		return field.getUserName();
	}

	/**
	 * Text values go through ValueConverter.parseValue. Choice fields give "" with no selection, a
	 * parsed value for one selection and a raw array for several; signatures give "signature" once
	 * signed, else null.
	 */
	public Object jsGet_value() {
		if (field instanceof TextField) {
			return ValueConverter.parseValue(((TextField) field).getValue());
		} else if (field instanceof CheckBoxField) {
			return ((CheckBoxField) field).getValue();
		} else if (field instanceof RadioButtonGroupField) {
			return ((RadioButtonGroupField) field).getValue();
		} else if (field instanceof SignatureField) {
			return ((SignatureField) field).hasBeenSigned() ? "signature" : null; //$NON-NLS-1$
		} else if (field instanceof ChoiceField) {
			Vector values = ((ChoiceField) field).getValues();
			if (values == null || values.isEmpty())
				return ""; //$NON-NLS-1$
			if (values.size() == 1)
				return ValueConverter.parseValue(values.get(0).toString());
			return values.toArray();
		} else
			return null;
	}

	/**
	 * Like jsGet_value but unparsed; several choice values are joined by
	 * ValueConverter.joinArguments, and signatures always give "signature" whether signed or not.
	 */
	public String jsGet_valueAsString() {
		if (field instanceof TextField) {
			return ((TextField) field).getValue();
		} else if (field instanceof CheckBoxField) {
			return ((CheckBoxField) field).getValue();
		} else if (field instanceof RadioButtonGroupField) {
			return ((RadioButtonGroupField) field).getValue();
		} else if (field instanceof SignatureField) {
			return "signature"; //$NON-NLS-1$
		} else if (field instanceof ChoiceField) {
			Vector values = ((ChoiceField) field).getValues();
			if (values == null || values.isEmpty())
				return ""; //$NON-NLS-1$
			return ValueConverter.joinArguments(values.toArray());
		} else
			return null;
	}

	/**
	 * Names other than the five Border constants, compared case-sensitively, and null are ignored
	 * without change.
	 */
	public void jsSet_borderStyle(String cBorderString) {
		Vector widgets = getAllWidgets();

		if (!Border.validate(cBorderString))
			return;

		for (int i = 0; i < widgets.size(); ++i) {
			((Widget) widgets.get(i)).setBorderStyle(Border.getBorderStyleChar(cBorderString));
		}
	}

	public void jsSet_borderWidth(Integer width) {
		jsSet_lineWidth(width);
	}

	/**
	 * Sets the limit both on the field and on each of its text widgets so the two agree.
	 */
	public void jsSet_charLimit(Integer nLimit) {
		if (field instanceof TextFieldImpl) {
			((TextFieldImpl) field).setMaxLen(nLimit);

			Vector widgets = field.getWidgets();
			for (int i = 0; i < widgets.size(); ++i) {
				if (widgets.get(i) instanceof WidgetText)
					((WidgetText) widgets.get(i)).setMaxLength(nLimit);
			}
		}
	}

	public void jsSet_comb(Boolean comb) {
		if (field instanceof TextFieldImpl) {
			if (comb == null)
				return;
			else
				((TextFieldImpl) field).setComb(comb.booleanValue());
		}
	}

	public void jsSet_commitOnSelChange(Boolean commitOnSelChange) {
		if (field instanceof ChoiceFieldBase) {
			((ChoiceFieldBase) field).setCommitOnSelChange(commitOnSelChange);
		}
	}

	/**
	 * Accepts a JavaScript number, a Java Number[] or a JavaScript array of numbers; anything else
	 * is ignored. Example: 2 becomes int[]{2}, and getOptionsForIndexes turns the indices into
	 * option values for setValues.
	 */
	public void jsSet_currentValueIndices(Object obj) throws PDFException {
		if (this.field instanceof ChoiceFieldBase) {
			ChoiceFieldBase fldChoice = (ChoiceFieldBase) this.field;

			int[] indices = null;

			if (obj instanceof Number) {
				Number n = (Number) obj;

				indices = new int[] { n.intValue() };

			} else if (obj instanceof Number[]) {
				Number[] n = (Number[]) obj;

				indices = new int[n.length];

				for (int i = 0; i < n.length; ++i) {
					indices[i] = n[i].intValue();
				}

			} else if (obj instanceof NativeArray) {
				NativeArray arr = (NativeArray) obj;

				Object[] list = arr.toArray();
				indices = new int[list.length];

				for (int i = 0; i < list.length; ++i) {
					indices[i] = ((Number) list[i]).intValue();
				}
			} else
				return;

			fldChoice.setValues(fldChoice.getOptionsForIndexes(indices));
		}
	}

	public void jsSet_defaultValue(String defaultVal) {
		if (field instanceof CheckBoxFormField) {
			((CheckBoxFormField) field).setDefaultValue(defaultVal);
		} else if (field instanceof RadioButtonField) {
			((RadioButtonField) field).setDefaultValue(defaultVal);
		} else if (field instanceof ChoiceFieldBase) {
			((ChoiceFieldBase) field).setDefaultValue(defaultVal);
		} else if (field instanceof TextFieldImpl) {
			((TextFieldImpl) field).setDefaultValue(defaultVal);
		}
	}

	public void jsSet_delay(Boolean bDelay) {
		// Not implemented
	}

	/**
	 * Derives three flags from one code: hidden only for hidden, noView for noView or hidden,
	 * printable for visible or noView. Example: noPrint (3) clears all three, and any unknown code
	 * does the same.
	 */
	public void jsSet_display(Integer val) {
		Vector vWidgets = getAllWidgets();
		for (int i = 0; i < vWidgets.size(); ++i) {
			Widget w = (Widget) vWidgets.get(i);

			w.setHidden(Display.hidden.equals(val));

			boolean noView = (Display.noView.equals(val) || Display.hidden.equals(val));

			((Widget) vWidgets.get(i)).setNoView(noView);

			boolean print = (Display.visible.equals(val) || Display.noView.equals(val));
			((Widget) vWidgets.get(i)).setPrintable(print);
		}
	}

	public void jsSet_doNotScroll(Boolean bNoScroll) {
		if (field instanceof TextFieldImpl) {
			if (bNoScroll == null)
				return;

			((TextFieldImpl) field).setDoNotScroll(bNoScroll.booleanValue());
		}
	}

	public void jsSet_doNotSpellCheck(Boolean doNotSpellCheck) {
		if (field instanceof TextFieldImpl) {
			if (doNotSpellCheck == null)
				return;

			((TextFieldImpl) field).setDoNotSpellCheck(doNotSpellCheck);
		} else if (field instanceof ComboBoxFormField) {
			if (doNotSpellCheck == null)
				return;

			((ComboBoxFormField) field).setDoNotSpellCheck(doNotSpellCheck.booleanValue());
		}
	}

	public void jsSet_editable(Boolean bEditable) {
		if (field instanceof ComboBoxFormField) {
			if (bEditable == null)
				return;

			((ComboBoxFormField) field).setEditable(bEditable.booleanValue());
		}
	}

	/**
	 * Check box export values are left as they are. For radio groups the vector from getOptions is
	 * cleared and refilled in place, with no setter called afterwards.
	 */
	public void jsSet_exportValues(Object arr) {
		Object[] vals = null;

		if (arr instanceof NativeArray) {
			vals = ((NativeArray) arr).toArray();
		} else
			vals = (Object[]) arr;

		if (field instanceof CheckBoxField) {
			Vector widgets = ((CheckBoxField) field).getWidgets();

			int nWidgets = Math.max(vals.length, widgets.size());

			for (int i = 0; i < nWidgets; ++i) {
				// check box export values are left unchanged
			}
		} else if (field instanceof RadioButtonGroupField) {
			Vector vOpts = ((RadioButtonGroupField) field).getOptions();

			vOpts.removeAllElements();

			for (int i = 0; i < vals.length; ++i) {
				vOpts.add(vals[i]);
			}
		}

	}

	public void jsSet_fileSelect(Boolean fileSelect) {
		if (field instanceof TextFieldImpl) {
			if (fileSelect == null)
				return;

			((TextFieldImpl) field).setFileSelect(fileSelect.booleanValue());
		}
	}

	/**
	 * The color is converted again for each widget in the loop.
	 */
	public void jsSet_fillColor(Object color) {
		Vector vWidgets = getAllWidgets();

		for (int i = 0; i < vWidgets.size(); ++i) {
			((Widget) vWidgets.get(i)).setBackground(Color.getJavaColor(ValueConverter.toObjectArray(color)));
		}
	}

	/**
	 * A held widget is changed alone; otherwise every widget of the field gets the flag.
	 */
	public void jsSet_hidden(Boolean hide) {
		if (widget == null) {
			for (int i = 0; i < field.getWidgets().size(); ++i)
				((Widget) field.getWidgets().get(i)).setHidden(hide);
		} else
			widget.setHidden(hide);
	}

	/**
	 * width must be non-null, since it is unboxed for each widget.
	 */
	public void jsSet_lineWidth(Integer width) {
		Vector vWidgets = getAllWidgets();

		for (int i = 0; i < vWidgets.size(); ++i) {
			((Widget) vWidgets.get(i)).setBorderWidth(width.floatValue());
		}
	}

	public void jsSet_multipleSelection(Boolean multi) {
		if (field instanceof ListFieldImpl) {
			if (multi == null)
				return;

			((ListFieldImpl) field).setMultiSelect(multi);
		}
	}

	public void jsSet_password(Boolean password) {
		if (field instanceof TextFieldImpl) {
			if (password == null)
				return;

			((TextFieldImpl) field).setPassword(password.booleanValue());
		}
	}

	/**
	 * Null leaves the flag unchanged.
	 */
	public void jsSet_readonly(Boolean readOnly) {
		if (readOnly != null)
			field.setReadOnly(readOnly);
	}

	public void jsSet_required(Boolean required) {
		if (required != null)
			((BaseFormField) field).setRequired(required);
	}

	public void jsSet_strokeColor(Object color) {
		Vector vWidgets = getAllWidgets();

		for (int i = 0; i < vWidgets.size(); ++i) {
			((Widget) vWidgets.get(i)).setBorderColor(Color.getJavaColor(ValueConverter.toObjectArray(color)));
		}
	}

	public void jsSet_submitName(String cName) {
		// Not implemented
	}

	/**
	 * Only push buttons take a text color; other field types ignore the call.
	 */
	public void jsSet_textColor(Object color) {

		if (field instanceof PushButtonFieldImpl) {
			((PushButtonFieldImpl) field).setTextColor(Color.getJavaColor(ValueConverter.toObjectArray(color)));
		}
	}

	public void jsSet_userName(String cUserName) {
		field.setUserName(cUserName);
	}

	/**
	 * The field update runs on the UI thread, while the calling thread waits for the done flag.
	 */
	public void jsSet_value(final Object value) {

		// A one-element array so the anonymous Runnable can write to it; it is also passed to each
		// field update.
		final Integer[] done = new Integer[] { 0 };

		FieldEventDispatcher.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// strVal stays null for a null value, so the update calls below receive null.
					String strVal = null;

					if (value == null)
						strVal = null;
					else
						strVal = value.toString();

					if (field instanceof TextField) {
						TextFieldImpl fldText = (TextFieldImpl) field;

						// Text fields commit the display-string form of the value instead of
						// toString.
						fldText.commitValueChecked(ValueConverter.toDisplayString(value), false, true, false, done);
					} else if (field instanceof CheckBoxField) {
						CheckBoxFormField fldCheckBox = (CheckBoxFormField) field;

						fldCheckBox.updateValue(strVal, true, done);
					} else if (field instanceof RadioButtonGroupField) {

						RadioButtonField fldRadio = (RadioButtonField) field;

						fldRadio.setValueInternal(strVal, true, done);
					} else if (field instanceof ChoiceField) {

						// Java arrays and JavaScript arrays become a vector for multiple
						// selection; any other value is set as one string.
						if (value instanceof Object[]) {

							Vector vChoices = new Vector(Arrays.asList((Object[]) value));

							((ChoiceFieldBase) field).setValuesChecked(vChoices, true, false, done);
						} else if (value instanceof NativeArray) {
							Vector vChoices = new Vector(Arrays.asList(((NativeArray) value).toArray()));

							((ChoiceFieldBase) field).setValuesChecked(vChoices, true, false, done);
						} else

							((ChoiceFieldBase) field).setValueChecked(strVal, true, false, done);

					} else
						done[0] = 1;
				} catch (PDFException e) {
					// The exception is printed and the flag is left unset, so the waiting thread
					// runs on until its timeout.
					e.printStackTrace();
				}

			}
		});

		// wait up to a minute for the UI thread to apply the value
		synchronized (this) {
			// Polls every 100 ms; an interrupt stops the wait early.
			long stamp = System.currentTimeMillis();

			while (done[0] != 1) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}

				// After 60000 ms the setter returns even if the value was not applied.
				if (System.currentTimeMillis() - stamp >= 60000) {
					break;
				}
			}
		}
	}

	/**
	 * Holds the five border names, readable from script through the b, d, i, s and u getters and
	 * mapped to and from widget style letters.
	 */
	public static class Border extends ScriptableObject {
		public static final String s = "solid"; //$NON-NLS-1$
		public static final String b = "beveled"; //$NON-NLS-1$
		public static final String u = "underline"; //$NON-NLS-1$
		public static final String d = "dashed"; //$NON-NLS-1$
		public static final String i = "inset"; //$NON-NLS-1$

		/**
		 * Any name other than dashed, beveled, inset or underline maps to 'S', the solid style.
		 */
		public static char getBorderStyleChar(String border) {
			if (border.equals(d))
				return 'D';
			else if (border.equals(b))
				return 'B';
			else if (border.equals(i))
				return 'I';
			else if (border.equals(u))
				return 'U';
			else
				return 'S';
		}

		/**
		 * Gates jsSet_borderStyle: only the five exact, case-sensitive names pass.
		 */
		public static boolean validate(String cA) {
			return (cA != null
					&& (cA.equals(s) || cA.equals(b) || cA.equals(d) || cA.equals(i) || cA
							.equals(u)));
		}

		@Override
		public String getClassName() {
			return "Field.Border"; //$NON-NLS-1$
		}

		public String jsGet_b() {
			return b;
		}

		public String jsGet_d() {
			return d;
		}

		public String jsGet_i() {
			return i;
		}

		public String jsGet_s() {
			return s;
		}

		public String jsGet_u() {
			return u;
		}
	}

	/**
	 * Codes 0 to 3 that jsGet_display returns and that jsSet_display compares against with equals.
	 */
	public static class Display extends ScriptableObject {
		static public final Integer visible = new Integer(0);
		static public final Integer hidden = new Integer(1);
		static public final Integer noView = new Integer(2);
		static public final Integer noPrint = new Integer(3);

		@Override
		public String getClassName() {
			return "Field.Display"; //$NON-NLS-1$
		}

		public Integer jsGet_hidden() {
			return hidden;
		}

		public Integer jsGet_noPrint() {
			return noPrint;
		}

		public Integer jsGet_noView() {
			return noView;
		}

		public Integer jsGet_visible() {
			return visible;
		}
	}
}
