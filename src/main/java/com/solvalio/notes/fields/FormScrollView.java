package com.solvalio.notes.fields;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.solvalio.notes.FormFillActivity;

/**
 * The scroller of the form-filling screen: while it scrolls, the activity's page navigation follows the page
 * in view.
 */
public class FormScrollView extends ScrollView {
	private FormFillActivity activity;

	public FormScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFormFillActivity(FormFillActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (activity != null)
			activity.updatePageNumber();
	}
}
