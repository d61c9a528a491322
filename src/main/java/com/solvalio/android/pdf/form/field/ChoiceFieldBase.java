/*
 * Keeps a PDF choice field (combo or list box) in step with its dictionary, its XFA nodes and its
 * widgets. Options load from the Opt entry into two parallel vectors, exportOptions and
 * displayOptions, that share indexes, and the selection loads from V (or DV) into values as export
 * strings. Every value change goes through setValuesChecked: it skips unchanged values and checks
 * fill permission, then either commits directly or, when a script handler exists, runs keystroke
 * and validate scripts on a worker thread first. commitValues then rewrites V and I, syncs the XFA
 * data node and refreshes widgets.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.xml.PdfDict;
import com.solvalio.notes.javascript.Event;
import com.solvalio.notes.javascript.dialogs.FieldEventDispatcher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for form fields that have a choice
 * 
 */
public abstract class ChoiceFieldBase extends BaseFormField implements ChoiceField {
	/**
	 * The *_FLAG constants are single bits of the field flags returned by getFlags; the is*
	 * methods test one bit by masking, and the setters set or clear one bit while keeping the
	 * others.
	 */
	public static final int SORT_FLAG = 524288;
	protected Vector exportOptions;
	protected Vector displayOptions;
	/**
	 * Current selection as export strings; null means nothing is selected, and getValues turns
	 * that into an empty vector.
	 */
	protected Vector values;

	private final AtomicInteger commitSequence = new AtomicInteger();

	public static final int COMMIT_ON_SEL_CHANGE_FLAG = 67108864;
	/**
	 * Holds the Tl entry, read in loadFieldValue and written by setAlignment.
	 */
	protected int alignment;
	public static final String OPT_KEY = "Opt";
	public static final int COMBO_FLAG = 131072;
	public static final int DO_NOT_SPELL_CHECK_FLAG = 4194304;
	public static final int EDIT_FLAG = 262144;
	public static final int MULTI_SELECT_FLAG = 2097152;
	public static final String FIELD_TYPE = "Ch";
	
