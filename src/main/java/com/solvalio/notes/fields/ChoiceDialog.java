/*
 * Dialog that lets the user pick one or several options of a ChoiceField2 and hands the result
 * back to it. The layout is built first, then the field's isMultiSelect picks the mode.
 * Multi-select keeps the multiple-choice mode set in getChoiceList and commits on OK, while
 * single-select hides OK and commits on the first item tap. Both paths run updateWidget, which
 * collects the checked options by their position in m_Values and passes them to
 * setSelectedFieldValues, then dismiss. The dialog never writes the PDF field; it only changes the
 * row's selection.
 */
package com.solvalio.notes.fields;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvalio.viewer.tile.ViewUtils;

import java.util.Vector;

public class ChoiceDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	protected ListView lvChoices;
	/**
	 * The field's display options in list order; checked positions in lvChoices index into this
	 * vector.
	 */
	protected Vector<String> m_Values;
	private ChoiceField2 choiceField;
	private Button okButton;

	public ChoiceDialog(Context context, ChoiceField2 field) {
		super(context);
		this.choiceField = field;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// buildLayout creates lvChoices and okButton, which the following lines use, so it has to
		// run first.
		setContentView(buildLayout());

		ArrayAdapter<String> arrayAdapter;
		m_Values = field.getDisplayOptions();
		if(field.isMultiSelect()){		
			arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, m_Values);
		} else {
			// In single mode OK is hidden and an item tap commits at once.
			okButton.setVisibility(View.GONE);
			lvChoices.setOnItemClickListener(this);
			lvChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, m_Values);
		}
		lvChoices.setAdapter(arrayAdapter);
		
		// Each current selection is checked by its position among the options. For example,
		// options [A, B, C] with selection [C] check position 2.
		for (String s: field.getSelectedValues()) {
			int index = m_Values.indexOf(s);
			lvChoices.setItemChecked(index, true);
		}
		// Attached in both modes, although the button is only visible in multi-select mode.
		okButton.setOnClickListener(this);
	}

	private Button getOkButton(){
		if(okButton == null){
			okButton = new Button(getContext());
			okButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			okButton.setText(android.R.string.ok);
		}
		return okButton;
	}
	
	private ListView getChoiceList() {
		if (lvChoices == null) {
			lvChoices = new ListView(getContext());
			// Weight 1 lets the list take the height left after the OK row, which keeps the button
			// on screen.
			lvChoices.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			lvChoices.setDrawSelectorOnTop(false);
			// This is the default mode. The constructor switches to single choice when the field
			// is not multi-select, and updateWidget reads the mode to decide how to collect
			// results.
			lvChoices.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			lvChoices.setBackgroundColor(Color.WHITE);
		}
		return lvChoices;
	}

	private LinearLayout buildLayout() {
		// create the root container
		LinearLayout rootContainer = new LinearLayout(getContext());
		rootContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		rootContainer.setOrientation(LinearLayout.VERTICAL);

		// add the choice list
		rootContainer.addView(getChoiceList());
		
		LinearLayout okButtonWrapper = new LinearLayout(getContext());
		LinearLayout.LayoutParams okLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 5 dp margin, converted to pixels for the device density.
		int sideMargin = ViewUtils.dpToPx(5, getContext());
		okLayout.setMargins(sideMargin, 0, sideMargin, 0);
		okButtonWrapper.setLayoutParams(okLayout);
		okButtonWrapper.setGravity(Gravity.CENTER);
		okButtonWrapper.setOrientation(LinearLayout.HORIZONTAL);
		okButtonWrapper.addView(getOkButton());
		
		rootContainer.addView(okButtonWrapper);
		
		return rootContainer;
	}

	@Override
	public void onClick(View v) {
		// Only the OK button is wired to this listener.
		if(v.equals(okButton)){
			updateWidget();
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reached only in single mode. By the time this runs, the list has already moved its
		// checked position to the tapped row, so updateWidget reads the tapped option.
		updateWidget();
		dismiss();
	}

	protected void updateWidget() {
		Vector<String> values = new Vector<String>();
		
		// Multiple mode checks every option index and keeps the checked ones. For example, checked
		// positions 0 and 2 of [A, B, C] give [A, C].
		if (lvChoices.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
			SparseBooleanArray items = lvChoices.getCheckedItemPositions();
			for (int i = 0; i < m_Values.size(); i++) {
				if (items.get(i)) {
					values.add(m_Values.get(i));
				}
			}
		} else {
			int position = lvChoices.getCheckedItemPosition();
			// A position of -1 means nothing is checked, which yields an empty selection.
			if (position >= 0) {
				values.add(m_Values.get(position));
			}
		}
		// Replaces the row's selection and redraws its summary text.
		choiceField.setSelectedFieldValues(values);
	}
}
