/*
 * Shows the given font names as a single-choice list with the current one checked. A tap on a row
 * stores that name and closes the dialog; if the dialog is cancelled instead, getSelection stays
 * null.
 */
package com.solvalio.notes.dialogs.colors;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvalio.android.util.StringLookup;

import java.util.Vector;

/** The fonts to choose from, the present one checked: a tap picks one and closes the dialog. */
public class FontSelectionDialog extends Dialog implements AdapterView.OnItemClickListener {
	private final Vector<String> fonts;
	private String selection;

	public FontSelectionDialog(Context context, String current, Vector<String> fonts) {
		super(context);
		this.fonts = fonts;
		setTitle(StringLookup.getString("font"));
		setCanceledOnTouchOutside(true);
		ListView list = new ListView(context);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, fonts));
		// A current name that is not in the list leaves no row checked.
		if (fonts.indexOf(current) >= 0)
			list.setItemChecked(fonts.indexOf(current), true);
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is built over this same vector, so the position indexes it directly.
		selection = fonts.get(position);
		dismiss();
	}

	/** The font picked, null when none was. */
	public String getSelection() {
		return selection;
	}
}
