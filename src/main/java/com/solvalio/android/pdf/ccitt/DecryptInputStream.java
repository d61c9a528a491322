package com.solvalio.android.pdf.ccitt;

import java.io.IOException;
import java.io.InputStream;

public class DecryptInputStream extends AbstractBufferedStream {

	private RC4Cipher cipher;
	private byte[] key;
	private int keyLength;

	public DecryptInputStream(InputStream input, byte[] key, int keyLength) {
		super(input);
		this.key = key;
		this.keyLength = keyLength;

		cipher = new RC4Cipher(key, 0, keyLength);
	}

	/**
	 * Fill the buffer based on a decrypted block of bytes
	 * 
	 * @param buffer
	 *            The buffer
	 */
	@Override
	protected int fill(byte[] buffer) throws IOException {

		int amtRead = source.read(buffer);

		if (amtRead > 0) {
			cipher.cryptLength(buffer, buffer, amtRead);
		}

		return amtRead;
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();

		// restart the encryption
		cipher = new RC4Cipher(key, 0, keyLength);
	}
}
