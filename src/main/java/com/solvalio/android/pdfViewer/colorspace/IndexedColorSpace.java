package com.solvalio.android.pdfViewer.colorspace;

/** Indexed (PDF 1.7, 8.6.6.3): a colour table of hival + 1 colours of a base space. */
public class IndexedColorSpace extends ColorSpace {
	private final int[] lookup;

	/** table holds the base space's components of each colour, one byte each (0 to 255 over the range). */
	public IndexedColorSpace(ColorSpace base, int hival, byte[] table) {
		int n = base.getComponentCount();
		lookup = new int[Math.max(0, Math.min(hival, 255)) + 1];
		float[] c = new float[n];
		for (int i = 0; i < lookup.length; i++) {
			for (int j = 0; j < n; j++) {
				int k = i * n + j;
				float[] r = base.getRange(j);
				c[j] = r[0] + (k < table.length ? table[k] & 0xff : 0) / 255f * (r[1] - r[0]);
			}
			lookup[i] = base.toColor(c);
		}
	}

	/** The ARGB colour of each index. */
	public int[] getLookup() {
		return lookup;
	}

	@Override
	public int getComponentCount() {
		return 1;
	}

	@Override
	public float[] getRange(int i) {
		return new float[] { 0, 255 };
	}

	@Override
	public int toColor(float[] c) {
		int i = (int) c[0];
		return lookup[i < 0 ? 0 : i >= lookup.length ? lookup.length - 1 : i];
	}
}
