package com.solvalio.android.pdf.annotations.geometry;

/** The index at which CurveFitter splits a point run (an out parameter of findMaxError). */
public class SplitIndex {
	private int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
