/*
 * Works as a save dialog that signs the document in a given field as it writes it, and refuses to
 * overwrite the file already signed. Picking an existing file and typing an existing name both go
 * through overwriteSelected, which shows a notice when the target path equals signedFile's path
 * and otherwise asks to confirm. Confirmed and new-file saves end in save, which hands the signing
 * data and path to the SignHandler.
 */
package com.solvalio.viewer.filedialog;

import android.app.AlertDialog;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;

import java.io.File;

public class SignatureSaveDialog extends FileSaveDialog {

	/** A save handler that can also sign: the copy is signed in the given field as it is written. */
	public interface SignHandler extends SaveHandler {
		void signAndSave(SigningInformation signingInfo, SignatureField field, String path);
	}

	private SignatureField signatureField;
	private SigningInformation signingInfo;
	private File signedFile;

	public SignatureSaveDialog(SignatureField field, SigningInformation signingInfo, SignHandler signHandler, File dir, String defaultName,
			File signedFile) {
		super(signHandler, dir, defaultName);
		this.signatureField = field;
		this.signingInfo = signingInfo;
		this.signedFile = signedFile;
	}

	protected void overwriteSelected() {
		// The paths are compared as exact strings; a null signedFile turns the check off.
		if (null != signedFile && m_SelectedFile.getPath().equals(signedFile.getPath())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

			builder.setMessage(StringLookup.get("CannotSaveSignedDocument"));
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		} else {
			super.overwriteSelected();
		}
	}

	
	/**
	 * The cast holds because the constructor only accepts a SignHandler.
	 */
	protected void save(String filepath) {
		((SignHandler) mHandler).signAndSave(signingInfo, signatureField, filepath);
	}

}
