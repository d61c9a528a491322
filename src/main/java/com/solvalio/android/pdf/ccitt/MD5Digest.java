/*
 * Computes an MD5 digest incrementally. Bytes are packed little-endian into the 16-word block, and
 * each time byteCount reaches a multiple of 64, processBlock folds that block into the four-word
 * state. finishDigest appends the padding and the bit length, emits the state as 16 bytes and
 * resets, so one instance can hash message after message. clone copies block and state so a
 * partial hash can be forked.
 */
package com.solvalio.android.pdf.ccitt;

public class MD5Digest implements Cloneable {
	@Override
	public Object clone() {
		synchronized (this) {
			try {
				final MD5Digest digest = (MD5Digest) super.clone();
				digest.block = block.clone();
				digest.state = state.clone();
				// workState is scratch that processBlock refills from state, so a fresh array is
				// enough.
				digest.workState = new int[workState.length];
				return digest;
			} catch (final CloneNotSupportedException e) {
				throw new InternalError();
			}
		}
	}

	public String getAlgorithm() {
		return "MD5";
	}

	public byte[] digest(byte[] input) {
		updateBytes(input);
		return finishDigest();
	}

	private int[] block = new int[16];
	private int byteCount = 0;
	private int[] state = new int[4];
	private int[] workState = new int[state.length];
	/**
	 * processBlock indexes these three tables by round * 16 + operation, taking the added
	 * constant, the block word to add and the rotate amount.
	 */
	private static final int[] K_TABLE = { 0xD76AA478, 0xE8C7B756, 0x242070DB, 0xC1BDCEEE, 0xF57C0FAF, 0x4787C62A,
			0xA8304613, 0xFD469501, 0x698098D8, 0x8B44F7AF, 0xFFFF5BB1, 0x895CD7BE, 0x6B901122, 0xFD987193, 0xA679438E,
			0x49B40821,

			0xF61E2562, 0xC040B340, 0x265E5A51, 0xE9B6C7AA, 0xD62F105D, 0x02441453, 0xD8A1E681, 0xE7D3FBC8, 0x21E1CDE6,
			0xC33707D6, 0xF4D50D87, 0x455A14ED, 0xA9E3E905, 0xFCEFA3F8, 0x676F02D9, 0x8D2A4C8A,

			0xFFFA3942, 0x8771F681, 0x6D9D6122, 0xFDE5380C, 0xA4BEEA44, 0x4BDECFA9, 0xF6BB4B60, 0xBEBFBC70, 0x289B7EC6,
			0xEAA127FA, 0xD4EF3085, 0x04881D05, 0xD9D4D039, 0xE6DB99E5, 0x1FA27CF8, 0xC4AC5665,

			0xF4292244, 0x432AFF97, 0xAB9423A7, 0xFC93A039, 0x655B59C3, 0x8F0CCC92, 0xFFEFF47D, 0x85845DD1, 0x6FA87E4F,
			0xFE2CE6E0, 0xA3014314, 0x4E0811A1, 0xF7537E82, 0xBD3AF235, 0x2AD7D2BB, 0xEB86D391, };
	private static final byte[] WORD_INDEX = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 1, 6, 11, 0, 5,
			10, 15, 4, 9, 14, 3, 8, 13, 2, 7, 12, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0, 3, 6, 9, 12, 15, 2, 0, 7, 14, 5, 12, 3,
			10, 1, 8, 15, 6, 13, 4, 11, 2, 9, };
	private static final byte[] SHIFT_AMOUNTS = { 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 5, 9, 14,
			20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 6,
			10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, };

	public MD5Digest() {
		init();
	}

	// runs the four MD5 rounds over the current 64-byte block
	private void processBlock() {
		// The registers rotate roles each step: -operation & 3 runs 0, 3, 2, 1, so the register
		// written at the end is the one read as the first operand, and the other three follow it
		// in order.
		int temp, i, shift, round, blockOff, right;
		System.arraycopy(state, 0, workState, 0, state.length);
		int operation, register;
		for (round = 0; round < 4; round++) {
			blockOff = round << 4;
			for (operation = 0; operation < 16; operation++) {
				shift = -operation & 3;
				i = workState[shift];
				right = workState[shift + 1 & 3];
				register = workState[shift + 2 & 3];
				temp = workState[shift + 3 & 3];
				i += K_TABLE[blockOff];
				i += block[WORD_INDEX[blockOff]];
				switch (round) {
				case 0:
					i += right & register | temp & ~right;
					break;
				case 1:
					i += right & temp | register & ~temp;
					break;
				case 2:
					i += right ^ register ^ temp;
					break;
				default:
					i += register ^ (right | ~temp);
					break;
				}
				shift = SHIFT_AMOUNTS[blockOff];
				i = i << shift | i >>> (32 - shift);
				i += right;
				workState[shift = -operation & 3] = i;
				blockOff++;
			}
		}
		for (i = 0; i < 4; i++) {
			state[i] += workState[i];
		}
	}

	public void init() {
		reset();
	}

	public synchronized final void updateByte(final byte input) {
		final int index = byteCount++ & 0x3f;
		final int longNr = index >>> 2;
		// Shifts the word right one byte and puts the new byte on top, so after four calls the
		// first byte is the low byte, matching the packing in updateRange.
		block[longNr] = ((input & 0xff) << 24) | (block[longNr] >>> 8);
		if (index == (0x3f)) {
			processBlock();
		}
	}

	public void updateInt(int x, int bytes) {
		while (bytes-- > 0) {
			update((byte) x);
			x >>>= 8;
		}
	}

	public void update(byte input) {
		updateByte(input);
	}

	public void updateBytes(final byte[] input) {
		updateRange(input, 0, input.length);
	}

	public void updateSlice(final byte[] block, int offset, int len) {
		updateRange(block, offset, len);
	}

	public synchronized final void updateRange(final byte[] block, int offset, int len) {
		while (len > 0) {
			final int index = byteCount & 0x3f;
			// n never crosses the end of the current 64-byte block, so processBlock runs exactly
			// when a block fills.
			int n = Math.min(len, 0x40 - index);
			final int ofs = offset - index;
			final int mod = index & 3;
			// The aligned case copies whole words; n is rounded down to a multiple of 4, and a
			// tail of 1 to 3 bytes goes round again through the byte path.
			if ((mod == 0) && (n >= 4)) {
				n &= ~0x3;
				final int nint = index + n;
				for (int i = index; i < nint; i += 4) {
					final int j = ofs + i;
					this.block[i >> 2] = (block[j] & 0xff) | ((block[j + 1] & 0xff) << 8) | ((block[j + 2] & 0xff) << 16)
							| ((block[j + 3] & 0xff) << 24);
				}
			} else {
				// A long unaligned run takes only the bytes up to the next word boundary. For
				// example, index 2 and len 20 take 2 bytes, then 16 as words, then the last 2 byte
				// by byte.
				if (n > 12) {
					n = 4 - mod;
				}
				final int nint = index + n;
				for (int i = index; i < nint; i++) {
					this.block[i >> 2] = (this.block[i >> 2] >>> 8) | ((block[ofs + i] & 0xff) << 24);
				}
			}
			len -= n;
			byteCount += n;
			offset += n;
			if ((byteCount & 0x3f) == 0) {
				processBlock();
			}
		}
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
			'E', 'F' };

	public static String toHex(byte[] b) {
		if (b == null) {
			return "null";
		}
		final char[] buffer = new char[b.length * 2];
		for (int i = b.length; i-- > 0;) {
			final int x = i * 2;
			int d = b[i];
			buffer[x] = HEX_DIGITS[(d >>> 4) & 0xf];
			buffer[x + 1] = HEX_DIGITS[d & 0xf];
		}
		return new String(buffer, 0, buffer.length);
	}

	private static final byte[] PADDING = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	public synchronized final byte[] finishDigest() {
		final int bitCnt = byteCount;
		final int index = byteCount & 0x3f;
		// Pads so byteCount lands on 56 mod 64, leaving room for the length words. Index 10 pads
		// 46 bytes; index 60 pads 60, reaching 120, which is 56 mod 64.
		final int padLen = (index >= 56) ? (120 - index) : (56 - index);
		updateRange(PADDING, 0, padLen);
		// The bit length, byteCount times 8, is split into low and high words. It is written
		// straight into block[14] and block[15], so byteCount does not advance.
		final int bitCntLo = bitCnt << 3;
		final int bitCntHi = bitCnt >>> 29;
		block[14] = bitCntLo;
		block[15] = bitCntHi;
		processBlock();
		final byte[] out = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Emits each state word low byte first.
			out[i] = (byte) ((state[i >> 2] >>> ((i & 3) << 3)) & 255);
		}
		reset();
		return out;
	}

	public static boolean equalArrays(byte[] minuend, byte[] subtrahend) {
		if (minuend == subtrahend) {
			return true;
		}
		if ((minuend != null) && (subtrahend != null) && (minuend.length == subtrahend.length)) {
			for (int i = minuend.length; i-- > 0;) {
				if (minuend[i] != subtrahend[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public synchronized final void reset() {
		byteCount = 0;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	public byte[] getDigest() {
		return finishDigest();
	}
}
