package com.solvalio.notes.views.buttons;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import com.solvalio.android.util.StringLookup;

/** A button showing a colour (or that there is none); a tap opens the colour picker. */
public class ColorButton extends Button {
	public ColorButton(Context context) {
		super(context);
	}

	public void setColor(int color) {
		setText("");
		setBackgroundColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
	}

	public void setNoColor() {
		setText(StringLookup.getString("nocolor"));
		setBackgroundColor(Color.TRANSPARENT);
	}
}
