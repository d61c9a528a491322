/*
 * Base for every form row: a RelativeLayout with a label on top and a subclass-supplied input view
 * below it. The constructor builds both views, so getRowField and getRowFieldLayoutHeight run
 * before any subclass constructor body. setField binds the PDF field and sets the label.
 * Subclasses then load the field's value into their view, reset restores defaults, and
 * updateWidget writes the view's value back to the field.
 */
package com.solvalio.notes.fields;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.notes.FormFillActivity;
import com.solvalio.viewer.tile.ViewUtils;

public abstract class FormFieldRow extends RelativeLayout {
	/**
	 * The label's view id, which the input view's BELOW rule refers to.
	 */
	private static int labelId = 1;
	private static int fieldId = 2;
	protected TextView mRowLabel;
	protected BaseFormField mField;
	
	public FormFieldRow(Context context) {
		super(context);
		// Side margins go on the left and right, and row spacing only below.
		setPadding(getSideMargin(), 0, getSideMargin(), getRowSpace());
		this.setLayoutParams(new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT));
		LayoutParams labelLayout = new LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(getRowLabel(), labelLayout);
		// The subclass supplies the height, for example WRAP_CONTENT for check boxes, or the fixed
		// row height otherwise.
		LayoutParams rowValueLayout = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, getRowFieldLayoutHeight());
		rowValueLayout.addRule(RelativeLayout.BELOW, getRowLabel().getId());
		// This runs during superclass construction, so subclasses create their view lazily in
		// getRowField. An initializer on their view field would replace the attached view after
		// this call.
		addView(getRowField(), rowValueLayout);
	}
	
	private TextView getRowLabel() {
		if (mRowLabel == null) {
			mRowLabel = new TextView(getContext());
			mRowLabel.setSingleLine(true);
			mRowLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			mRowLabel.setTextColor(Color.parseColor("#33b5e5"));
			mRowLabel.setId(labelId);
		}
		return mRowLabel;
	}
	
	public BaseFormField getField() {
		return mField;
	}
	
	public abstract View getRowField();
	
	public int getRowFieldLayoutHeight() {
		return getRowHeight();
	}

	public int getRowHeight() {
		// The ViewUtils sizes are in dp and are converted to pixels for the device density.
		return ViewUtils.dpToPx(ViewUtils.ROW_HEIGHT, getContext());
	}
	
	public int getRowSpace() {
		return ViewUtils.dpToPx(ViewUtils.ROW_SPACE, getContext());
	}

	public int getSideMargin() {
		return ViewUtils.dpToPx(ViewUtils.SIDE_MARGIN, getContext());
	}
	
	public abstract void reset() throws PDFException;
	
	public void setField(BaseFormField field, FormFillActivity activity) {
		mField = field;
		// Prefer the alternate name, fall back to the field name
		String label = field.getAltFieldName();
		if (GeometryUtils.isBlank(label)) {
			label = field.getFieldName();
		}
		// When both names are blank, the label keeps its previous text.
		if (!GeometryUtils.isBlank(label)) {
			getRowLabel().setText(label);
		}
	}
	
	/**
	 * done is passed through unchanged to the PDF field's update calls.
	 */
	public abstract void updateWidget(Integer[] done) throws PDFException;
}
