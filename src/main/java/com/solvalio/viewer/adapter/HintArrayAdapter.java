package com.solvalio.viewer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * An adapter whose rows show their text in a hint colour: a spinner that displays a summary (such as the
 * selected values) rather than a choice.
 */
public class HintArrayAdapter extends ArrayAdapter<String> {
	private final int hintColor;

	public HintArrayAdapter(Context context, int layoutId, String[] items, int hintColor) {
		super(context, layoutId, items);
		this.hintColor = hintColor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return tint(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return tint(super.getDropDownView(position, convertView, parent));
	}

	private View tint(View v) {
		if (v instanceof TextView)
			((TextView) v).setTextColor(hintColor);
		return v;
	}
}
