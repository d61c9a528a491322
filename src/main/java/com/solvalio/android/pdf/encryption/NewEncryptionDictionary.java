package com.solvalio.android.pdf.encryption;

import com.solvalio.android.pdf.objects.PdfDictionary;

/** An /Encrypt dictionary built for a document being encrypted; its strings are written as they are. */
public class NewEncryptionDictionary extends PdfDictionary {
	public NewEncryptionDictionary() {
		setEncryptOnWrite(false);
	}
}
