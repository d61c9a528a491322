/*
 * Holds one cross-reference entry (object number, generation, byte offset), formats it as a
 * fixed-width in-use line, and sorts by object number.
 */
package com.solvalio.android.pdfProcess.decoding;

import java.text.DecimalFormat;

public class XrefEntry implements Comparable {
	protected static final DecimalFormat OFFSET_FORMAT = new DecimalFormat("0000000000");
	protected static final DecimalFormat GENERATION_FORMAT = new DecimalFormat("00000");

	protected long offset;
	protected int objectNumber;
	protected int generation;

	public XrefEntry(int objectNumber, int generation, long offset) {
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.offset = offset;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * Adds a base offset to the stored one. For example, offset 15 with base 100 gives "0000000115
	 * 00000 n \n", a 20-byte line.
	 */
	public String formatEntry(long offset) {
		return new StringBuilder(String.valueOf(OFFSET_FORMAT.format((this.offset + offset)))).append(" ")
				.append(GENERATION_FORMAT.format(generation)).append(" n \n").toString();
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	/**
	 * Compares only object numbers, so entries that differ only in generation compare as 0.
	 */
	@Override
	public int compareTo(Object obj) {
		if (!(obj instanceof XrefEntry))
			throw new ClassCastException();

		XrefEntry c = (XrefEntry) obj;

		if (getObjectNumber() < c.getObjectNumber()) {
			return -1;
		} else if (getObjectNumber() > c.getObjectNumber()) {
			return 1;
		} else {
			return 0;
		}
	}

	public int getGeneration() {
		return generation;
	}
}
