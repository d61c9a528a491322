/*
 * Decodes a bitmap whose rows are coded against the row above, as a series of bit-pattern modes
 * plus Huffman-coded run lengths. decodeBitmap creates one BitReader over the image bytes and
 * calls decodeRow once per row, passing a zeroed buffer and the previous row as reference.
 * decodeRow reads mode prefixes from the reader's 32-bit window, finds changes in the reference
 * row with findNextChange and skipRun, reads runs through readRunLength and readHuffman, and sets
 * 1 bits with fillRange. The reader's bit position carries over from one row to the next with no
 * realignment, and the static tables and masks are only read.
 */
package com.solvalio.android.codec.bitmap;

import com.solvalio.android.codec.common.Bitmap;

public class BitRunDecoder {
	
	
	/**
	 * Lookup table for runs of 0 bits, read with an 8-bit first-level index. Entries 0 to 255 are
	 * reached directly by the next 8 bits. An entry whose bitLength is at most 8 is a final value;
	 * a longer one sends readHuffman through its code to a second-level entry. Negative values
	 * make readRunLength fail, which ends the row.
	 */
	private static HuffmanCode[] whiteCodes = {
		new HuffmanCode(256, 12), new HuffmanCode(272, 12), new HuffmanCode(29, 8),
		new HuffmanCode(30, 8), new HuffmanCode(45, 8), new HuffmanCode(46, 8),
		new HuffmanCode(22, 7), new HuffmanCode(22, 7), new HuffmanCode(23, 7),
		new HuffmanCode(23, 7), new HuffmanCode(47, 8), new HuffmanCode(48, 8),
		new HuffmanCode(13, 6), new HuffmanCode(13, 6), new HuffmanCode(13, 6),
		new HuffmanCode(13, 6), new HuffmanCode(20, 7), new HuffmanCode(20, 7),
		new HuffmanCode(33, 8), new HuffmanCode(34, 8), new HuffmanCode(35, 8),
		new HuffmanCode(36, 8), new HuffmanCode(37, 8), new HuffmanCode(38, 8),
		new HuffmanCode(19, 7), new HuffmanCode(19, 7), new HuffmanCode(31, 8),
		new HuffmanCode(32, 8), new HuffmanCode(1, 6), new HuffmanCode(1, 6),
		new HuffmanCode(1, 6), new HuffmanCode(1, 6), new HuffmanCode(12, 6),
		new HuffmanCode(12, 6), new HuffmanCode(12, 6), new HuffmanCode(12, 6),
		new HuffmanCode(53, 8), new HuffmanCode(54, 8), new HuffmanCode(26, 7),
		new HuffmanCode(26, 7), new HuffmanCode(39, 8), new HuffmanCode(40, 8),
		new HuffmanCode(41, 8), new HuffmanCode(42, 8), new HuffmanCode(43, 8),
		new HuffmanCode(44, 8), new HuffmanCode(21, 7), new HuffmanCode(21, 7),
		new HuffmanCode(28, 7), new HuffmanCode(28, 7), new HuffmanCode(61, 8),
		new HuffmanCode(62, 8), new HuffmanCode(63, 8), new HuffmanCode(0, 8),
		new HuffmanCode(320, 8), new HuffmanCode(384, 8), new HuffmanCode(10, 5),
		new HuffmanCode(10, 5), new HuffmanCode(10, 5), new HuffmanCode(10, 5),
		new HuffmanCode(10, 5), new HuffmanCode(10, 5), new HuffmanCode(10, 5),
		new HuffmanCode(10, 5), new HuffmanCode(11, 5), new HuffmanCode(11, 5),
		new HuffmanCode(11, 5), new HuffmanCode(11, 5), new HuffmanCode(11, 5),
		new HuffmanCode(11, 5), new HuffmanCode(11, 5), new HuffmanCode(11, 5),
		new HuffmanCode(27, 7), new HuffmanCode(27, 7), new HuffmanCode(59, 8),
		new HuffmanCode(60, 8), new HuffmanCode(288, 9), new HuffmanCode(290, 9),
		new HuffmanCode(18, 7), new HuffmanCode(18, 7), new HuffmanCode(24, 7),
		new HuffmanCode(24, 7), new HuffmanCode(49, 8), new HuffmanCode(50, 8),
		new HuffmanCode(51, 8), new HuffmanCode(52, 8), new HuffmanCode(25, 7),
		new HuffmanCode(25, 7), new HuffmanCode(55, 8), new HuffmanCode(56, 8),
		new HuffmanCode(57, 8), new HuffmanCode(58, 8), new HuffmanCode(192, 6),
		new HuffmanCode(192, 6), new HuffmanCode(192, 6), new HuffmanCode(192, 6),
		new HuffmanCode(1664, 6), new HuffmanCode(1664, 6), new HuffmanCode(1664, 6),
		new HuffmanCode(1664, 6), new HuffmanCode(448, 8), new HuffmanCode(512, 8),
		new HuffmanCode(292, 9), new HuffmanCode(640, 8), new HuffmanCode(576, 8),
		new HuffmanCode(294, 9), new HuffmanCode(296, 9), new HuffmanCode(298, 9),
		new HuffmanCode(300, 9), new HuffmanCode(302, 9), new HuffmanCode(256, 7),
		new HuffmanCode(256, 7), new HuffmanCode(2, 4), new HuffmanCode(2, 4),
		new HuffmanCode(2, 4), new HuffmanCode(2, 4), new HuffmanCode(2, 4),
		new HuffmanCode(2, 4), new HuffmanCode(2, 4), new HuffmanCode(2, 4),
		new HuffmanCode(2, 4), new HuffmanCode(2, 4), new HuffmanCode(2, 4),
		new HuffmanCode(2, 4), new HuffmanCode(2, 4), new HuffmanCode(2, 4),
		new HuffmanCode(2, 4), new HuffmanCode(2, 4), new HuffmanCode(3, 4),
		new HuffmanCode(3, 4), new HuffmanCode(3, 4), new HuffmanCode(3, 4),
		new HuffmanCode(3, 4), new HuffmanCode(3, 4), new HuffmanCode(3, 4),
		new HuffmanCode(3, 4), new HuffmanCode(3, 4), new HuffmanCode(3, 4),
		new HuffmanCode(3, 4), new HuffmanCode(3, 4), new HuffmanCode(3, 4),
		new HuffmanCode(3, 4), new HuffmanCode(3, 4), new HuffmanCode(3, 4),
		new HuffmanCode(128, 5), new HuffmanCode(128, 5), new HuffmanCode(128, 5),
		new HuffmanCode(128, 5), new HuffmanCode(128, 5), new HuffmanCode(128, 5),
		new HuffmanCode(128, 5), new HuffmanCode(128, 5), new HuffmanCode(8, 5),
		new HuffmanCode(8, 5), new HuffmanCode(8, 5), new HuffmanCode(8, 5),
		new HuffmanCode(8, 5), new HuffmanCode(8, 5), new HuffmanCode(8, 5),
		new HuffmanCode(8, 5), new HuffmanCode(9, 5), new HuffmanCode(9, 5),
		new HuffmanCode(9, 5), new HuffmanCode(9, 5), new HuffmanCode(9, 5),
		new HuffmanCode(9, 5), new HuffmanCode(9, 5), new HuffmanCode(9, 5),
		new HuffmanCode(16, 6), new HuffmanCode(16, 6), new HuffmanCode(16, 6),
		new HuffmanCode(16, 6), new HuffmanCode(17, 6), new HuffmanCode(17, 6),
		new HuffmanCode(17, 6), new HuffmanCode(17, 6), new HuffmanCode(4, 4),
		new HuffmanCode(4, 4), new HuffmanCode(4, 4), new HuffmanCode(4, 4),
		new HuffmanCode(4, 4), new HuffmanCode(4, 4), new HuffmanCode(4, 4),
		new HuffmanCode(4, 4), new HuffmanCode(4, 4), new HuffmanCode(4, 4),
		new HuffmanCode(4, 4), new HuffmanCode(4, 4), new HuffmanCode(4, 4),
		new HuffmanCode(4, 4), new HuffmanCode(4, 4), new HuffmanCode(4, 4),
		new HuffmanCode(5, 4), new HuffmanCode(5, 4), new HuffmanCode(5, 4),
		new HuffmanCode(5, 4), new HuffmanCode(5, 4), new HuffmanCode(5, 4),
		new HuffmanCode(5, 4), new HuffmanCode(5, 4), new HuffmanCode(5, 4),
		new HuffmanCode(5, 4), new HuffmanCode(5, 4), new HuffmanCode(5, 4),
		new HuffmanCode(5, 4), new HuffmanCode(5, 4), new HuffmanCode(5, 4),
		new HuffmanCode(5, 4), new HuffmanCode(14, 6), new HuffmanCode(14, 6),
		new HuffmanCode(14, 6), new HuffmanCode(14, 6), new HuffmanCode(15, 6),
		new HuffmanCode(15, 6), new HuffmanCode(15, 6), new HuffmanCode(15, 6),
		new HuffmanCode(64, 5), new HuffmanCode(64, 5), new HuffmanCode(64, 5),
		new HuffmanCode(64, 5), new HuffmanCode(64, 5), new HuffmanCode(64, 5),
		new HuffmanCode(64, 5), new HuffmanCode(64, 5), new HuffmanCode(6, 4),
		new HuffmanCode(6, 4), new HuffmanCode(6, 4), new HuffmanCode(6, 4),
		new HuffmanCode(6, 4), new HuffmanCode(6, 4), new HuffmanCode(6, 4),
		new HuffmanCode(6, 4), new HuffmanCode(6, 4), new HuffmanCode(6, 4),
		new HuffmanCode(6, 4), new HuffmanCode(6, 4), new HuffmanCode(6, 4),
		new HuffmanCode(6, 4), new HuffmanCode(6, 4), new HuffmanCode(6, 4),
		new HuffmanCode(7, 4), new HuffmanCode(7, 4), new HuffmanCode(7, 4),
		new HuffmanCode(7, 4), new HuffmanCode(7, 4), new HuffmanCode(7, 4),
		new HuffmanCode(7, 4), new HuffmanCode(7, 4), new HuffmanCode(7, 4),
		new HuffmanCode(7, 4), new HuffmanCode(7, 4), new HuffmanCode(7, 4),
		new HuffmanCode(7, 4), new HuffmanCode(7, 4), new HuffmanCode(7, 4),
		new HuffmanCode(7, 4), new HuffmanCode(-2, 3), new HuffmanCode(-2, 3),
		new HuffmanCode(-1, 0), new HuffmanCode(-1, 0), new HuffmanCode(-1, 0),
		new HuffmanCode(-1, 0), new HuffmanCode(-1, 0), new HuffmanCode(-1, 0),
		new HuffmanCode(-1, 0), new HuffmanCode(-1, 0), new HuffmanCode(-1, 0),
		new HuffmanCode(-1, 0), new HuffmanCode(-1, 0), new HuffmanCode(-1, 0),
		new HuffmanCode(-1, 0), new HuffmanCode(-3, 4), new HuffmanCode(1792, 3),
		new HuffmanCode(1792, 3), new HuffmanCode(1984, 4), new HuffmanCode(2048, 4),
		new HuffmanCode(2112, 4), new HuffmanCode(2176, 4), new HuffmanCode(2240, 4),
		new HuffmanCode(2304, 4), new HuffmanCode(1856, 3),  new HuffmanCode(1856, 3),
		new HuffmanCode(1920, 3), new HuffmanCode(1920, 3), new HuffmanCode(2368, 4),
		new HuffmanCode(2432, 4), new HuffmanCode(2496, 4), new HuffmanCode(2560, 4),
		new HuffmanCode(1472, 1), new HuffmanCode(1536, 1), new HuffmanCode(1600, 1),
		new HuffmanCode(1728, 1), new HuffmanCode(704, 1),  new HuffmanCode(768, 1), 
		new HuffmanCode(832, 1),  new HuffmanCode(896, 1),  new HuffmanCode(960, 1),
		new HuffmanCode(1024, 1), new HuffmanCode(1088, 1), new HuffmanCode(1152, 1),
		new HuffmanCode(1216, 1), new HuffmanCode(1280, 1), new HuffmanCode(1344, 1),
		new HuffmanCode(1408, 1),
	};

