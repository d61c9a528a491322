package com.solvalio.android.pdf.encryption;

import com.solvalio.android.pdf.ccitt.MD5Digest;
import com.solvalio.android.pdf.security.StreamCipher;

/**
 * A crypt filter of the standard security handler: it derives the key of each object from the
 * file key (PDF 1.7, 7.6.2, algorithm 1).
 */
public abstract class CryptFilter implements StreamCipher {
	protected final byte[] fileKey;

	protected CryptFilter(int lengthBits, byte[] key) {
		int n = key == null ? 0 : Math.min(Math.max(lengthBits / 8, 5), key.length);
		fileKey = new byte[n];
		if (n > 0)
			System.arraycopy(key, 0, fileKey, 0, n);
	}

	protected byte[] objectKey(int n, int g, boolean aes) {
		MD5Digest md5 = new MD5Digest();
		md5.updateBytes(fileKey);
		md5.update((byte) n);
		md5.update((byte) (n >> 8));
		md5.update((byte) (n >> 16));
		md5.update((byte) g);
		md5.update((byte) (g >> 8));
		if (aes)
			md5.updateBytes(new byte[] { 0x73, 0x41, 0x6c, 0x54 }); // "sAlT"
		byte[] digest = md5.getDigest();
		int len = Math.min(fileKey.length + 5, 16);
		byte[] key = new byte[len];
		System.arraycopy(digest, 0, key, 0, len);
		return key;
	}
}
