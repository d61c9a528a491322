/*
 * Decodes a depth-bit symbol by reading one bit per level from the decoder, each with its own
 * context byte, walking down from node 1.
 */
package com.solvalio.android.codec.bitmap;

import com.solvalio.android.codec.common.BitUtils;

public class SymbolDecoder {
	int depth;
	byte contexts[];
 
	public SymbolDecoder(int depth) {
		this.depth = depth;
		contexts = new byte[1 << depth];
	}

	public int decodeSymbol(ArithmeticDecoder decoder, int symbol[]) {
		int node = 1;
 
		for (int i = 0; i < depth; i++) {
			boolean bit = decoder.decodeBit(contexts, node);
			node = (node << 1) | BitUtils.toInt(bit);
		} 
 
		// Removes the leading marker bit: for depth 3 with bits 1, 0, 1, node is 13 and the symbol
		// is 5.
		symbol[0] = node - (1 << depth);
 
		return 0;
	}
}
