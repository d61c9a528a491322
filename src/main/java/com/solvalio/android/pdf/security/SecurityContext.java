package com.solvalio.android.pdf.security;

/**
 * What PdfObject.write and PdfObject.decrypt are given to encrypt or decrypt an object: the
 * cipher for strings and the cipher for stream data.
 */
public interface SecurityContext {
	StreamCipher getCipher();

	StreamCipher getStreamCipher();
}
