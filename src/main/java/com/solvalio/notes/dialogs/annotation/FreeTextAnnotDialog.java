/*
 * Builds the properties dialog for a free-text annotation on top of ShapePropsDialog, covering
 * border, fill and text colors, border width, transparency, text size, font and the contents tab.
 * initProps copies the annotation's values into the init* fields and the widgets. The user then
 * edits the widgets or the mNew* color fields. updateAnnot writes back only the values that differ
 * from the init* snapshot and reports whether anything changed. The font field cannot be typed
 * into: touches on it go to a gesture detector, and a single tap opens a font list. Canceling the
 * dialog for a just-added annotation deletes that annotation's component.
 */
package com.solvalio.notes.dialogs.annotation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.annotations.markup.BaseAnnotation;
import com.solvalio.android.pdf.annotations.markup.FreeTextBox;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.notes.dialogs.colors.ColorPickerDialog;
import com.solvalio.notes.dialogs.colors.FontSelectionDialog;
import com.solvalio.notes.settings.FreeTextAnnotSettings;
import com.solvalio.notes.views.FormattedEditText;
import com.solvalio.notes.views.UnEditableEditText;
import com.solvalio.notes.views.buttons.ColorButton;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

public class FreeTextAnnotDialog extends ShapePropsDialog implements View.OnClickListener, DialogInterface.OnCancelListener, View.OnTouchListener, GestureDetector.OnGestureListener {

	/**
	 * When true, updateAnnot refits the box height to its text and re-lays out the component after
	 * applying edits; it is set only through setGrowOnClose.
	 */
	private boolean growOnClose;	
	protected EditText etTextFont;
	protected EditText etTextSize;
	protected int initTextSize;
	private ViewGroup contentPane;
	protected int initTextColor;
	protected ColorButton bTextColor;
	/**
	 * Text color chosen so far; initProps sets it to initTextColor, and it changes only through
	 * the color picker or setNewTextColor.
	 */
	protected int mNewTextColor;
	/**
	 * Display names passed to the font selection dialog; each name initProps can produce is one of
	 * these entries.
	 */
	private static Vector<String> fontNames;
	protected GestureDetector m_GestureScanner;
	protected String initTextFont;
	int extraWidth;
	
	public FreeTextAnnotDialog(Activity context, AnnotComponent annotComp, boolean bJustAdded) {
		super(context, annotComp, bJustAdded);
		fontNames = new Vector<String>();
		fontNames.add("Courier"); //$NON-NLS-1$
		fontNames.add("Helvetica");//$NON-NLS-1$
		fontNames.add("Times New Roman"); //$NON-NLS-1$
		// Feeds the font field's touches to this dialog's OnGestureListener methods, of which only
		// onSingleTapUp acts.
		m_GestureScanner = new GestureDetector(this);
		//for a new annotation, open the contents tab and show the keyboard
		if(mJustAdded){
			// Posting defers the tab switch and keyboard request until after the constructor
			// returns, once the contents field can take focus.
			getEtContents().post(new Runnable() {
				
				@Override
				public void run() {
					getTabs().setCurrentTab(1);
					getEtContents().requestFocus();
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(getEtContents(), 0,null);
				}
			});
		}
		// a canceled new annotation gets deleted
		setOnCancelListener(this);
	}
	
	@Override
	public Button getBOk(){
		// For a new annotation, the first call creates an "add" button wired to this dialog's
		// onClick, which passes it on to the superclass; later calls and existing annotations use
		// the superclass button.
		if(mJustAdded && bOk==null){
			bOk = new Button(getContext());
			bOk.setText(StringLookup.getString("add"));
			bOk.setOnClickListener(this);
			return bOk;
		}else{
			return super.getBOk();
		}
		
	}

