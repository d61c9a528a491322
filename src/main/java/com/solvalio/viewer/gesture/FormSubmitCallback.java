package com.solvalio.viewer.gesture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.field.AcroFormImpl;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.viewer.tile.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A form submission from the viewer: it sends the open document when the form asks for the whole
 * file, shows the server's answer, and has the user confirm a submission while required fields
 * are empty.
 */
public class FormSubmitCallback implements FormSubmitter.SubmitCallback {
	private final DocumentController controller;

	public FormSubmitCallback(DocumentController controller) {
		this.controller = controller;
	}

	@Override
	public void writeRequestBody(OutputStream stream) throws IOException, PDFException {
		controller.getDocument2().getWriter().save(stream, false, false);
	}

	@Override
	public void handleResponse(int contentLength, String contentType, InputStream stream) throws PDFException {
		try {
			final String answer = new String(stream.readAllBytes(), "UTF-8");
			if (answer.trim().length() > 0)
				controller.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ViewUtils.showMessage(controller.getActivity(), answer);
					}
				});
		} catch (IOException e) {
			throw new PDFException(e.getMessage());
		}
	}

	/** Whether a required field is empty (the user is then asked to confirm). */
	@Override
	public boolean isAvailable() {
		AcroFormImpl form = controller.getDocument2().getAcroForm();
		if (form != null)
			for (Object f : form.getFieldList())
				if (((FormField) f).isRequired() && ((FormField) f).isEmpty())
					return true;
		return false;
	}
}
