package com.solvalio.viewer.views.widgets;

import android.content.Context;
import android.widget.ImageButton;

import com.solvalio.viewer.tile.ViewUtils;

/** A button of the search bar showing the named icon; dimmed while it cannot be used. */
public class SearchButton extends ImageButton {
	public SearchButton(Context context, String iconName) {
		super(context);
		setImageBitmap(ViewUtils.loadIcon(iconName, context, SearchButton.class));
		setContentDescription(iconName);
		setEnabled(false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.4f);
	}
}
