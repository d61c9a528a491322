/*
 * Single-choice dialog for a ChoiceField2 that also accepts free text. A text box and an OK button
 * sit in a row above the option list. Tapping an option commits that option, while OK commits
 * whatever is typed; either way it becomes a one-entry selection through setSelectedFieldValues,
 * and the dialog closes. When none of the field's current values is among the options, the first
 * one is put into the text box so the custom value can be edited again.
 */
package com.solvalio.notes.fields;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.viewer.tile.ViewUtils;

import java.util.Vector;

public class CustomChoiceDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	protected ListView lvChoices;
	/**
	 * Display options in list order; the checked position indexes into this vector.
	 */
	protected Vector<String> m_Values;
	private ChoiceField2 choiceField;
	private Button okButton;
	private EditText customValueInput;
	
	public CustomChoiceDialog(Context context, ChoiceField2 field) {
		super(context);
		this.choiceField = field;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// buildLayout creates the list, text box and button used below, so it has to run first.
		setContentView(buildLayout());
		
		m_Values = field.getDisplayOptions();
		
		lvChoices.setOnItemClickListener(this);
		// Replaces the multiple mode set in getChoiceList; this dialog allows only one pick.
		lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, m_Values);
		lvChoices.setAdapter(arrayAdapter);
		
		// Records whether any current value is one of the options; only then is the text box left
		// blank.
		boolean matchedValues = false;
		Vector<String> selectedValues = field.getSelectedValues();
		for (String s: selectedValues) {
			// indexOf gives -1 for a value that is not an option, and that value is skipped. For
			// example, options [Red, Blue] with selection [Teal] check nothing, so "Teal" goes
			// into the text box.
			int index = m_Values.indexOf(s);
			if (index > -1) {
				lvChoices.setItemChecked(index, true);
				matchedValues = true;
			}
		}
		
		if (!matchedValues && selectedValues.size() > 0) {
			String choiceValue = selectedValues.get(0);
			// An empty first value leaves the text box empty, so its hint shows instead.
			if (!ViewUtils.isEmpty(choiceValue)) {
				customValueInput.setText(choiceValue);
			}
		}
		okButton.setOnClickListener(this);
	}

	private EditText getCustomValueInput() {
		if (customValueInput == null) {
			customValueInput = new EditText(getContext());
			// Weight 1 lets the text box take the width the button does not need.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			customValueInput.setLayoutParams(params);
			customValueInput.setSingleLine(true);
			customValueInput.setHint(StringLookup.get("entercustomvalue..."));
		}
		return customValueInput;
	}
	
	private Button getOkButton(){
		if(okButton == null){
			okButton = new Button(getContext());
			// Weight 0 keeps the button at its own width beside the text box.
			okButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
			okButton.setText(android.R.string.ok);
		}
		return okButton;
	}
	
	private LinearLayout buildLayout() {
		// create the root container
		LinearLayout rootContainer = new LinearLayout(getContext());
		rootContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		rootContainer.setOrientation(LinearLayout.VERTICAL);
		
		//The custom value input
		LinearLayout customInputWrapper = new LinearLayout(getContext());
		LinearLayout.LayoutParams customValueWrapperlayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// 5 dp side margins, converted to pixels for the device density.
		int sideMargin = ViewUtils.dpToPx(5, getContext());
		customValueWrapperlayout.setMargins(sideMargin, 0, sideMargin, 0);
		customInputWrapper.setLayoutParams(customValueWrapperlayout);
		customInputWrapper.setOrientation(LinearLayout.HORIZONTAL);
		customInputWrapper.addView(getCustomValueInput());
		customInputWrapper.addView(getOkButton());
		rootContainer.addView(customInputWrapper);
		
		// add the choice list
		rootContainer.addView(getChoiceList());
		
		return rootContainer;
	}
	
    private ListView getChoiceList() {
        if(lvChoices == null){
            lvChoices = new ListView(getContext());
            lvChoices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            lvChoices.setDrawSelectorOnTop(false);
            lvChoices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lvChoices.setBackgroundColor(Color.WHITE);
        }
        return lvChoices;
    }
	
	@Override
	public void onClick(View v) {
		// Only the OK button is wired to this listener.
		if(v.equals(okButton)){
			Vector<String> values = new Vector<String>();
			// The typed text becomes the sole selection as it is, empty or not, and it is not
			// compared with the options.
			values.add(customValueInput.getText().toString());
			choiceField.setSelectedFieldValues(values);
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Vector<String> values = new Vector<String>();
		// The list has already checked the tapped row when this runs, so this position is the
		// tapped one. A value of -1 yields an empty selection.
		int selectedPos = lvChoices.getCheckedItemPosition();
		if (selectedPos >= 0) {
			values.add(m_Values.get(selectedPos));
		}
		choiceField.setSelectedFieldValues(values);
		dismiss();
	}
}
