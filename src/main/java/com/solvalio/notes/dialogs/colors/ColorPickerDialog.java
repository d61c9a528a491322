/*
 * Builds a dialog of colour swatches in rows of four, with an optional no-colour button below
 * them. A tap on any button stores its tag as the choice, marks that a choice was made and closes
 * the dialog; the caller then reads the two getters.
 */
package com.solvalio.notes.dialogs.colors;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solvalio.android.util.StringLookup;
import com.solvalio.viewer.tile.ViewUtils;

/** Rows of colour swatches (and "no colour" when allowed): a tap picks one and closes the dialog. */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {
	/**
	 * Sixteen colours, so the swatches fill four full rows of four.
	 */
	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, Color.rgb(255, 128, 0), Color.YELLOW,
			Color.GREEN, Color.rgb(0, 128, 0), Color.CYAN, Color.BLUE, Color.rgb(0, 0, 128), Color.MAGENTA, Color.rgb(128, 0, 128),
			Color.rgb(128, 64, 0), Color.rgb(255, 192, 203) };
	/**
	 * Stays false when the dialog is cancelled, e.g. by a touch outside it, which tells that case
	 * apart from a picked "no colour".
	 */
	private boolean newColorSelected;
	private Integer selected;

	public ColorPickerDialog(Context context, boolean allowNoColor) {
		super(context);
		setTitle(StringLookup.getString("color"));
		setCanceledOnTouchOutside(true);
		LinearLayout rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		int size = ViewUtils.dpToPx(40, context);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// Every fourth swatch (index 0, 4, 8, 12) starts a new row, so row is never null when
			// a swatch is added.
			if (i % 4 == 0) {
				row = new LinearLayout(context);
				rows.addView(row);
			}
			Button swatch = new Button(context);
			swatch.setBackgroundColor(COLORS[i]);
			// The tag carries the colour to onClick.
			swatch.setTag(COLORS[i]);
			swatch.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(4, 4, 4, 4);
			row.addView(swatch, lp);
		}
		if (allowNoColor) {
			// This button has no tag, so onClick reads null for it.
			Button none = new Button(context);
			none.setText(StringLookup.getString("nocolor"));
			none.setOnClickListener(this);
			rows.addView(none);
		}
		setContentView(rows);
	}

	@Override
	public void onClick(View v) {
		selected = (Integer) v.getTag();
		newColorSelected = true;
		dismiss();
	}

	/** Whether a colour (or "no colour") was picked. */
	public boolean isNewColorSelected() {
		return newColorSelected;
	}

	/** The colour picked; null for "no colour". */
	public Integer getSelectedColor() {
		return selected;
	}
}
