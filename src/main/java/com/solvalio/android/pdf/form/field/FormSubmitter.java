package com.solvalio.android.pdf.form.field;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.AcroForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class responsible for actually submitting the form data to the
 * specified location.
 */
public class FormSubmitter {

	static public interface SubmitCallback {
		public void writeRequestBody(OutputStream stream) throws IOException,
				PDFException;

		public void handleResponse(int contentLength, String contentType,
				InputStream stream) throws PDFException;
		
		public boolean isAvailable();
	}

	/**
	 * Submits the form to the action's submit URL, by mail or by URL. When the
	 * callback reports that it is available, the user is asked for confirmation first.
	 * @throws PDFException if the submit URL uses FTP
	 */
	static public void submitForm(final SubmitFormAction action, final AcroForm form, final SubmitCallback callback,
			final String productName, final Activity activity, final String docName) throws PDFException {
		// Get the submit url
		final String submitURL = action.getSubmitURL();
		if (submitURL == null || submitURL.length() == 0) {
			return;
		}

		// Handle mail submit
		if (submitURL.toLowerCase().startsWith("mailto")) { //$NON-NLS-1$
			// Submit directly, or show the warning message and submit on confirmation.
			if (!callback.isAvailable()) {
				new SendFormTask(form, callback, productName, activity, action, docName).execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(StringLookup.getString("warningrequired")); //$NON-NLS-1$
				builder.setPositiveButton(StringLookup.getString("proceed"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SendFormTask(form, callback, productName, activity, action, docName).execute();
					}
				});
				builder.setNegativeButton(StringLookup.getString("cancel"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		} else if (submitURL.toLowerCase().startsWith("ftp")) { //$NON-NLS-1$
			throw new PDFException("Submit by FTP is not supported yet.");
		} else {
			// Submit directly, or show the warning message and submit on confirmation.
			if (!callback.isAvailable()) {
				new SubmitFormTask2(form, callback, productName, activity, submitURL, action).execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(StringLookup.getString("warningrequired")); //$NON-NLS-1$
				builder.setPositiveButton(StringLookup.getString("proceed"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SubmitFormTask2(form, callback, productName, activity, submitURL, action).execute();
					}
				});
				builder.setNegativeButton(StringLookup.getString("cancel"), new DialogInterface.OnClickListener() { //$NON-NLS-1$
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	}
}
