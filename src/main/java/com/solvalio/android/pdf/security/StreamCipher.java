package com.solvalio.android.pdf.security;

import com.solvalio.android.pdf.PDFException;

import java.io.InputStream;

/**
 * Encrypts and decrypts the strings and stream data of one indirect object; the object number
 * and generation select the object key.
 */
public interface StreamCipher {
	byte[] encrypt(int n, int g, byte[] data) throws PDFException;

	byte[] decrypt(int n, int g, byte[] data) throws PDFException;

	InputStream decryptStream(int n, int g, InputStream in) throws PDFException;
}
