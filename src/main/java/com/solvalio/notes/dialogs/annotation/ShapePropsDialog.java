/*
 * Base dialog for shape annotations that adds interior (fill) color editing to the parent's
 * annotation properties. initProps records whether the annotation has a fill and what its opaque
 * RGB is. The fill button opens a color picker, and when the picker is dismissed the pick is
 * stored in mNewInternalColor. updateAnnot compares that pending value with the recorded one and
 * either sets a new fill or disables the fill. The props pane puts border color and width on one
 * row and fill color and transparency on a second; it is built once and cached.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.annotations.markup.BaseAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.colors.ColorPickerDialog;
import com.solvalio.notes.views.buttons.ColorButton;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class ShapePropsDialog extends AnnotationPropsDialog {
	protected TextView tvInternalColor;
	protected ColorButton bInternalColor;
	/**
	 * Snapshot taken in initProps; updateAnnot compares the pending fill against these two values
	 * to decide whether the fill changed.
	 */
	protected boolean initHasInternalColor;
	protected Integer initInternalColor;
	/**
	 * Pending fill chosen by the user. Null means no fill, which turns off an existing interior
	 * color when updateAnnot runs.
	 */
	protected Integer mNewInternalColor;
	
	public ShapePropsDialog(Activity ctx, AnnotComponent annotComp, boolean bJustAdded) {
		super(ctx, annotComp, bJustAdded);
	}

	/**
	 * Creates the fill button on first use, with this dialog as its click listener so that onClick
	 * can route the click to the color picker.
	 */
	public Button getBInternalColor() {
		if (bInternalColor == null) {
			bInternalColor = new ColorButton(getContext());
			bInternalColor.setOnClickListener(this);
		}
		return bInternalColor;
	}

	/**
	 * Returns 250 dp whatever screen height is passed in.
	 */
	protected int getMaxHeight(int screenHeight) {
		return ViewUtils.dpToPx(250, getContext());
	}

	protected int getMinWidth() {
		return ViewUtils.dpToPx(230, getContext());
	}
	
	@Override
	protected ViewGroup getPropsPane() {
		if (vgPropsPane == null) {
			vgPropsPane = new LinearLayout(getContext());
			((LinearLayout) vgPropsPane).setOrientation(LinearLayout.VERTICAL);
	
			int buttonWidth = ViewUtils.dpToPx(ViewUtils.BUTTON_WIDTH, getContext());
			int buttonHeight = ViewUtils.dpToPx(ViewUtils.BUTTON_HEIGHT, getContext());
			int padding = ViewUtils.dpToPx(5, getContext());
			int rowSpacing = ViewUtils.dpToPx(3, getContext());
	
			TextView tvBorder = new TextView(getContext());
			TextView tvFill = new TextView(getContext());
			tvBorder.setTextColor(Color.LTGRAY);
			tvFill.setTextColor(Color.LTGRAY);
			tvBorder.setText(StringLookup.get("border"));
			tvFill.setText(StringLookup.get("fill"));
	
			// Both labels are measured first so the column can take the width of the wider one
			// plus padding, which lines up the controls after them. For example, widths of 40 and
			// 52 px with 10 px padding give 62 px for both labels.
			tvBorder.measure(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
			tvFill.measure(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
			int labelWidth = Math.max(tvBorder.getMeasuredWidth(), tvFill.getMeasuredWidth()) + padding;
			tvBorder.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			tvFill.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
	
			TextView tvWidth = new TextView(getContext());
			TextView tvTransparency = new TextView(getContext());
			tvWidth.setTextColor(Color.LTGRAY);
			tvTransparency.setTextColor(Color.LTGRAY);
			tvWidth.setText(StringLookup.get("width"));
			tvTransparency.setText(StringLookup.get("transparencypercent"));
	
			tvWidth.measure(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
			tvTransparency.measure(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT);
			// The same sizing is applied to the second label column, width and transparency.
			labelWidth = Math.max(tvWidth.getMeasuredWidth(), tvTransparency.getMeasuredWidth()) + padding;
			tvWidth.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			tvTransparency.setLayoutParams(new LinearLayout.LayoutParams(labelWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
	
			// Both color buttons share the standard button size and a right margin of half the
			// padding.
			getBColor().setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
			getBInternalColor().setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
			((LinearLayout.LayoutParams) getBColor().getLayoutParams()).rightMargin = padding / 2;
			((LinearLayout.LayoutParams) getBInternalColor().getLayoutParams()).rightMargin = padding / 2;
			
			// The border width and transparency fields are fixed at 70 dp wide.
			getEtBorderWidth().setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(70, getContext()),
					LinearLayout.LayoutParams.WRAP_CONTENT)));
			getEtTransparency().setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(70, getContext()),
					LinearLayout.LayoutParams.WRAP_CONTENT)));

			// Only the first row gets the tab padding on top; the second row uses just the side
			// padding and the row gap.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.leftMargin = mTabPadding;
			llp.topMargin = mTabPadding;
			llp.rightMargin = mTabPadding;
			llp.bottomMargin = rowSpacing;
			LinearLayout ll1 = new LinearLayout(getContext());
			ll1.setLayoutParams(llp);
			ll1.addView(tvBorder);
			ll1.addView(getBColor());
			ll1.addView(tvWidth);
			ll1.addView(getEtBorderWidth());
			((LinearLayout) vgPropsPane).addView(ll1);
	
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.leftMargin = mTabPadding;
			llp.rightMargin = mTabPadding;
			llp.bottomMargin = rowSpacing;
			LinearLayout ll2 = new LinearLayout(getContext());
			ll2.setLayoutParams(llp);
			ll2.addView(tvFill);
			ll2.addView(getBInternalColor());
			ll2.addView(tvTransparency);
			ll2.addView(getEtTransparency());
			((LinearLayout) vgPropsPane).addView(ll2);
		}
		return vgPropsPane;
	}

	@Override
	protected void initProps() {
		super.initProps();
		
		// The parent's state is initialised first, then the fill state is snapshotted from the
		// annotation.
		initHasInternalColor = ((BaseAnnotation) m_Annot).hasInteriorColor();
		if (initHasInternalColor) {
			int color = ((BaseAnnotation) m_Annot).getInternalColor();
			// Alpha is dropped so the stored fill is opaque; for example, 0x80FF0000 becomes
			// 0xFFFF0000. updateAnnot compares the pending value against this opaque value.
			initInternalColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
			mNewInternalColor = initInternalColor;
			// Tints the button background by multiplying it with the fill color, and clears the
			// button's text.
			getBInternalColor().getBackground().setColorFilter(initInternalColor.intValue(), PorterDuff.Mode.MULTIPLY);
			getBInternalColor().setText("");
		} else {
			// Without a fill, both values are null, so updateAnnot changes nothing unless a color
			// is picked.
			initInternalColor = null;
			mNewInternalColor = null;
			((ColorButton) getBInternalColor()).setNoColor();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(getBInternalColor())) {
			// A new picker is created on each click, and its result is read only when the picker
			// is dismissed.
			final ColorPickerDialog b = new ColorPickerDialog(getContext(), true);
			b.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Only a confirmed pick changes the pending fill. A null pick means no fill
					// and switches the button to its no-color look.
					if (b.isNewColorSelected()) {
						mNewInternalColor = b.getSelectedColor();
						if (mNewInternalColor != null) {
							bInternalColor.setColor(mNewInternalColor);
						} else {
							bInternalColor.setNoColor();
						}
					}
				}
			});
			b.show();
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * Sets the pending fill directly, without updating the button's look.
	 */
	public void setNewInternalColor(Integer newInternalColor) {
		mNewInternalColor = newInternalColor;
	}
	
	@Override
	protected boolean updateAnnot() {
		// The parent's changes are applied first and their flag is kept, so the result is true if
		// either part changed the annotation.
		boolean bUpdated = super.updateAnnot();

		// A null pending fill means no fill: if the annotation had one, the else branch disables
		// it; if it never had one, nothing changes.
		if (mNewInternalColor != null) {
			// Writes the fill when there was none before or when the color differs.
			// initInternalColor is non-null whenever the second test runs, because that test is
			// reached only when initHasInternalColor is true.
			if (!initHasInternalColor || !initInternalColor.equals(mNewInternalColor)) {
				((BaseAnnotation) m_Annot).setInternalColor(mNewInternalColor);
				bUpdated = true;
			}
		} else if (initHasInternalColor) {
			((BaseAnnotation) m_Annot).setInteriorColorEnabled(false);
			bUpdated = true;
		}

		return bUpdated;
	}
}
