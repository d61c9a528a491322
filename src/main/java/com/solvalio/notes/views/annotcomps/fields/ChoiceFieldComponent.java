/*
 * Fills a choice field from a tap and does nothing when the field is read-only. A radio button
 * widget sets its field straight to that button's on value. Any other choice field opens a
 * single-choice dialog of its display options, titled with the alternate name or else the field
 * name. Every value change goes through change, which reports a PDFException and redraws the page.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.RadioButtonWidget;
import com.solvalio.android.pdf.form.field.ChoiceFieldBase;
import com.solvalio.android.pdf.form.field.RadioButtonField;
import com.solvalio.notes.views.annotcomps.widgets.WidgetComponent;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

/**
 * A choice filled in place: a tap on a radio button chooses it; a tap on a combo or list box
 * shows its options, and the one picked becomes the value.
 */
public class ChoiceFieldComponent extends WidgetComponent {
	public ChoiceFieldComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		if (getField().isReadOnly())
			return;
		if (annot instanceof RadioButtonWidget) {
			change(new Change() {
				@Override
				public void run() throws PDFException {
					((RadioButtonField) getField()).setValueInternal(((RadioButtonWidget) annot).getOnValue(), true, null);
				}
			});
			// Radio buttons stop here and never reach the options dialog.
			return;
		}
		final ChoiceFieldBase field = (ChoiceFieldBase) getField();
		final Vector options = field.getDisplayOptions();
		String[] items = new String[options.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = String.valueOf(options.get(i));
		// The checked row is the index of the current value among the options; indexOf gives -1
		// when the value is not listed, and then no row is checked.
		new AlertDialog.Builder(getContext()).setTitle(field.getAltFieldName() != null ? field.getAltFieldName() : field.getFieldName())
				.setSingleChoiceItems(items, options.indexOf(field.getValue()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, final int which) {
						// The dialog is dismissed first; the picked row index selects the option,
						// and its string form becomes the value.
						d.dismiss();
						change(new Change() {
							@Override
							public void run() throws PDFException {
								field.setValueChecked(String.valueOf(options.get(which)), false, true, null);
							}
						});
					}
				}).show();
	}
}
