/*
 * Holds mutable read-state flags and counters; everything starts at zero or false except active,
 * which starts true.
 */
package com.solvalio.android.pdf.ccitt;

public class StreamState {
	public boolean dirty;
	public int offset;
	public boolean active;
	public int count;
	public boolean closed;
	public int index;
	public int length;
	public boolean eof;
	public boolean marked;

	public StreamState() {
		count = 0;
		index = 0;
		eof = false;
		active = true;
		closed = false;
		marked = false;
		dirty = false;
	}
}