	@Override
	public void onClick(View view) {
		// Only the text color button is handled here; every other view goes to the superclass
		// handler.
		if (view.equals(bTextColor)){
			final ColorPickerDialog colorDialog = new ColorPickerDialog(getContext(), false);
			colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the picker without choosing a color leaves mNewTextColor and the
					// button unchanged.
					if(colorDialog.isNewColorSelected()){
						int newColor = colorDialog.getSelectedColor();
						mNewTextColor = newColor;
						bTextColor.setColor(newColor);	
					}
				}
			});
			colorDialog.show();
		}else{
			super.onClick(view);
		}

	}
	
	public Button getBTextColor() {
		// Created lazily and cached, so getPropsPane and initProps work on the same button
		// instance.
		if (bTextColor == null){
			bTextColor = new ColorButton(getContext());
			bTextColor.setOnClickListener(this);
		}
		return bTextColor;
	}
	
	public EditText getEtTextFont() {
		if (etTextFont == null){
			// Read-only, cursorless single-line field that acts as a picker: the touch listener
			// routes taps to the gesture detector, which opens the font dialog.
			etTextFont = new UnEditableEditText(getContext());
			etTextFont.setCursorVisible(false);
			etTextFont.setSingleLine(true);
			etTextFont.setText("Times"); //$NON-NLS-1$
			etTextFont.setEllipsize(TextUtils.TruncateAt.END);
			etTextFont.setOnTouchListener(this);
		}
		return etTextFont;
	}
	
	public EditText getEtTextSize() {
		if (etTextSize == null){
			// Built once with the arguments 1 and 128; updateAnnot parses whatever text it holds.
			etTextSize = new FormattedEditText(getContext(), 1, 128);
		}
		
		return etTextSize;
	}
	
	
	@Override
	protected int getMinWidth(){
		return ViewUtils.dpToPx(210, getContext());
	}
	
	@Override
	protected ViewGroup getPropsPane() {
		// Built once and cached: three rows of label, color button, label and number field,
		// followed by a right-aligned font row.
		if (vgPropsPane == null){
			vgPropsPane = new LinearLayout(getContext());
			((LinearLayout)vgPropsPane).setOrientation(LinearLayout.VERTICAL);
			
			int dp = ViewUtils.COLOR_BUTTON_WIDTH_DP;
			int sz = ViewUtils.dpToPx(dp, getContext());
			int small_dp = ViewUtils.COLOR_BUTTON_HEIGHT_DP;
			int small_sz = ViewUtils.dpToPx(small_dp, getContext());
			int dp5 = ViewUtils.dpToPx(5, getContext());


			//create and deploy the labels for the color buttons
			
			TextView borderCol = new TextView(getContext());
			TextView internalCol = new TextView(getContext());
			TextView textCol = new TextView(getContext());

			borderCol.setTextColor(Color.LTGRAY);
			internalCol.setTextColor(Color.LTGRAY);
			textCol.setTextColor(Color.LTGRAY);
			borderCol.setText(StringLookup.getString("border"));//$NON-NLS-1$
			internalCol.setText(StringLookup.getString("fill"));//$NON-NLS-1$
			textCol.setText(StringLookup.getString("text"));//$NON-NLS-1$
			borderCol.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			internalCol.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			textCol.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// The widest of the three color labels plus 5 dp becomes the width of all of them, so
			// the buttons after them start in one column; the number-field labels below get the
			// same treatment.
			int maxWidth = Math.max(borderCol.getMeasuredWidth(), internalCol.getMeasuredWidth());
			maxWidth = Math.max(maxWidth, textCol.getMeasuredWidth());
			
			maxWidth = maxWidth + dp5;
			
			borderCol.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			internalCol.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			textCol.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			//create and deploy the labels for the number fields
			TextView borderWidth = new TextView(getContext());
			TextView transparency = new TextView(getContext());
			TextView txtSize = new TextView(getContext());
			borderWidth.setTextColor(Color.LTGRAY);
			transparency.setTextColor(Color.LTGRAY);
			txtSize.setTextColor(Color.LTGRAY);
			borderWidth.setText(StringLookup.getString("width"));//$NON-NLS-1$
			transparency.setText(StringLookup.getString("transparencypercent"));//$NON-NLS-1$
			txtSize.setText(StringLookup.getString("size"));//$NON-NLS-1$
			borderWidth.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			transparency.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			txtSize.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			
			maxWidth = Math.max(borderWidth.getMeasuredWidth(), transparency.getMeasuredWidth());
			maxWidth = Math.max(maxWidth, txtSize.getMeasuredWidth());
			
			maxWidth = maxWidth+dp5;
			
			borderWidth.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			transparency.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			txtSize.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			//set the sizes for the buttons
			getBColor().setLayoutParams(new LinearLayout.LayoutParams(sz, small_sz));
			// All three color buttons share one size and a right margin of 5 dp / 2, using integer
			// division.
			getBInternalColor().setLayoutParams(new LinearLayout.LayoutParams(sz, small_sz));
			getBTextColor().setLayoutParams(new LinearLayout.LayoutParams(sz, small_sz));
			
			((LinearLayout.LayoutParams)getBColor().getLayoutParams()).rightMargin = dp5/2;
			((LinearLayout.LayoutParams)getBInternalColor().getLayoutParams()).rightMargin = dp5/2;
			((LinearLayout.LayoutParams)getBTextColor().getLayoutParams()).rightMargin = dp5/2;

			
			
			//set the sizes of the edittexts
			
			getEtBorderWidth().setLayoutParams(new LinearLayout.LayoutParams(new LayoutParams(ViewUtils.dpToPx(70, getContext()), LayoutParams.WRAP_CONTENT)));
			getEtTextSize().setLayoutParams(new LinearLayout.LayoutParams(new LayoutParams(ViewUtils.dpToPx(70, getContext()), LayoutParams.WRAP_CONTENT)));
			getEtTransparency().setLayoutParams(new LinearLayout.LayoutParams(new LayoutParams(ViewUtils.dpToPx(70, getContext()), LayoutParams.WRAP_CONTENT)));
			
			//lay out the first row
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only the first row gets a top margin, which separates the pane from the tab above;
			// later rows are spaced by their bottom margins.
			lp.leftMargin = mTabPadding;
			lp.topMargin = mTabPadding; 
			lp.rightMargin = mTabPadding;
			lp.bottomMargin = dp5;
			LinearLayout ll = new LinearLayout(getContext());
			ll.setLayoutParams(lp);
			ll.addView(borderCol);
			ll.addView(getBColor());
			ll.addView(borderWidth);
			ll.addView(getEtBorderWidth());
			((LinearLayout)vgPropsPane).addView(ll);
			
			//layout the second row
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = mTabPadding; 
			lp.rightMargin = mTabPadding;
			lp.bottomMargin = dp5;
			ll = new LinearLayout(getContext());
			ll.setLayoutParams(lp);
			ll.addView(internalCol);
			ll.addView(getBInternalColor());
			ll.addView(transparency);
			ll.addView(getEtTransparency());
			((LinearLayout)vgPropsPane).addView(ll);
			

			//layout the third row
			lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.leftMargin = mTabPadding; 
			lp.rightMargin = mTabPadding;
			lp.bottomMargin = dp5;
			ll = new LinearLayout(getContext());
			ll.setLayoutParams(lp);
			ll.addView(textCol);
			ll.addView(getBTextColor());
			ll.addView(txtSize);
			ll.addView(getEtTextSize());
			((LinearLayout)vgPropsPane).addView(ll);
			
			
			//set a layout for the bottom row
			TextView font = new TextView(getContext());
			font.setTextColor(Color.LTGRAY);
			font.setText(StringLookup.getString("font"));//$NON-NLS-1$


			font.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)font.getLayoutParams()).rightMargin = 3* dp5;
			
			// The font field is 110 dp wide, and longer names are ellipsized at the end.
			int fontFieldWidth = 110;
			getEtTextFont().setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(fontFieldWidth, getContext()), LayoutParams.WRAP_CONTENT));
			
			LinearLayout lastRow = new LinearLayout(getContext());
			// The font row is wrap-content with right gravity, so it sits against the pane's right
			// edge.
			lastRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams)lastRow.getLayoutParams()).gravity = Gravity.RIGHT;
			lastRow.addView(font);
			lastRow.addView(getEtTextFont());
			((LinearLayout)vgPropsPane).addView(lastRow);
		}
		return vgPropsPane;
	}
	
	@Override
	protected void initProps() {
		// The cast truncates the stored width, so 1.5 shows as 1; updateAnnot compares the parsed
		// text against this int.
		initBorderWidth = (int)m_Annot.getBorderWidth();
		getEtBorderWidth().setText(String.valueOf(initBorderWidth));
		
		initTextSize = (int)((FreeTextBox)m_Annot).getFontSize();
		getEtTextSize().setText(String.valueOf(initTextSize));
		
		initContents = m_Annot.getContents();
		
		int color = ((FreeTextBox)m_Annot).getBorderColor();	
		// Border and text colors are stored with alpha forced to 255, so a later comparison with
		// the mNew* values depends on RGB only; transparency is handled separately.
		initColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
		mNewColor = initColor;
		getBColor().setColor(initColor);
		
		color = ((FreeTextBox)m_Annot).getTextColor();	
		initTextColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
		mNewTextColor = initTextColor;
		((ColorButton)getBTextColor()).setColor(initTextColor);
		
		
		initHasInternalColor = ((FreeTextBox)m_Annot).hasFillColor();
		// A fill color is shown only if the annotation has one; otherwise both the init and new
		// fill values are null and the button shows no color.
		if (initHasInternalColor) {
			color = ((BaseAnnotation)m_Annot).getColor();
			initInternalColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
			mNewInternalColor = initInternalColor;
			((ColorButton)getBInternalColor()).setColor(initInternalColor);
		}else {
			initInternalColor = null;
			mNewInternalColor = null;
			((ColorButton)getBInternalColor()).setNoColor();
		}
		
		// The percentage is derived from the annotation color's alpha: alpha 255 gives 0, and
		// alpha 128 gives 100 - 50.2 = 49.8, truncated to 49.
		initTransparency =  (int)(100.0f - Color.alpha(m_Annot.getColor()) / 2.55f);
		getEtTransparency().setText(String.valueOf(initTransparency));
		
		String font = ((FreeTextBox)m_Annot).getFontName();
		// Maps the stored names "courier" and "times-roman" to their display names; any other
		// value, including an unknown one, is shown as Helvetica.
		if (font.equals("courier")){ //$NON-NLS-1$
			initTextFont = "Courier"; //$NON-NLS-1$
		}else if (font.equals("times-roman")){ //$NON-NLS-1$
			initTextFont = "Times New Roman"; //$NON-NLS-1$
		}else {
			initTextFont = "Helvetica"; //$NON-NLS-1$
		}
		getEtTextFont().setText(initTextFont);
	}
	
	@Override
	protected boolean updateAnnot() {
		// Becomes true as soon as any property is written back, and is the method's result.
		boolean updated = false;
		
		int transparency = 0;
		try {
		    // Text that does not parse counts as 0 percent, which is written back whenever
		    // initTransparency was not 0.
		    transparency = Integer.parseInt(etTransparency.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		
		try {
		    if (initTransparency != transparency) {
			// Converts the percentage back to alpha; for example, 40 percent gives 60 * 2.55 =
			// 153.
			float alpha = (100 - transparency) * 2.55f;
			
			try{
			m_Annot.setAlpha((int)alpha);
			}catch(NumberFormatException nfe){//do nothing
				}
			updated = true;
		    }
		}
		catch (NumberFormatException nfe) {
		    // do nothing
		}

		// Colors are compared as ints against the opaque snapshot taken in initProps.
		if (initColor != mNewColor) {
			((FreeTextBox)m_Annot).setBorderColor(mNewColor);
		    updated = true;
		}
		
		if (initTextColor != mNewTextColor){
			((FreeTextBox)m_Annot).setTextColor(mNewTextColor);
			updated = true;
		}
		
		// The display name in the field is compared against initTextFont, and if it differs, that
		// display name is passed to setFont.
		String newFont = etTextFont.getText().toString();
		if (!initTextFont.equals(newFont)){
			((FreeTextBox)m_Annot).setFont(newFont);
			updated = true;
		}

		int borderWidth = 0;
		try {
		    // As with transparency, unparseable width text counts as 0.
		    borderWidth = Integer.parseInt(etBorderWidth.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		
		try {
		    if (initBorderWidth != borderWidth) {
		    	try{
		    	m_Annot.setBorderWidth(borderWidth);
		    	}catch(NumberFormatException nfe){//do nothing
		    		}
		    	
			updated = true;
		    }
		}
		catch (NumberFormatException e) {
		    // do nothing
		}
		
		//size
		int size;
		try{
			size = Integer.parseInt(etTextSize.getText().toString());
		}catch(NumberFormatException e) {
			// Unparseable size text falls back to the initial size, so it never counts as a
			// change.
			size = initTextSize;
		}
		
		if (initTextSize != size){
			((FreeTextBox)m_Annot).setFontSize(size);
			updated = true;
		}

		// Contents are read only while the contents field is attached to a parent view; otherwise
		// they are left as they are.
		if (etContents.getParent() != null){
			String contents = ""; //$NON-NLS-1$
			if (etContents.getText() != null && etContents.getText().toString() != null){
				contents = etContents.getText().toString();
			}
			if (!contents.equals(initContents)){
				setContents(contents);
				updated = true;
			}
		}

		// A non-null new fill is applied when there was no fill before or the color differs; a
		// null new fill clears the fill flag only if the annotation had a fill.
		if (mNewInternalColor != null){
			if(!initHasInternalColor || !initInternalColor.equals(mNewInternalColor)){
				((BaseAnnotation)m_Annot).setColor(mNewInternalColor);
				updated = true;
			}
		}else if (initHasInternalColor){
			((FreeTextBox)m_Annot).setHasFillColor(false);
			updated = true;
		}
		
		// Runs after all properties are applied, so the height fits the new text and size; it does
		// not affect the returned flag.
		if (growOnClose && m_Comp != null){
			((FreeTextBox)m_Annot).fitHeightToText();
			m_Comp.requestLayout();
		}
		
		
		return updated;
	}

	
	
	public void setNewTextColor(int newTextColor) {
		mNewTextColor = newTextColor;
	}

	public void setGrowOnClose(boolean allowGrowOnClose) {
		growOnClose = allowGrowOnClose;
	}
	
	@Override
	protected void updateAnnotDefaults() {
		
		// Copies the annotation's current values into the static defaults only when saving as
		// default is enabled; the alpha comes from the annotation color.
		if (FreeTextAnnotSettings.IS_SAVEAS_DEFAULT){
			FreeTextAnnotSettings.BORDER_WIDTH = m_Annot.getBorderWidth();
			FreeTextAnnotSettings.BORDER_COLOR = ((FreeTextBox)m_Annot).getBorderColor();
			FreeTextAnnotSettings.HAS_FILL_COLOR = ((FreeTextBox)m_Annot).hasFillColor();
			FreeTextAnnotSettings.FILL_COLOR = m_Annot.getColor();
			FreeTextAnnotSettings.TEXT_COLOR = ((FreeTextBox)m_Annot).getTextColor();
			FreeTextAnnotSettings.FONT_SIZE = (int)((FreeTextBox)m_Annot).getFontSize();
			FreeTextAnnotSettings.FONT = ((FreeTextBox)m_Annot).getFontName();
			FreeTextAnnotSettings.ALPHA = Color.alpha(m_Annot.getColor());
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Opens the font list with the current field text as the preselected choice.
		final FontSelectionDialog fontDialog = new FontSelectionDialog(getContext(), etTextFont.getText().toString(), fontNames);
		fontDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				String str = ((FontSelectionDialog)dialog).getSelection();
				// A blank or empty selection leaves the field's text unchanged.
				if(!GeometryUtils.isBlank(str)){
					etTextFont.setText(str);
				}
			}
		});
		
		fontDialog.show();
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the font field is consumed or passed on according to the gesture
		// detector's result.
		return m_GestureScanner.onTouchEvent(event);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only a just-added annotation is removed on cancel; canceling edits to an existing one
		// leaves the component in place.
		if (mJustAdded && m_Comp != null){
			m_Comp.delete();
		}
	}
}
