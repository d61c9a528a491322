/*
 * Encrypts and decrypts with RC4 keyed by CryptFilter.objectKey without the AES salt; RC4 is
 * symmetric, so decrypt is encrypt, and streams are decrypted as they are read.
 */
package com.solvalio.android.pdf.encryption;

import com.solvalio.android.pdf.ccitt.DecryptInputStream;
import com.solvalio.android.pdf.ccitt.RC4Cipher;

import java.io.InputStream;

/** The RC4 crypt filter (/V2, and the whole of security handlers V1 and V2). */
public class RC4CryptFilter extends CryptFilter {
	public RC4CryptFilter(int lengthBits, byte[] key) {
		super(lengthBits, key);
	}

	@Override
	public byte[] encrypt(int n, int g, byte[] data) {
		// Each call starts a new cipher, so every object's bytes begin at the start of its key
		// stream.
		byte[] key = objectKey(n, g, false);
		byte[] out = new byte[data.length];
		new RC4Cipher(key, 0, key.length).crypt(data, out);
		return out;
	}

	@Override
	public byte[] decrypt(int n, int g, byte[] data) {
		return encrypt(n, g, data);
	}

	@Override
	public InputStream decryptStream(int n, int g, InputStream in) {
		byte[] key = objectKey(n, g, false);
		return new DecryptInputStream(in, key, key.length);
	}
}
