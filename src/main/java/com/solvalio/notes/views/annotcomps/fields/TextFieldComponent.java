/*
 * Edits a text field through an EditText laid over the field's screen rectangle, in the page
 * view's parent. A tap creates the editor holding the field's current value. Done clears the
 * viewer's annotation selection, and deselected then reads the text, removes the editor and
 * commits the value through change. The editor is non-null only while the overlay is showing.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.form.field.TextFieldImpl;
import com.solvalio.notes.views.annotcomps.widgets.WidgetComponent;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A text field filled in place: a tap puts an editor over the field with its value; Done (or
 * leaving the field) commits the text, which runs the field's keystroke, validate, format and
 * calculate scripts.
 */
public class TextFieldComponent extends WidgetComponent implements TextView.OnEditorActionListener {
	private EditText editor;

	public TextFieldComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	public EditText getEditor() {
		return editor;
	}

	@Override
	public void singleTap(android.view.MotionEvent e) {
		// A second tap while editing opens no second editor, and a read-only field opens none.
		if (editor != null || getField().isReadOnly())
			return;
		TextFieldImpl field = (TextFieldImpl) getField();
		editor = new EditText(getContext());
		editor.setText(field.getValue());
		// The editor is single-line only when the field is not multi-line, so multi-line fields
		// accept line breaks.
		editor.setSingleLine(!field.isMultiLine());
		editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editor.setOnEditorActionListener(this);
		editor.setPadding(2, 0, 2, 0);
		RectF r = getScreenLocation();
		// The width follows the field, but the height is at least the editor's minimum height, so
		// a field shorter than an EditText still gets a usable box.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(r.width()), Math.max(Math.round(r.height()), editor.getMinimumHeight()));
		lp.leftMargin = Math.round(r.left);
		lp.topMargin = Math.round(r.top);
		((ViewGroup) pageView.getParent()).addView(editor, lp);
		editor.requestFocus();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			getController().getViewer().clearAnnotationSelection();
			return true;
		}
		return false;
	}

	/** The selection went: the text typed is committed. */
	@Override
	public void deselected() {
		if (editor == null)
			return;
		// The text is read, and editor set to null, before the change, so a repeated deselect
		// commits nothing a second time.
		final String text = editor.getText().toString();
		((ViewGroup) editor.getParent()).removeView(editor);
		editor = null;
		change(new Change() {
			@Override
			public void run() throws PDFException {
				((TextFieldImpl) getField()).commitValueChecked(text, true, true, false, null);
			}
		});
	}
}
