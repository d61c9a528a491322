/*
 * Encrypts and decrypts an object's bytes with AES/CBC/PKCS5Padding, keyed by the per-object key
 * that CryptFilter.objectKey derives from the object and generation numbers with the AES salt;
 * each ciphertext is a random 16-byte IV followed by the encrypted body.
 */
package com.solvalio.android.pdf.encryption;

import com.solvalio.android.pdf.PDFException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES crypt filter (/AESV2): AES-128 in CBC mode with PKCS#5 padding, the 16-byte
 * initialisation vector in front of the data.
 */
public class AESCryptFilter extends CryptFilter {
	private static final SecureRandom RANDOM = new SecureRandom();

	public AESCryptFilter(int lengthBits, byte[] key) {
		super(lengthBits, key);
	}

	private Cipher cipher(int mode, int n, int g, byte[] iv) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(objectKey(n, g, true), "AES"), new IvParameterSpec(iv));
		return c;
	}

	@Override
	public byte[] encrypt(int n, int g, byte[] data) throws PDFException {
		byte[] iv = new byte[16];
		// A fresh IV on each call; decrypt reads it back from the first 16 bytes.
		RANDOM.nextBytes(iv);
		try {
			byte[] body = cipher(Cipher.ENCRYPT_MODE, n, g, iv).doFinal(data);
			byte[] out = new byte[16 + body.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(body, 0, out, 16, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new PDFException("AES encryption failed", e);
		}
	}

	@Override
	public byte[] decrypt(int n, int g, byte[] data) throws PDFException {
		// Less than the IV plus one block holds no data, so the result is empty rather than an
		// error.
		if (data.length < 32)
			return new byte[0];
		byte[] iv = new byte[16];
		System.arraycopy(data, 0, iv, 0, 16);
		try {
			// Decrypts only whole blocks after the IV and drops trailing bytes: 50 bytes give
			// 50/16*16-16 = 32 bytes of ciphertext.
			return cipher(Cipher.DECRYPT_MODE, n, g, iv).doFinal(data, 16, data.length / 16 * 16 - 16);
		} catch (GeneralSecurityException e) {
			throw new PDFException("AES decryption failed", e);
		}
	}

	@Override
	public InputStream decryptStream(int n, int g, InputStream in) throws PDFException {
		try {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads the whole stream into memory, since the IV and the padding need all of it
			// before decrypting.
			for (int r; (r = in.read(buf)) > 0;)
				all.write(buf, 0, r);
			return new ByteArrayInputStream(decrypt(n, g, all.toByteArray()));
		} catch (IOException e) {
			throw new PDFException("Error reading encrypted stream", e);
		}
	}
}
