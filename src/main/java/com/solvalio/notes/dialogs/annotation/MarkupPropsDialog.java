/*
 * Properties dialog for text markup annotations. For highlights it replaces the inherited
 * properties pane with a single row that holds a color label and the color button, and every other
 * markup type falls back to the parent pane. When saving defaults it branches on the same markup
 * type string and copies color and alpha into the highlight, strikeout or underline settings. Any
 * other type leaves all settings untouched.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.annotations.markup.MarkupAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.StrikethroughAnnotSettings;
import com.solvalio.notes.settings.UnderlineAnnotSettings;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class MarkupPropsDialog extends AnnotationPropsDialog {
	public MarkupPropsDialog(Activity ctx, AnnotComponent annotComp, boolean bJustAdded) {
		super(ctx, annotComp, bJustAdded);
	}

	@Override
	protected ViewGroup getPropsPane() {
		// highlight
		if ("Highlight".equals(((MarkupAnnotation) m_Annot).getMarkupType())) {
			// The pane is built once and cached in vgPropsPane, so later calls return the same
			// view tree and the color button is attached to a parent only once.
			if (vgPropsPane == null) {
				int buttonWidth = ViewUtils.dpToPx(ViewUtils.BUTTON_WIDTH, getContext());
				int buttonHeight = ViewUtils.dpToPx(ViewUtils.BUTTON_HEIGHT, getContext());
				int rowSpacing = ViewUtils.dpToPx(2, getContext());
				
				FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				
				vgPropsPane = new LinearLayout(getContext());
				((LinearLayout) vgPropsPane).setOrientation(LinearLayout.VERTICAL);
				vgPropsPane.setLayoutParams(fllp);
				
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The row gets the tab padding on its left, top and right sides, and only the
				// small row gap below it.
				llp.setMargins(mTabPadding, mTabPadding, mTabPadding, rowSpacing);
				LinearLayout llColor = new LinearLayout(getContext());
				llColor.setLayoutParams(llp);

				llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// With weight 1 the label takes the leftover width, and the 120 dp right margin
				// keeps space before the fixed-size button.
				llp.rightMargin = ViewUtils.dpToPx(120, getContext());
				llp.weight = 1;
				TextView tvTextColor = new TextView(getContext());
				tvTextColor.setText(StringLookup.get("color"));
				tvTextColor.setTextColor(Color.LTGRAY);
				tvTextColor.setLayoutParams(llp);
				tvTextColor.setGravity(Gravity.CENTER_VERTICAL);
				llColor.addView(tvTextColor);

				// Weight 0 keeps the color button at its standard dp size instead of sharing the
				// leftover width.
				llp = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
				llp.weight = 0;
				getBColor().setLayoutParams(llp);				
				llColor.addView(getBColor());
				((LinearLayout) vgPropsPane).addView(llColor);
			}
			return vgPropsPane;
		} else {
			// Strikeout, underline and other markup types use the parent's pane unchanged.
			return super.getPropsPane();
		}
	}

	@Override
	protected void updateAnnotDefaults() {
		// Types are matched with a case-sensitive equals, so a type string such as "highlight" in
		// lower case matches no branch and changes no defaults.
		if ("Highlight".equals(((MarkupAnnotation) m_Annot).getMarkupType())) {
			// highlight
			if (HighlightAnnotSettings.IS_SAVEAS_DEFAULT) {
				// Alpha is stored next to the color, so a color of 0x80FFFF00 gives ALPHA 128.
				HighlightAnnotSettings.COLOR = m_Annot.getColor();
				HighlightAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		} else if ("StrikeOut".equals(((MarkupAnnotation) m_Annot).getMarkupType())) {
			// strikethrough
			if (StrikethroughAnnotSettings.IS_SAVEAS_DEFAULT) {
				StrikethroughAnnotSettings.COLOR = m_Annot.getColor();
				StrikethroughAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		} else if ("Underline".equals(((MarkupAnnotation) m_Annot).getMarkupType())) {
			// underline
			if (UnderlineAnnotSettings.IS_SAVEAS_DEFAULT) {
				UnderlineAnnotSettings.COLOR = m_Annot.getColor();
				UnderlineAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
			}
		}
	}
}
