package com.solvalio.android.pdfViewer.fonts.charstring;

/**
 * The subroutines of a font (local Subrs or global Subrs): subroutine i is
 * data[offsets[i] .. offsets[i + 1]). Type 2 charstrings call them with a bias added to the
 * number (Adobe TN 5177, 4.7); Type 1 subroutines are kept encrypted (Adobe Type 1 Font
 * Format, 7.3) and decrypted when called.
 */
public class SubroutineIndex {
	private final byte[] data;
	private final int[] offsets;
	private final int bias;

	/** type2: whether calls are biased (Type 2 charstrings). */
	public SubroutineIndex(byte[] data, int[] offsets, boolean type2) {
		this.data = data;
		this.offsets = offsets;
		int count = offsets.length - 1;
		this.bias = !type2 ? 0 : count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
	}

	public int size() {
		return offsets.length - 1;
	}

	/**
	 * Subroutine number index; key is the number of random bytes (lenIV) of encrypted Type 1
	 * subroutines, or -1 for plain ones. An empty subroutine if there is no such one.
	 */
	public CharStringReader getSubroutine(int index, int key) {
		int i = index + bias;
		if (i < 0 || i >= size())
			return new CharStringReader(data, 0, 0);
		int off = offsets[i], len = offsets[i + 1] - off;
		if (key < 0)
			return new CharStringReader(data, off, len);
		byte[] plain = decrypt(data, off, len, 4330);
		return new CharStringReader(plain, key, plain.length - key);
	}

	/** Type 1 decryption (eexec with r = 55665, charstrings with r = 4330). */
	public static byte[] decrypt(byte[] data, int off, int len, int r) {
		byte[] out = new byte[Math.max(0, len)];
		for (int i = 0; i < out.length; i++) {
			int c = data[off + i] & 0xff;
			out[i] = (byte) (c ^ (r >> 8));
			r = ((c + r) * 52845 + 22719) & 0xffff;
		}
		return out;
	}
}
