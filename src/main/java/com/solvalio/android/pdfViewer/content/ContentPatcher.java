/*
 * Collects byte-range replacements and splices them into a content array in one forward pass
 * ordered by start offset. Each patch keeps the bytes up to and including its start index, inserts
 * its data, and resumes copying at its end index.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.support.ByteWriter;

import java.util.Collections;
import java.util.Vector;

public class ContentPatcher {

	/**
	 * Created lazily by addPatch, so it stays null until the first patch is added.
	 */
	private Vector patches;

	public void addPatch(int start, int end, byte[] patch) {
		if (patches == null)
			patches = new Vector();
		patches.add(new Patch(start, end, patch));
	}

	public boolean hasPatches() {
		return (patches != null);
	}

	public byte[] applyPatches(byte[] content) {
		if (patches == null || patches.size() == 0) {
			return content;
		}
		Collections.sort(patches);
		ByteWriter baos = new ByteWriter();
		int pos = 0;
		for (int i = 0; i < patches.size(); i++) {
			Patch patch = (Patch)patches.get(i);
			// Example on 10 bytes with pos 0, start 2 and end 5: bytes 0 to 2 are written, then
			// the patch, and later bytes 5 to 9.
			baos.write(content, pos, patch.start - pos + 1);
			baos.write(patch.data);
			pos = patch.end;
		}
		if (pos < content.length) {
			baos.write(content, pos, content.length - pos);
		}
		return baos.toByteArray();
	}

	private static class Patch implements Comparable {

		int start;
		int end;
		byte[] data;

		public Patch(int start, int end, byte[] data) {
			this.start = start;
			this.end = end;
			this.data = data;
		}

		@Override
		public int compareTo(Object obj) {
			Patch other = (Patch)obj;
			if (this.start > other.start) {
				return 1;
			} else if (this.start < other.start) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
