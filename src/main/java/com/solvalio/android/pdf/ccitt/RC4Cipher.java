/*
 * Implements the RC4 stream cipher. The constructor scrambles the 256-byte table from the key
 * bytes offset to offset + length. cryptRange XORs input with keystream, so the same call both
 * encrypts and decrypts.
 */
package com.solvalio.android.pdf.ccitt;

public class RC4Cipher implements Cloneable {
	private byte[] sbox;
	private short iIndex;
	private short jIndex;

	public RC4Cipher(byte[] key, int offset, int length) {
		sbox = new byte[256];

		iIndex = 0;
		jIndex = 0;
		for (short i = 0; i < 256; ++i)
			sbox[i] = (byte) i;

		short j = 0;
		for (short i = 0; i < 256; ++i) {
			byte tmp = sbox[i];
			// Masking with 0xff makes signed bytes act as unsigned. For example, j 20 plus tmp
			// 0xF0 (-16) gives 4, the same as 260 mod 256.
			j = (short) ((j + tmp + key[iIndex + offset]) & 0xff);
			sbox[i] = sbox[j];
			sbox[j] = tmp;
			if (++iIndex >= length)
				iIndex = 0;
		}

		iIndex = 0;
		jIndex = 0;
	}

	public void cryptLength(byte[] input, byte[] output, int length) {
		cryptRange(input, 0, output, 0, length);
	}

	/**
	 * sbox and both indexes persist, so consecutive calls continue one keystream.
	 */
	public synchronized void cryptRange(byte[] input, int srcOff, byte[] output, int dstOff, int length) {
		for (--length; length >= 0; --length) {
			iIndex = (short) ((iIndex + 1) & 0xff);
			byte tmp = sbox[iIndex];
			jIndex = (short) ((jIndex + tmp) & 0xff);
			sbox[iIndex] = sbox[jIndex];
			sbox[jIndex] = tmp;
			output[dstOff++] = (byte) (input[srcOff++] ^ sbox[(short) (tmp + sbox[iIndex]) & 0xff]);
		}
	}

	public void crypt(byte[] input, byte[] output) {
		cryptRange(input, 0, output, 0, input.length);
	}
}
