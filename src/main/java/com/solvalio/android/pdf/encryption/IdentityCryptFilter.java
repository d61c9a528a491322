/*
 * Passes data and streams through unchanged; the base constructor gets no key, so its file key is
 * empty and objectKey is not used here.
 */
package com.solvalio.android.pdf.encryption;

import java.io.InputStream;

/** The /Identity crypt filter: data is not encrypted. */
public class IdentityCryptFilter extends CryptFilter {
	public IdentityCryptFilter() {
		super(0, null);
	}

	@Override
	public byte[] encrypt(int n, int g, byte[] data) {
		return data;
	}

	@Override
	public byte[] decrypt(int n, int g, byte[] data) {
		return data;
	}

	@Override
	public InputStream decryptStream(int n, int g, InputStream in) {
		return in;
	}
}
