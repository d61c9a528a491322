package com.solvalio.android.pdfProcess.fonts;

/** Vertical metrics and advance widths (per 1000 em, by code) of a font in FontMetricsTable. */
public class FontMetrics {
	public int m_Ascent;
	public int m_Descent;
	public int m_MaxAscent;
	public int m_MaxDescent;
	public int[] m_Advance;
}
