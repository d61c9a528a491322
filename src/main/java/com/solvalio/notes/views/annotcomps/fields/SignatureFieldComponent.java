package com.solvalio.notes.views.annotcomps.fields;

import android.view.MotionEvent;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.views.annotcomps.widgets.WidgetComponent;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

/**
 * An unsigned signature field: a tap signs it with the signing key the host gave the view, into a
 * copy of the document saved under a name the user chooses.
 */
public class SignatureFieldComponent extends WidgetComponent {
	public SignatureFieldComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		if (!(pageView.getViewer() instanceof QPDFNotesView))
			return;
		QPDFNotesView host = (QPDFNotesView) pageView.getViewer();
		SigningInformation info = host.getSigningInformation();
		if (info == null)
			ViewUtils.showMessage(host.getActivity(), StringLookup.getString("nosigningkey"));
		else
			host.signAndSaveAs((SignatureField) getField(), info);
	}
}