	/**
	 * Same layout as whiteCodes but for runs of 1 bits, indexed by the next 7 bits, so entries 0
	 * to 127 form the first level.
	 */
	private static HuffmanCode blackCodes[] = {
		new HuffmanCode(128, 12), new HuffmanCode(160, 13), new HuffmanCode(224, 12),
		new HuffmanCode(256, 12), new HuffmanCode(10, 7), new HuffmanCode(11, 7),
		new HuffmanCode(288, 12), new HuffmanCode(12, 7), new HuffmanCode(9, 6),
		new HuffmanCode(9, 6), new HuffmanCode(8, 6), new HuffmanCode(8, 6),
		new HuffmanCode(7, 5), new HuffmanCode(7, 5), new HuffmanCode(7, 5),
		new HuffmanCode(7, 5), new HuffmanCode(6, 4), new HuffmanCode(6, 4),
		new HuffmanCode(6, 4), new HuffmanCode(6, 4), new HuffmanCode(6, 4),
		new HuffmanCode(6, 4), new HuffmanCode(6, 4), new HuffmanCode(6, 4),
		new HuffmanCode(5, 4), new HuffmanCode(5, 4), new HuffmanCode(5, 4),
		new HuffmanCode(5, 4), new HuffmanCode(5, 4), new HuffmanCode(5, 4),
		new HuffmanCode(5, 4), new HuffmanCode(5, 4), new HuffmanCode(1, 3),
		new HuffmanCode(1, 3), new HuffmanCode(1, 3), new HuffmanCode(1, 3),
		new HuffmanCode(1, 3), new HuffmanCode(1, 3), new HuffmanCode(1, 3),
		new HuffmanCode(1, 3), new HuffmanCode(1, 3), new HuffmanCode(1, 3),
		new HuffmanCode(1, 3), new HuffmanCode(1, 3), new HuffmanCode(1, 3),
		new HuffmanCode(1, 3), new HuffmanCode(1, 3), new HuffmanCode(1, 3),
		new HuffmanCode(4, 3), new HuffmanCode(4, 3), new HuffmanCode(4, 3),
		new HuffmanCode(4, 3), new HuffmanCode(4, 3), new HuffmanCode(4, 3),
		new HuffmanCode(4, 3), new HuffmanCode(4, 3), new HuffmanCode(4, 3),
		new HuffmanCode(4, 3), new HuffmanCode(4, 3), new HuffmanCode(4, 3),
		new HuffmanCode(4, 3), new HuffmanCode(4, 3), new HuffmanCode(4, 3),
		new HuffmanCode(4, 3), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(3, 2), new HuffmanCode(3, 2), new HuffmanCode(3, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(2, 2),
		new HuffmanCode(2, 2), new HuffmanCode(2, 2), new HuffmanCode(-2, 4),
		new HuffmanCode(-2, 4), new HuffmanCode(-1, 0), new HuffmanCode(-1, 0),
		new HuffmanCode(-1, 0), new HuffmanCode(-1, 0), new HuffmanCode(-1, 0),
		new HuffmanCode(-1, 0), new HuffmanCode(-1, 0), new HuffmanCode(-1, 0),
		new HuffmanCode(-1, 0), new HuffmanCode(-1, 0), new HuffmanCode(-1, 0),
		new HuffmanCode(-1, 0), new HuffmanCode(-1, 0), new HuffmanCode(-3, 5),
		new HuffmanCode(1792, 4), new HuffmanCode(1792, 4), new HuffmanCode(1984, 5),
		new HuffmanCode(2048, 5), new HuffmanCode(2112, 5), new HuffmanCode(2176, 5),
		new HuffmanCode(2240, 5), new HuffmanCode(2304, 5), new HuffmanCode(1856, 4),
		new HuffmanCode(1856, 4), new HuffmanCode(1920, 4), new HuffmanCode(1920, 4),
		new HuffmanCode(2368, 5), new HuffmanCode(2432, 5), new HuffmanCode(2496, 5),
		new HuffmanCode(2560, 5), new HuffmanCode(18, 3), new HuffmanCode(18, 3), 
		new HuffmanCode(18, 3), new HuffmanCode(18, 3), new HuffmanCode(18, 3), 
		new HuffmanCode(18, 3), new HuffmanCode(18, 3), new HuffmanCode(18, 3), 
		new HuffmanCode(52, 5), new HuffmanCode(52, 5), new HuffmanCode(640, 6),
		new HuffmanCode(704, 6), new HuffmanCode(768, 6), new HuffmanCode(832, 6),
		new HuffmanCode(55, 5), new HuffmanCode(55, 5), new HuffmanCode(56, 5),
		new HuffmanCode(56, 5), new HuffmanCode(1280, 6), new HuffmanCode(1344, 6),
		new HuffmanCode(1408, 6), new HuffmanCode(1472, 6), new HuffmanCode(59, 5),
		new HuffmanCode(59, 5), new HuffmanCode(60, 5), new HuffmanCode(60, 5),
		new HuffmanCode(1536, 6), new HuffmanCode(1600, 6), new HuffmanCode(24, 4),
		new HuffmanCode(24, 4), new HuffmanCode(24, 4), new HuffmanCode(24, 4),
		new HuffmanCode(25, 4), new HuffmanCode(25, 4), new HuffmanCode(25, 4),
		new HuffmanCode(25, 4), new HuffmanCode(1664, 6), new HuffmanCode(1728, 6),
		new HuffmanCode(320, 5), new HuffmanCode(320, 5), new HuffmanCode(384, 5),
		new HuffmanCode(384, 5), new HuffmanCode(448, 5), new HuffmanCode(448, 5),
		new HuffmanCode(512, 6), new HuffmanCode(576, 6), new HuffmanCode(53, 5),
		new HuffmanCode(53, 5), new HuffmanCode(54, 5), new HuffmanCode(54, 5),
		new HuffmanCode(896, 6), new HuffmanCode(960, 6), new HuffmanCode(1024, 6),
		new HuffmanCode(1088, 6), new HuffmanCode(1152, 6), new HuffmanCode(1216, 6),
		new HuffmanCode(64, 3), new HuffmanCode(64, 3), new HuffmanCode(64, 3),
		new HuffmanCode(64, 3), new HuffmanCode(64, 3), new HuffmanCode(64, 3),
		new HuffmanCode(64, 3), new HuffmanCode(64, 3), new HuffmanCode(13, 1),
		new HuffmanCode(13, 1), new HuffmanCode(13, 1), new HuffmanCode(13, 1),
		new HuffmanCode(13, 1), new HuffmanCode(13, 1), new HuffmanCode(13, 1),
		new HuffmanCode(13, 1), new HuffmanCode(13, 1), new HuffmanCode(13, 1),
		new HuffmanCode(13, 1), new HuffmanCode(13, 1), new HuffmanCode(13, 1),
		new HuffmanCode(13, 1), new HuffmanCode(13, 1), new HuffmanCode(13, 1),
		new HuffmanCode(23, 4), new HuffmanCode(23, 4), new HuffmanCode(50, 5),
		new HuffmanCode(51, 5), new HuffmanCode(44, 5), new HuffmanCode(45, 5),
		new HuffmanCode(46, 5), new HuffmanCode(47, 5), new HuffmanCode(57, 5),
		new HuffmanCode(58, 5), new HuffmanCode(61, 5), new HuffmanCode(256, 5),
		new HuffmanCode(16, 3), new HuffmanCode(16, 3), new HuffmanCode(16, 3),
		new HuffmanCode(16, 3), new HuffmanCode(17, 3), new HuffmanCode(17, 3),
		new HuffmanCode(17, 3), new HuffmanCode(17, 3), new HuffmanCode(48, 5),
		new HuffmanCode(49, 5), new HuffmanCode(62, 5), new HuffmanCode(63, 5),
		new HuffmanCode(30, 5), new HuffmanCode(31, 5), new HuffmanCode(32, 5),
		new HuffmanCode(33, 5), new HuffmanCode(40, 5), new HuffmanCode(41, 5),
		new HuffmanCode(22, 4), new HuffmanCode(22, 4), new HuffmanCode(14, 1),
		new HuffmanCode(14, 1), new HuffmanCode(14, 1), new HuffmanCode(14, 1), 
		new HuffmanCode(14, 1), new HuffmanCode(14, 1), new HuffmanCode(14, 1), 
		new HuffmanCode(14, 1), new HuffmanCode(14, 1), new HuffmanCode(14, 1), 
		new HuffmanCode(14, 1), new HuffmanCode(14, 1), new HuffmanCode(14, 1), 
		new HuffmanCode(14, 1), new HuffmanCode(14, 1), new HuffmanCode(14, 1),
		new HuffmanCode(15, 2), new HuffmanCode(15, 2), new HuffmanCode(15, 2),
		new HuffmanCode(15, 2), new HuffmanCode(15, 2), new HuffmanCode(15, 2),
		new HuffmanCode(15, 2), new HuffmanCode(15, 2), new HuffmanCode(128, 5),
		new HuffmanCode(192, 5), new HuffmanCode(26, 5), new HuffmanCode(27, 5),
		new HuffmanCode(28, 5), new HuffmanCode(29, 5), new HuffmanCode(19, 4),
		new HuffmanCode(19, 4), new HuffmanCode(20, 4), new HuffmanCode(20, 4),
		new HuffmanCode(34, 5), new HuffmanCode(35, 5), new HuffmanCode(36, 5),
		new HuffmanCode(37, 5), new HuffmanCode(38, 5), new HuffmanCode(39, 5),
		new HuffmanCode(21, 4), new HuffmanCode(21, 4), new HuffmanCode(42, 5),
		new HuffmanCode(43, 5), new HuffmanCode(0, 3), new HuffmanCode(0, 3),
		new HuffmanCode(0, 3), new HuffmanCode(0, 3)
	};
	
	/**
	 * leftMasks[k] keeps bits k to 7 of a byte, counting the most significant bit as bit 0, for
	 * the first byte of a range in fillRange.
	 */
	static byte leftMasks[] = new byte[] { 
		(byte)0xff, (byte)0x7f, (byte)0x3f,
		(byte)0x1f, (byte)0x0f, (byte)0x07,
		(byte)0x03, (byte)0x01
	};
	
	/**
	 * rightMasks[k] keeps bits 0 to k-1 in the same order, for the last partial byte; k = 0 gives
	 * 0, so a range ending on a byte boundary adds nothing to the next byte.
	 */
	static byte rightMasks[] = new byte[] { 
		0, (byte)0x80, (byte)0xc0,
		(byte)0xe0, (byte)0xf0, (byte)0xf8,
		(byte)0xfc, (byte)0xfe
	};

	/**
	 * Reads a most-significant-bit-first stream through a 32-bit look-ahead window and writes
	 * decoded rows; one instance keeps its place across all decodeRow calls.
	 */
	private static class BitReader {
		/**
		 * Pixels per row; changing positions and run sums are bounded by it.
		 */
		int width;
		byte data[];
		/**
		 * Index of the byte holding the next unread bit; it advances by one each time eight bits
		 * are consumed.
		 */
		int pos;
		/**
		 * A byte count measured from start, not an absolute index; skipBits stops loading once pos
		 * - start + 4 reaches it.
		 */
		int end;
		int start;
		/**
		 * The next 32 unread bits, first bit at bit 31. The upper half of the long stays zero, so
		 * right shifts in decodeRow give unsigned prefixes.
		 */
		long bits;
		/**
		 * Bits already consumed from the byte at pos, 0 to 7 between calls.
		 */
		int bitCount;
		
		BitReader(int w, int h, byte b[], int s, int e) {
			width = w;
			data = b;
			end = e;
			pos = s;
			start = s;
			bitCount = 0;
			bits = 0;
			// Preloads up to four bytes, the first at the top: bytes A, B, C, D give A<<24 | B<<16
			// | C<<8 | D. With fewer than four bytes, the low bytes stay zero.
			for (int i = 0; i < e && i < 4; i++) {
				bits |= ((long)(data[i + s] & 0xff) << ((3 - i) << 3));
			}
			
		}
		
		/**
		 * Bit i counts from the most significant bit of b[0]: bit 9 is (b[1] >> 6) & 1.
		 */
		private int getBit(byte b[], int i) {
			return (b[i >> 3] & 0xff) >> (7 - (i & 7)) & 1;
		}
		
		/**
		 * Returns the first position after start where a run of the sought color begins (1 when
		 * seek is true), or end. It skips the run containing start; if the bit it lands on is the
		 * other color, it skips that run too. A null reference gives end, so the first row acts as
		 * if its reference had no changes. With start -1 a 1 at position 0 counts as a change.
		 */
		private int findNextChange(byte buffer[], int start, int end, boolean seek) {
			int pos = start;
			
			if (buffer == null)
				return end;
			
			pos = skipRun(buffer, pos, end);
			
			// Find next change
			if (pos < end)
				if (getBit(buffer, pos) != (seek?1:0)) 
					pos = skipRun(buffer, pos, end);
			
			return pos;
		}
		
		/**
		 * Decodes one value with a two-level lookup. The top length bits index codes; if that
		 * entry's bitLength is at most length, only bitLength bits are consumed. Otherwise its
		 * code is a second-level base and its bitLength is the total to look at. With length 8,
		 * bitLength 10 and code c, the 2 bits after the first 8 pick c to c+3. That entry's
		 * bitLength counts bits beyond the first 8, and the sum is consumed.
		 */
		private int readHuffman(HuffmanCode codes[], int length) {
			int table = (int)(bits >> (32 - length)); 
			int code = codes[table].code;
			int bitLength = codes[table].bitLength;
			if (bitLength <= length)
				skipBits(bitLength);
			else {
				int subtable = (int)((code + ((bits & ((1 << (32 - length)) - 1)) >> (32 - bitLength))));
				// An index outside the table returns -1 without consuming any bits.
				if (subtable < 0 || subtable >= codes.length)
					return -1;
				
				code = codes[subtable].code;
				bitLength = length + codes[subtable].bitLength;
				skipBits(bitLength);
			}
			
			return code;
		}
		
		/**
		 * Shifts count bits out of the window and refills it one byte per eight bits consumed,
		 * loading data[pos + 4] into the freed low bits, shifted by the bits still pending.
		 * Consuming 9 bits from bitCount 0 leaves bitCount 1 and loads the next byte shifted left
		 * by 1. Once the length or the array is passed, zeros enter instead.
		 */
		private void skipBits(int count) {
			bits	= (bits << count) & ((1L << 32) - 1);
			bitCount += count; 

			while (bitCount >= 8) {
				bitCount -= 8;
				if (pos - start + 4 < end && pos + 4 < data.length)
					bits |= ((long)(data[pos + 4] & 0xff) << bitCount);
				pos++;
			}
		}
		
		/**
		 * Sets bits [start, end) to 1, most significant bit first, after clamping to the buffer;
		 * it only ORs, so bits already set stay set. For start 3, end 13: byte 0 gets |= 0x1f
		 * (bits 3 to 7) and byte 1 gets |= 0xf8 (bits 8 to 12).
		 */
		private void fillRange(byte buffer[], int start, int end) {
			int byteStart, byteEnd, byteBitStart, byteBitEnd;
			
			// A start of -1, the row's initial position, becomes 0.
			if (start < 0)
				start = 0;
			if (end > buffer.length << 3)
				end = buffer.length << 3;
			if (start >= end)
				return;
			
			byteStart	= start >> 3;
			byteEnd		= end >> 3;
			byteBitStart= start & 7;
			byteBitEnd	= end & 7;
			
			// When both ends fall in one byte the two masks are ANDed: start 2, end 6 gives 0x3f &
			// 0xfc = 0x3c, bits 2 to 5.
			if (byteStart != byteEnd) {
				buffer[byteStart]	|= leftMasks[byteBitStart];
				byteStart++;
				while (byteStart < byteEnd)
					buffer[byteStart++]= (byte)0xff;
				// When end is the buffer's last bit, byteEnd equals the length and there is no
				// trailing byte to touch.
				if (byteEnd < buffer.length)
					buffer[byteEnd]	|= rightMasks[byteBitEnd];
			} else
				buffer[byteStart] |= leftMasks[byteBitStart] & rightMasks[byteBitEnd];
		}
		
		/**
		 * Returns the index just past the run of equal bits that begins at start, or end if the
		 * run reaches it. Start -1 means before the row: the scan begins at 0 matching 0 bits, so
		 * it returns the first 1. Other out-of-range starts come back unchanged, and a null buffer
		 * gives end.
		 */
		private int skipRun(byte buffer[], int start, int end) {
			int pos = start;
			int match = 0;
			
			// Find next change
			if (buffer == null)
				return end;
			
			if (pos == -1) {
				pos = 0;
				match = 0;
			} else {
				if (pos < 0 || pos >= end)
					return pos;
				match = getBit(buffer, pos);
				pos++;
			}
			
			while (pos < end)
				if (getBit(buffer, pos) == match) pos++;
				else break;

			return pos;
		}
		
		/**
		 * Adds values until one below 64 arrives: 128 then 5 gives 133. A negative value is
		 * returned at once. The loop also stops once the sum exceeds width, returning that sum
		 * even if the last value was 64 or more.
		 */
		private int readRunLength(HuffmanCode[] code, int length) {
			int count = 0;
			
			int r;
			do {
				r = readHuffman(code, length);
				if (r < 0)
					return r;
				count += r;
			} while (r >= 64 && count <= width);
			
			return count;
		}
		
		// Decodes one two-dimensionally coded row, using the previous row as reference.
		private void decodeRow(byte buffer[], byte lastRow[]) {
			// -1 marks the place before the first pixel; each mode converts it to 0, or passes it
			// to helpers that accept -1.
			int currentPos = -1;
			// True while the current color is 1. Pass and vertical modes set bits only while it is
			// true, and every vertical mode toggles it; the two-run mode always fills its 1-run
			// and leaves it unchanged.
			boolean fillBits = false;
			
			while (currentPos < width) {
				int recedingGapStart, recedingGapEnd;
				int nextRunPos, nextRunLength, nextRun;
				int nextBlock;
				int count;

				// Each test below checks a distinct prefix, so at most one branch matches: 001 two
				// runs, 0001 pass, 1 exact, 011/000011/0000011 offsets +1 to +3, and
				// 010/000010/0000010 offsets -1 to -3.
				int bitCode = (int)(bits >> 29);
				if (bitCode == 1) {
					skipBits(3);
					if (currentPos == -1) currentPos = 0;
	

					// With color 1 current, the 1-run is read first from blackCodes and filled
					// from currentPos; the 0-run after it only advances to nextBlock.
					if (fillBits) {
						nextRun			= readRunLength(blackCodes, 7);
						nextRunLength	= readRunLength(whiteCodes, 8);
						if (nextRun < 0 || nextRunLength < 0)
							break;
						
						nextRunPos		= currentPos + nextRun;
						nextBlock		= nextRunPos + nextRunLength;
						// Positions past width are clamped, so the row then ends at width.
						if (nextRunPos > width)
							nextRunPos = width;
						if (nextBlock > width)
							nextBlock = width;
						
						fillRange(buffer, currentPos, nextRunPos);
						currentPos = nextBlock;
					} else {
						// With color 0 current, the 0-run only advances and the 1-run is filled:
						// from 0 with runs 5 and 3, bits 5 to 7 are set and currentPos becomes 8.
						nextRunLength	= readRunLength(whiteCodes, 8);
						nextRun			= readRunLength(blackCodes, 7);
						if (nextRun < 0 || nextRunLength < 0)
							break;
						
						currentPos		+= nextRunLength;
						nextBlock		= currentPos + nextRun;

						// A 0-run reaching the row end stops the row before anything is filled.
						if (currentPos >= width)
							break;

						if (nextBlock > width)
							nextBlock = width;
						
						fillRange(buffer, currentPos, nextBlock);
						currentPos = nextBlock;
					}
				} else if ((int)(bits >> 28) == 1) {
					// Pass mode: jump to the end of the reference run that starts at the next
					// opposite-color change, filling if color 1 is current; the color stays the
					// same.
					skipBits(4);
					// recedingGapStart is that next change after currentPos, and recedingGapEnd is
					// where its run ends.
					recedingGapStart	= findNextChange(lastRow, currentPos, width, !fillBits);
					recedingGapEnd		= skipRun(lastRow, recedingGapStart, width);
					
					if (fillBits)
						fillRange(buffer, currentPos, recedingGapEnd);
					currentPos = recedingGapEnd;
				} else if ((int)(bits >> 31) == 1) {
					// The change lands exactly on the reference row's next opposite-color change;
					// fill up to it if color 1 is current, then switch color.
					skipBits(1);
					count	= findNextChange(lastRow, currentPos, width, !fillBits);

					if (fillBits)
						fillRange(buffer, currentPos, count);
					fillBits	= !fillBits;
					currentPos	= count;
				} else if ((int)(bits >> 29) == 3) {
					// The change lands one pixel right of the reference change; a position past
					// width ends the row.
					skipBits(3);	
					count	= findNextChange(lastRow, currentPos, width, !fillBits) + 1;
	
					if (count > width)
						break;

					if (fillBits)
						fillRange(buffer, currentPos, count);
					fillBits	= !fillBits;
					currentPos	= count;
				} else if ((int)(bits >> 26) == 3) {
					// Two pixels right of the reference change, with the same width check.
					skipBits(6);
					count	= findNextChange(lastRow, currentPos, width, !fillBits) + 2;
	
					if (count > width)
						break;
					
					if (fillBits)
						fillRange(buffer, currentPos, count);
					fillBits	= !fillBits;
					currentPos	= count;
				} else if ((int)(bits >> 25) == 3) {
					// Three pixels right of the reference change, with the same width check.
					skipBits(7);
					count	= findNextChange(lastRow, currentPos, width, !fillBits) + 3;
	
					if (count > width)
						break;
					
					if (fillBits)
						fillRange(buffer, currentPos, count);
					fillBits	= !fillBits;
					currentPos	= count;
				} else if ((int)(bits >> 29) == 2) {
					// One pixel left of the reference change; a negative position ends the row.
					skipBits(3);
					count	= findNextChange(lastRow, currentPos, width, !fillBits) - 1;
	
					if (count < 0)
						break;

					if (fillBits)
						fillRange(buffer, currentPos, count);
					fillBits	= !fillBits;
					currentPos	= count;
				} else if ((int)(bits >> 26) == 2) {
					// Two pixels left, with the same negative check.
					skipBits(6);
					count	= findNextChange(lastRow, currentPos, width, !fillBits) - 2;
	
					if (count < 0)
						break;

					if (fillBits)
						fillRange(buffer, currentPos, count);
					fillBits	= !fillBits;
					currentPos	= count;
				} else if ((int)(bits >> 25) == 2) {
					// Three pixels left, with the same negative check.
					skipBits(7);
					count	= findNextChange(lastRow, currentPos, width, !fillBits) - 3;
	
					if (count < 0)
						break;

					if (fillBits)
						fillRange(buffer, currentPos, count);
					fillBits	= !fillBits;
					currentPos	= count;
				} else { // if this point is reached, its likely that bad data was given.
					break;
				}
			}
		}
	
	}

	/**
	 * Decodes getHeight() rows into bitmap.data, each getRowStride() bytes long at offset i *
	 * stride; imageLength is a byte count from imageOffset. Returns 0 in every case, and a row
	 * that decodeRow ends early is still copied.
	 */
	public static int decodeBitmap(Element elt, DecodeState state, byte imageData[], int imageOffset, int imageLength, Bitmap bitmap) {
		BitReader reader = new BitReader(bitmap.getWidth(), bitmap.getHeight(), imageData, imageOffset, imageLength);
		byte lastRow[] = null;
		
		for (int i = 0; i < bitmap.getHeight(); i++) {
			// A fresh zeroed buffer is needed for each row because decodeRow only sets bits, and
			// because the previous buffer lives on as lastRow.
			byte buffer[] = new byte[bitmap.getRowStride()]; 
			reader.decodeRow(buffer, lastRow);
			System.arraycopy(buffer, 0, bitmap.data, i * bitmap.getRowStride(), bitmap.getRowStride());
			
			// This row becomes the next row's reference; the first row got null, which
			// findNextChange and skipRun treat as a row with no changes.
			lastRow	= buffer;
		}
		
		return 0;
	}
	
	/**
	 * One table entry: a decoded value, or, when bitLength exceeds the first-level lookup length,
	 * the base index of a second-level block. Both fields are narrowed to short.
	 */
	private static class HuffmanCode {
		short code;
		short bitLength;
		
		public HuffmanCode(int code, int len) {
			this.code		= (short)code;
			bitLength	= (short)len;
		}
	};
}
