/*
 * A tap checks all of the document's signatures, then shows a validation dialog for this field's
 * signature widget. If the check throws an IOException, it is shown as an error and no dialog
 * opens.
 */
package com.solvalio.notes.views.annotcomps.fields;

import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.notes.dialogs.colors.SignatureValidationDialog;
import com.solvalio.notes.views.annotcomps.widgets.WidgetComponent;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

import java.io.IOException;

/** A signed signature field: a tap shows whether the signature is valid, who signed, when and why. */
public class SignedSignatureComponent extends WidgetComponent {
	public SignedSignatureComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		try {
			pageView.getPage().getDocument().checkSignatures();
			// The field is cast to SignatureWidget, so this widget's field must be one.
			new SignatureValidationDialog(getContext(), (SignatureWidget) getField()).show();
		} catch (IOException ex) {
			ViewUtils.showError(getController().getActivity(), ex);
		}
	}
}
