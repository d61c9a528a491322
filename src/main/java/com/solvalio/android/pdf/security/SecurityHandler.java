package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.encryption.StandardSecurityHandler;
import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * The security handler of an encrypted document (the /Standard filter): it checks the password
 * and gives the ciphers that decrypt the objects as they are read and encrypt them on saving.
 */
public class SecurityHandler implements SecurityContext {
	protected StandardSecurityHandler handler;

	protected SecurityHandler() {
	}

	public SecurityHandler(PdfDictionary encryptDict, IPassword password, byte[] documentId) throws PDFException {
		handler = new StandardSecurityHandler(encryptDict, password, documentId);
	}

	@Override
	public StreamCipher getCipher() {
		return handler.getStringFilter();
	}

	@Override
	public StreamCipher getStreamCipher() {
		return handler.getStreamFilter();
	}

	public PDFPermissions getPermissions() throws PDFException {
		return handler.createPermissions();
	}

	/** The /Encrypt dictionary. */
	public PdfDictionary getDictionary() {
		return handler.getEncryptDictionary();
	}
}
