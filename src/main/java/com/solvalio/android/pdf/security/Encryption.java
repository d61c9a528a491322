package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.encryption.StandardSecurityHandler;

/**
 * A new encryption for a document being saved: 128-bit keys, RC4 (mode 0) or AES (mode 1).
 */
public class Encryption extends SecurityHandler {
	public static final int RC4_128 = 0;
	public static final int AES_128 = 1;

	public Encryption(String userPassword, String ownerPassword, PDFPermissions permissions, byte[] documentId, int mode) {
		handler = new StandardSecurityHandler(ownerPassword, userPassword, permissions, documentId, mode);
	}
}