	/**
	 * Internal constructor
	 */
	protected ChoiceFieldBase(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary dict,
			PageResources pageResources, GraphicsState context, int objNo, int genNo, Destinations dests, 
			boolean recursive, Stack<BaseFormField> widgetFields) throws PDFException {
		super(acroForm, parent, dict, pageResources, context, objNo, genNo, dests, recursive, widgetFields);
	}
	
	
	/**
	 * Create array of indices of the given options inside the export options
	 * 
	 * @param exportOptions
	 */
	private PdfArray createIndexArray(Vector exportOptions, PdfCompositeObject dict) {
		// Each value maps to its position in exportOptions, and a value not found gives -1 from
		// Vector.indexOf. Example: exportOptions [A,B,C] and values [C,A] give [2,0].
		PdfArray selectedIndices = new PdfArray();
		int [] selectedIndexes = indexesOf(exportOptions);
		if (selectedIndexes == null)
			return selectedIndices;
		else {
			for (int ii = 0; ii < selectedIndexes.length; ++ii)
				selectedIndices.addElement(new PdfInteger2(selectedIndexes[ii]));

			return selectedIndices;
		}
	}

	
	/**
	 * Runs on a new thread, so callers return before the value is committed. For an editable combo
	 * the first value is turned into its display text and passed through the keystroke and then
	 * the validate script, and each may replace the text. If either returns rc false, done is
	 * marked and nothing is committed.
	 */
	private void commitValuesAsync(final Vector<String> values, final boolean bFireRepainted, final Integer[] done) {
		final int sequence = commitSequence.incrementAndGet();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (isCombo() && isEditable() && values != null && values.size() > 0) {
					String newValue = getDisplayValue(values.get(0));
					Event keystrokeEvent = runKeystroke(newValue);
					if (keystrokeEvent != null)
						newValue = keystrokeEvent.jsGet_value().toString();
					Event validateEvent = runValidate(newValue);
					if (validateEvent != null)
						newValue = validateEvent.jsGet_value().toString();

					// Writes into the caller's vector, and that same vector object is then stored
					// as this.values by commitValues.
					values.set(0, newValue);

					if ((keystrokeEvent != null && !keystrokeEvent.jsGet_rc().booleanValue())
							|| (validateEvent != null && !validateEvent.jsGet_rc().booleanValue())) {
						markPresent(done);
						return;
					}
				}

				// The commit and the calculation are posted to the UI thread because this code
				// runs on the worker thread; a commit superseded by a later change is dropped.
				FieldEventDispatcher.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (sequence != commitSequence.get())
							return;
						commitValues(values, done);
						if (getScriptHandler() != null && bFireRepainted)
							getDocument().getDocument().calculateNow(ChoiceFieldBase.this);
					}
				});
			}
		});

		t.start();
	}

	/**
	 * Stores the given vector object itself as the selection, then mirrors it into V and I, the
	 * XFA data node and the widgets. The same path serves synchronous and script-driven changes.
	 */
	private void commitValues(Vector<String> values, Integer[] done) {
		this.values = values;

		markPresent(done);

		if (dict != null) {
			// An empty or null selection removes both V and I.
			if (values == null || values.size() == 0) {
				dict.removeKey("V");
				dict.removeKey("I");
			} else {
				if (isMultiSelect()) {
					PdfArray stringVals = new PdfArray();
					for (int i = 0; i < values.size(); i++) {
						stringVals.addElement(new PdfString(GeometryUtils.toStringOrEmpty(values.get(i))));
					}
					dict.put("V", stringVals);

					PdfArray selectedIndices = createIndexArray(values, dict);
					dict.put("I", selectedIndices);
				} else {
					dict.put("V", new PdfString(values.get(0)));
					dict.removeKey("I");
				}
			}
		}

		// A widget refresh failure is printed and not rethrown, so the stored value stays
		// committed.
		updateDataNode(dataNode);

		try {
			refreshWidgets();
		} catch (PDFException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Indexes outside exportOptions are skipped rather than throwing. Example: with three options,
	 * [0,5] gives a vector holding only option 0. Returns null when no options are loaded.
	 */
	public Vector getOptionsForIndexes(int[] selectedIndices) {
		if (exportOptions != null) {
			Vector ret = new Vector();
			for (int i = 0; i < selectedIndices.length; i++) {
				int index = selectedIndices[i];
				if (index >= 0 && index < exportOptions.size())
					ret.add(exportOptions.get(selectedIndices[i]));
			}
			return ret;
		}
		return null;
	}

	@Override
	public void update() throws PDFException {
		// A null value becomes an empty selection in setValueChecked, so this clears V and I (on a
		// worker thread when scripts are present).
		setValue(null);
	}

	@Override
	protected void importXfa(PdfDict node) throws PDFException {
		// Each "value" child supplies one selected value, in document order, and the whole list
		// replaces the selection.
		Vector valueNodes = node.getChildren("value");

		if (valueNodes != null) {
			Vector<String> newValues = new Vector<String>();
			for (int i = 0; i < valueNodes.size(); i++) {
				PdfDict valueNode = (PdfDict) valueNodes.get(i);
				if (valueNode != null) {
					newValues.add(GeometryUtils.toStringOrNull(valueNode.getText()));
				}
			}

			setValues(newValues);
		}
	}

	@Override
	protected void applyNodePair(PdfDict node, PdfDict templateNode) throws PDFException {
		if (node != null) {
			// Child nodes mean several values, one per child text; with no children the node's own
			// text becomes the single value.
			Vector vals = node.getChildren();

			if (vals != null && vals.size() > 0) {
				Vector<String> newVals = new Vector<String>();
				for (int i = 0; i < vals.size(); i++) {
					newVals.add(((PdfDict) vals.get(i)).getText());
				}

				setValues(newVals);
			} else
				setValue(node.getText());

		}
	}

	@Override
	protected void writeXmlNode(PdfDict node, boolean includeAll) {
		// All values are joined with commas into one node named after the field. Example: [A,B]
		// gives text "A,B"; with no values the node is added with no text.
		PdfDict value = new PdfDict(getXmlSafeName());
		Vector vals = getValues();
		if (vals != null) {
			StringBuffer valsStr = new StringBuffer();
			for (int i = 0; i < vals.size(); i++) {
				if (i > 0)
					valsStr.append(",");
				valsStr.append(GeometryUtils.toStringOrNull(vals.get(i)));
			}
			value.setText(valsStr.toString());
		}
		node.addChild(value);
	}
	
	@Override
	protected void writeContent(CountingOutputStream os) throws IOException {
		//V
		Vector vals = getValues();
		// One value is written as a single literal string and several go through ValueArrayWriter
		// as an array; an empty selection writes no V at all.
		if (vals != null && vals.size() > 0) {
			if (vals.size() == 1)
				os.writeString("/V (" + escapeLiteral(String.valueOf(vals.get(0))) + ")\n");
			else {
				os.writeString("/V\n");
				ValueArrayWriter.writeArray(vals, os);
			}
		}
		
	}

	@Override
	protected void loadFieldValue(BaseFormField parent, PdfDictionary sourceDict) throws PDFException {
		// Each Opt entry is either a pair whose element 0 is the export value and element 1 the
		// display text, or a plain string used for both.
		PdfArray optionArray = (PdfArray) sourceDict.getResolved("Opt");
		if (optionArray != null) {
			Vector displayOpts = new Vector();
			Vector exportOpts = new Vector();
			for (int i = 0; i < optionArray.size(); i++) {
				PdfObject obj = optionArray.resolveElement(i);
				String exportOption = null;
				String displayOption = null;
				if (obj instanceof PdfArray) {
					PdfArray optionsPair = (PdfArray) obj;
					exportOption = optionsPair.resolveElement(0).getText();
					displayOption = optionsPair.resolveElement(1).getText();

					exportOpts.add(exportOption);
					displayOpts.add(displayOption);
				} else {
					exportOption = obj.getText();

					displayOpts.add(exportOption);
					exportOpts.add(exportOption);
				}
			}
			this.displayOptions = displayOpts;
			this.exportOptions = exportOpts;
		} else if (getParent() != null && (getParent() instanceof ChoiceFieldBase)) {
			this.displayOptions = ((ChoiceFieldBase) getParent()).getDisplayOptions();
			this.exportOptions = ((ChoiceFieldBase) getParent()).getExportOptions();
		} else {
			// Options already present are kept; otherwise empty vectors are used so later lookups
			// need no null checks on them.
			if (this.displayOptions == null)
				this.displayOptions = new Vector();
			if (this.exportOptions == null)
				this.exportOptions = new Vector();
		}

		this.alignment = GeometryUtils.toInt(sourceDict.getResolved("Tl"));

		try {
			// V may be an array (multi-select) or a single object; when V is absent, DV gives a
			// one-entry selection. If neither exists, values keeps whatever it held before.
			PdfObject obj = sourceDict.getResolved("V");
			if (obj != null) {
				Vector vals = new Vector();
				if (obj instanceof PdfArray) {
					PdfArray valuesArray = (PdfArray) obj;
					for (int i = 0; i < valuesArray.size(); i++) {
						PdfObject obj0 = valuesArray.resolveElement(i);
						vals.add(obj0.getText());
					}
				} else {
					String val = obj.getText();
					vals.add(val);
				}

				this.values = vals;
			} else {
				PdfObject defval = sourceDict.getResolved("DV");
				if (defval != null) {
					Vector vals = new Vector();
					String defVal = defval.getText();
					vals.add(defVal);
					this.values = vals;
				}
			}
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
	}
	
	public void setValueChecked(String newVal, boolean bAsync, boolean bFireRepaint, Integer[] done)
			throws PDFException {
		// An unchanged single value skips the permission check and the commit; it only restores
		// the present state and, if asked, refreshes widgets.
		if (values != null && values.size() == 1 && values.get(0).equals(newVal)) {
			markPresent(done);
			if (bFireRepaint) {
				refreshWidgets();
			}
			return;
		}

		PDFPermissions permissions = getDocument().getDocument().getPermissions();
		// Filling is refused only when permissions exist, the owner password was not entered and
		// form filling is not allowed. The state is restored before the exception is thrown.
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
			markPresent(done);
			throw new PDFPermissionException("No permission to fill form fields");
		}

		// A null value yields an empty vector, which commitValues treats as clearing the field.
		Vector<String> values = new Vector<String>();
		if (newVal != null)
			values.add(newVal);

		setValuesChecked(values, bAsync, bFireRepaint, done);
	}
	
	@Override
	protected void appendValue(StringBuffer vals, boolean includeNoValueFields) throws UnsupportedEncodingException {
		Vector fieldVals = getValues();

		if (fieldVals != null && fieldVals.size() > 0) {
			for (int i = 0; i < fieldVals.size(); i++) {
				if (i > 0)
					vals.append("&");
				vals.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(fieldVals.get(i).toString(), "UTF-8"));
			}
		}
	}


	public void setValuesChecked(Vector<String> values, boolean bAsync, boolean bFireRepaint, Integer[] done)
			throws PDFException {

		// The shortcut applies only to a non-empty selection that equals the current one, so
		// clearing an already empty field still commits.
		if (this.values != null && this.values.size() == values.size() && this.values.size() > 0
				&& this.values.equals(values)) {
			
			markPresent(done);
			
			if (bFireRepaint)
				refreshWidgets();

			return;
		}

		PDFPermissions permissions = getDocument().getDocument().getPermissions();
		if (permissions != null && !permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
			markPresent(done);
			throw new PDFPermissionException("No permission to fill form fields");
		}

		// A script handler means the script-driven path on a worker thread; without one the commit
		// is synchronous and finished when this returns.
		if (getScriptHandler() != null)
			commitValuesAsync(values, bFireRepaint, done);
		else
			commitValues(values, done);
	}

	/**
	 * Returns an array of the indexes in to the export options vector for the
	 * specified vector. The indexes will be in the same order as the given
	 * options
	 * 
	 * @param options
	 */
	public int[] indexesOf(Vector options) {
		int[] indexes = new int[options.size()];
		if (exportOptions != null && options != null && options.size() > 0)
			for (int ii = 0; ii < options.size(); ii++)
				indexes[ii] = exportOptions.indexOf(options.get(ii));

		return indexes;
	}

	/**
	 * Sets the alignment of the field. This is stored under the Tl key
	 * 
	 * @param align
	 */
	public void setAlignment(int align) {
		// Updates both the in-memory value and the Tl entry when a dictionary exists.
		alignment = align;
		if (dict != null)
			dict.put("Tl", new PdfInteger2(alignment));
	}

	@Override
	protected void writeXfaNode(PdfDict node) {
		Vector vals = getValues();
		if (vals == null)
			return;
		
		for (int i = 0; i < vals.size(); i++) {
			PdfDict value = new PdfDict("value");
			value.setText(GeometryUtils.toStringOrNull(vals.get(i)));
			node.addChild(value);
		}
	}
	
	@Override
	protected void mergeFieldDictionary(PdfDictionary newDict) throws PDFException {
		super.mergeFieldDictionary(newDict);
		if (dict != null) {
			PdfArray selectedIndices = createIndexArray(getValues(), dict);
			dict.put("I", selectedIndices);
		}
	}

	/**
	 * Returns the display option at the given index or null if there is none
	 * 
	 * @param index
	 */
	public String getDisplayOption(int index) {
		// Only the upper bound is tested here before the lookup.
		if (displayOptions != null && index < displayOptions.size())
			return (String) displayOptions.get(index);

		return null;
	}
	
	/**
	 * Returns whether this choice field is a combo box or a list box
	 * 
	 * @return true if this choice field is a combo, false if it's a list
	 */
	@Override
	public boolean isCombo() {
		return (getFlags() & COMBO_FLAG) != 0;
	}

	/**
	 * Set if the choice field should be editable
	 * 
	 * @param isEditable
	 */
	public void setEditable(boolean isEditable) {
		// Other flag bits are kept, because the new flags are built from getFlags.
		setFieldFlags(isEditable ? (getFlags() | EDIT_FLAG) : (getFlags() & ~EDIT_FLAG));
	}

	/**
	 * Sets whether the value is committed as soon as the selection changes
	 * 
	 * @param commitOnSelChange
	 */
	public void setCommitOnSelChange(boolean commitOnSelChange) {
		setFieldFlags(commitOnSelChange ? (getFlags() | COMMIT_ON_SEL_CHANGE_FLAG) : (getFlags() & ~COMMIT_ON_SEL_CHANGE_FLAG));
	}

	/**
	 * Returns whether the value is committed as soon as the selection changes
	 */
	public boolean isCommitOnSelChange() {
		return (getFlags() & COMMIT_ON_SEL_CHANGE_FLAG) != 0;
	}

	/**
	 * Returns whether this choice field is editable
	 * 
	 * @return true if this choice field can be edited, false if it can't
	 */
	@Override
	public boolean isEditable() {
		return (getFlags() & EDIT_FLAG) != 0;
	}

	/**
	 * Indicates whether this choice field allows multiple selections
	 * 
	 * @return true if this choice field is multi-select, false if not
	 */
	@Override
	public boolean isMultiSelect() {
		return (getFlags() & MULTI_SELECT_FLAG) != 0;
	}

	/**
	 * Indicates whether the text of this choice field should be spell checked
	 * 
	 * @return true if this choice field text is spell-checked, false if not
	 */
	@Override
	public boolean isSpellCheck() {
		// The bit means "do not spell check", so a clear bit returns true.
		return (getFlags() & DO_NOT_SPELL_CHECK_FLAG) == 0;
	}

	/**
	 * Index of the specified export value or -1 if not found
	 * 
	 * @param exportValue
	 */
	protected int indexOfExportValue(String exportValue) {
		// Returns -1 when the options or the value are missing, the same as a value not found.
		if (exportOptions != null && exportValue != null)
			return exportOptions.indexOf(exportValue);

		return -1;
	}

	/**
	 * Sets whether or not this field should be spell checked
	 * 
	 * @param doNotSpellCheck true, to not spell check the text in this field, false to do spell check it
	 */
	public void setDoNotSpellCheck(boolean doNotSpellCheck) {
		setFieldFlags(doNotSpellCheck ? (getFlags() | DO_NOT_SPELL_CHECK_FLAG) : (getFlags() & ~DO_NOT_SPELL_CHECK_FLAG));
	}

	/**
	 * Returns the alignment of this field
	 */
	public int getAlignment() {
		return alignment;
	}

	@Override
	protected void applyDefaults() throws PDFException {
		// Take the value from the template node if the field has no value
		if (templateNode != null && GeometryUtils.isBlank(getValue())) {
			PdfDict valueNode = templateNode.getChild("value");
			if (valueNode != null && valueNode.getChildCount() > 0) {
				setValue(((PdfDict) valueNode.getChildren().get(0)).getText());
			}
		}
	}

	/**
	 * Sets whether this choice field supports multiple selections or not
	 * 
	 * @param multiSelect set it to true to allow multiple selections in this field 
	 */
	public void setMultiSelect(boolean multiSelect) {
		setFieldFlags(multiSelect ? (getFlags() | MULTI_SELECT_FLAG) : (getFlags() & ~MULTI_SELECT_FLAG));
	}

	/**
	 * Whether the options are sorted or not
	 */
	public boolean isSorted() {
		return (getFlags() & SORT_FLAG) != 0;
	}




	@Override
	public String getFieldType() {
		return FIELD_TYPE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdf.form.ChoiceField#reset()
	 */
	@Override
	public void reset() throws PDFException {
		// DV is reapplied through setValue, so a field with no DV ends up cleared.
		super.reset();
		setValue(getDefaultValue());
	}
		
	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.form.ChoiceField#getDefaultValue()
	 */
	@Override
	public String getDefaultValue() {
		try {
			// Uses dict without a null check, so it must be set; a read failure is logged and null
			// is returned.
			PdfObject obj = dict.getResolved("DV");
			if (obj != null)
				return obj.getText();
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}

		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdf.form.ChoiceField#getDisplayOptions()
	 */
	@Override
	public Vector getDisplayOptions() {
		return displayOptions;
	}
	
	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.form.ChoiceField#getDisplayValue(java.lang.String)
	 */
	@Override
	public String getDisplayValue(String value) {
		// Maps an export value to its display text. Example: export [a,b] and display
		// [Apple,Banana] turn "b" into "Banana"; "z" is not found and comes back as "z".
		if (exportOptions != null) {
			int index = exportOptions.indexOf(value);
			if (displayOptions != null && index >= 0 && index < displayOptions.size())
				return (String) displayOptions.get(index);
		}

		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdf.form.ChoiceField#getExportOptions()
	 */
	@Override
	public Vector getExportOptions() {
		return exportOptions;
	}

	/* (non-Javadoc)
	 * @see com.solvalio.android.pdf.form.ChoiceField#getExportValue(java.lang.String)
	 */
	@Override
	public String getExportValue(String optionName) {
		// The reverse lookup from display text to export value, returning null instead of the
		// input when no match exists.
		if (displayOptions != null) {
			int index = displayOptions.indexOf(optionName);
			if (exportOptions != null && index >= 0 && index < exportOptions.size())
				return (String) exportOptions.get(index);
		}

		return null;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdf.form.ChoiceField#getValue()
	 */
	@Override
	public String getValue() {
		// The first entry of the selection, or null when nothing is selected.
		Vector currentValues = getValues();
		if (currentValues != null && currentValues.size() > 0)
			return (String) currentValues.get(0);

		return null;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdf.form.ChoiceField#getValues()
	 */
	@Override
	public Vector getValues() {
		// With no selection a new empty vector is returned on each call, so adding to it does not
		// change the field.
		if (values == null) {
			return new Vector();
		}
		return values;
	}



	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdf.form.ChoiceField#setDefaultValue(java.lang.
	 * String)
	 */
	@Override
	public void setDefaultValue(String defVal) {
		// Passing null removes DV, so getDefaultValue returns null after that.
		if (defVal != null)
			dict.put("DV", new PdfString(defVal));
		else
			dict.removeKey("DV");
	}

	

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.solvalio.android.pdf.form.ChoiceField#setOptions(java.util.Vector,
	 * java.util.Vector)
	 */
	@Override
	public void setOptions(Vector optionNames, Vector exportedOptions) {
		// If only one vector is given it fills both roles; if both are null the field gets empty
		// options.
		if (optionNames == null && exportedOptions == null) {
			optionNames = new Vector();
			exportedOptions = new Vector();
		} else if (exportedOptions == null)
			exportedOptions = optionNames;
		else if (optionNames == null)
			optionNames = exportedOptions;

		this.displayOptions = exportedOptions;
		this.exportOptions = optionNames;

		if (dict != null) {
			PdfArray opts = new PdfArray();

			if (optionNames != null) {
				// Each Opt pair is written as [optionNames[i], exportedOptions[i]], the order
				// loadFieldValue reads as export then display. Only the shorter length is written;
				// extra entries stay in the vectors but not in Opt.
				int elemCount = Math.min(optionNames.size(), exportedOptions.size());
				for (int i = 0; i < elemCount; i++) {
					PdfArray namePairs = new PdfArray();
					namePairs.addElement(new PdfString(GeometryUtils.toStringOrNull(optionNames.get(i))));
					namePairs.addElement(new PdfString(GeometryUtils.toStringOrNull(exportedOptions.get(i))));

					opts.addElement(namePairs);
				}
			}

			dict.put(OPT_KEY, opts);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdf.form.ChoiceField#setValue(java.lang.String)
	 */
	@Override
	public void setValue(String val) throws PDFException {
		// Values set through the public API never trigger a widget repaint here and have no
		// earlier state to restore.
		setValueChecked(val, true, false, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solvalio.android.pdf.form.ChoiceField#setValues(java.util.Vector)
	 */
	@Override
	public void setValues(Vector<String> values) throws PDFException {
		setValuesChecked(values, true, false, null);
	}
	
	
	@Override
	protected void updateDataNode(PdfDict node) {
		// A multi-select node loses its text and old children and gets one "value" child per
		// selected value. A single-select node holds only the first value as text, or null
		// when nothing is selected.
		if (node != null) {
			if (isMultiSelect()) {
				node.setText((String)null);
				Vector existingValues = node.getChildren();
				if(existingValues!=null) {
					for (int i = 0; i < existingValues.size(); i++) {
						node.removeChild((PdfDict) existingValues.get(i));
					} 
				}
				if (values != null) {
					for (int i = 0; i < values.size(); i++) {
						PdfDict value = new PdfDict("value");
						value.setText(values.get(i).toString());
						node.addChild(value);
					}
				}
			} else {
				if (values != null && values.size() > 0) {
					dataNode.setText(values.get(0).toString());
				} else {
					dataNode.setText((String)null);
				}
				
			}
			
			// Global bindings are refreshed so other fields bound to the same data see the change.
			if (isGlobalBinding())
				acroForm.regenerateAppearances();
		}
	}
}
