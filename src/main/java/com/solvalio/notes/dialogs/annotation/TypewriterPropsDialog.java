/*
 * Properties dialog for typewriter annotations, built on the free-text dialog. It shows a
 * scrollable pane with rows for text color, text size and font, and initProps loads those values
 * plus the contents from the annotation. updateAnnot writes back each value that differs. It
 * deletes the annotation when the contents are blank, and resizes the box to its text after
 * contents, font or size change. Saved defaults take the font name, size and text color from the
 * annotation.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.annotations.markup.FreeTextBox;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.notes.settings.TypewriterAnnotSettings;
import com.solvalio.notes.views.buttons.ColorButton;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class TypewriterPropsDialog extends FreeTextAnnotDialog {
	public TypewriterPropsDialog(Activity ctx, AnnotComponent annotComp, boolean bJustAdded) {
		super(ctx, annotComp, bJustAdded);
	}

	@Override
	protected int getMinWidth() {
		return ViewUtils.dpToPx(180, getContext());
	}

	@Override
	protected ViewGroup getPropsPane() {
		// Built once and cached. The rows go into a vertical layout, which is wrapped in a
		// ScrollView at the end so the pane can scroll when it is taller than the dialog.
		if (vgPropsPane == null) {
			int nButtonWidth = ViewUtils.dpToPx(ViewUtils.BUTTON_WIDTH, getContext());
			int nButtonHeight = ViewUtils.dpToPx(ViewUtils.BUTTON_HEIGHT, getContext());
			int rowSpacing = ViewUtils.dpToPx(2, getContext());
			
			FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			
			LinearLayout vgPropertiesLayer = new LinearLayout(getContext());
			vgPropertiesLayer.setOrientation(LinearLayout.VERTICAL);
			vgPropertiesLayer.setLayoutParams(fllp);

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(mTabPadding, mTabPadding, mTabPadding, rowSpacing);
			LinearLayout llColor = new LinearLayout(getContext());
			llColor.setLayoutParams(llp);

			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.weight = 1;
			TextView tvColor = new TextView(getContext());
			tvColor.setText(StringLookup.get("color"));
			// The label fills the row by weight, leaving 120 dp before the fixed-size color
			// button.
			llp.rightMargin = ViewUtils.dpToPx(120, getContext());
			tvColor.setTextColor(Color.LTGRAY);
			tvColor.setLayoutParams(llp);
			tvColor.setGravity(Gravity.CENTER_VERTICAL);
			llColor.addView(tvColor);

			llp = new LinearLayout.LayoutParams(nButtonWidth, nButtonHeight);
			llp.weight = 0;
			getBTextColor().setLayoutParams(llp);
			llColor.addView(getBTextColor());
			vgPropertiesLayer.addView(llColor);

			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(mTabPadding, 0, mTabPadding, rowSpacing);
			LinearLayout llTextSize = new LinearLayout(getContext());
			llTextSize.setLayoutParams(llp);

			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.weight = 1;
			TextView tvTextSize = new TextView(getContext());
			tvTextSize.setText(StringLookup.get("textsize"));
			tvTextSize.setTextColor(Color.LTGRAY);
			tvTextSize.setLayoutParams(llp);
			tvTextSize.setGravity(Gravity.CENTER_VERTICAL);
			llTextSize.addView(tvTextSize);

			// The size field is 70 dp wide with weight 0, so only the label stretches across the
			// row.
			LinearLayout.LayoutParams lpTextSize = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(70, getContext()),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			getEtTextSize().setLayoutParams(lpTextSize);
			lpTextSize.weight = 0;
			getEtTextSize().setLayoutParams(lpTextSize);
			llTextSize.addView(getEtTextSize());
			vgPropertiesLayer.addView(llTextSize);

			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(mTabPadding, 0, mTabPadding, mTabPadding);
			LinearLayout llTextFont = new LinearLayout(getContext());
			llTextFont.setLayoutParams(llp);

			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.weight = 1;
			TextView tvTextFont = new TextView(getContext());
			tvTextFont.setText(StringLookup.get("textfont"));
			tvTextFont.setTextColor(Color.LTGRAY);
			tvTextFont.setLayoutParams(llp);
			tvTextFont.setGravity(Gravity.CENTER_VERTICAL);
			llTextFont.addView(tvTextFont);

			// The font field is wider, at 110 dp, which is enough to show a display name such as
			// "Times New Roman".
			llp = new LinearLayout.LayoutParams(ViewUtils.dpToPx(110, getContext()), LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.weight = 0;
			getEtTextFont().setLayoutParams(llp);
			llTextFont.addView(getEtTextFont());
			vgPropertiesLayer.addView(llTextFont);

			// setFillViewport stretches the inner layout to the scroll view's height when the
			// content is shorter than that.
			vgPropsPane = new ScrollView(getContext());
			((ScrollView) vgPropsPane).setFillViewport(true);
			vgPropsPane.addView(vgPropertiesLayer);
		}

		return vgPropsPane;
	}

	@Override
	protected void initProps() {
		
		// The parent initProps is not called, so every initial value that updateAnnot compares
		// against is set here. The cast to int drops any fractional part of the font size.
		initTextSize = (int) ((FreeTextBox) m_Annot).getFontSize();
		getEtTextSize().setText(String.valueOf(initTextSize));

		initContents = m_Annot.getContents();
		// The initial and pending text colors both start from the annotation, so leaving the color
		// untouched causes no write.
		mNewTextColor = initTextColor = ((FreeTextBox) m_Annot).getTextColor();
		((ColorButton) getBTextColor()).setColor(initTextColor);
		
		// Maps the stored font name to a display name: "courier" becomes Courier, "times-roman"
		// becomes Times New Roman, and any other name becomes Helvetica.
		String f = ((FreeTextBox) m_Annot).getFontName();
		
		if (f.equals("courier")){
			initTextFont = "Courier";
		} else if (f.equals("times-roman")){
			initTextFont = "Times New Roman";
		}else {
			initTextFont = "Helvetica";
		}
		getEtTextFont().setText(initTextFont);
	}

	@Override
	protected boolean updateAnnot() {
		boolean bUpdated = false;
		boolean bResize = false;

		// Contents default to empty, so missing text counts as blank.
		String contents = "";
		
		if (etContents.getText() != null && etContents.getText().toString() != null)
			contents = etContents.getText().toString();
		
		// Contents are checked only when the contents field is attached to a parent view;
		// otherwise the annotation's text is left alone.
		if (etContents.getParent() != null) {
			// Blank contents delete the whole annotation and return false at once, which skips the
			// color, font and size updates.
			if (GeometryUtils.isBlank(contents) && m_Comp != null) {
				// delete the annotation when its contents are empty
				m_Comp.delete();
				return false;
			}
			if (!contents.equals(initContents)) {
				// Changed text also requests a resize, so the box fits the new text.
				setContents(contents);
				bUpdated = true;
				bResize = true;
			}
		}
		
		if (initTextColor != mNewTextColor) {
			((FreeTextBox) m_Annot).setTextColor(mNewTextColor);
			bUpdated = true;
		}
		
		// The field holds a display name such as "Courier", which is passed to setFont as it is. A
		// name equal to the initial display name skips the write.
		String f = etTextFont.getText().toString();
		if (!initTextFont.equals(f)) {
			((FreeTextBox) m_Annot).setFont(f);
			bUpdated = true;
			bResize = true;
		}
		
		// An entry that fails to parse, such as "12pt", leaves fontSize at initTextSize, so no
		// size change is recorded.
		int fontSize = initTextSize; // keep the current size by default
		try {
			fontSize = Integer.parseInt(etTextSize.getText().toString());
		}
		catch (NumberFormatException ex) {
			// Leave it, value entered must be not numeric
		}
		// The change and resize flags are set even when setFontSize throws NumberFormatException.
		if (initTextSize != fontSize) {
			try {
				((FreeTextBox) m_Annot).setFontSize(fontSize);
			}
			catch (NumberFormatException ex) {
				// ignored, the annotation is still marked as changed
			}
			bUpdated = true;
			bResize = true;
		}
		
		// The resize runs once, after all text-affecting changes, so the box is measured with the
		// final contents, font and size.
		if (bResize)
			((TypewriterAnnotation) m_Annot).resizeToText();
		
		return bUpdated;
	}
	
	@Override
	protected void updateAnnotDefaults() {
		// Values are read back from the annotation rather than from the fields, so FONT holds the
		// annotation's own font name, not the display name shown in the font field.
		if (TypewriterAnnotSettings.IS_SAVEAS_DEFAULT) {
			TypewriterAnnotSettings.FONT = ((TypewriterAnnotation) m_Annot).getFontName();
			TypewriterAnnotSettings.FONT_SIZE = ((TypewriterAnnotation) m_Annot).getFontSize();
			TypewriterAnnotSettings.TEXT_COLOR = ((TypewriterAnnotation) m_Annot).getTextColor();
		}
	}
}
