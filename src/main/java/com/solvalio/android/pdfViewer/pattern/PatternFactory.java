/*
 * Turns pattern dictionaries into ClipDrawer objects and caches them per dictionary. getPattern
 * checks the cache first. On a miss, createPattern dispatches on PatternType, building a
 * TilingPattern for type 1, which must be a stream, and passing type 2 to ShadingPatternFactory.
 */
package com.solvalio.android.pdfViewer.pattern;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.Hashtable;

public class PatternFactory {
	
	protected static final String KEY_BBOX = "BBox";
	protected static final String KEY_X_STEP = "XStep";
	protected static final String KEY_Y_STEP = "YStep";
	protected static final String KEY_MATRIX = "Matrix";
	protected static final String KEY_PAINT_TYPE = "PaintType";
	protected static final String KEY_TILING_TYPE = "TilingType";
	protected static final String KEY_PATTERN_TYPE = "PatternType";
	protected static final String KEY_RESOURCES = "Resources";
	
	protected static final int PAINT_TYPE_COLORED = 1;
	protected static final int PAINT_TYPE_UNCOLORED = 2;
	
	protected static final int TILING_TYPE_CONSTANT_SPACING = 1;
	
	protected static final int PATTERN_TYPE_SHADING = 2; // Shading pattern
	protected static final int PATTERN_TYPE_SHADING_ALT = 2;

	
	/**
	 * Keyed by the pattern dictionary only, so the GraphicsState and resources passed on the first
	 * request are the ones built into the cached drawer.
	 */
	private Hashtable patternCache = new Hashtable();
	
	
	private ClipDrawer createPattern(PdfDictionary patternObject, GraphicsState ctx, PageResources parentResources) throws PDFException {
		int patternType = GeometryUtils.toInt(patternObject.getResolved(KEY_PATTERN_TYPE));
		if (patternType == 1) {
			if (!(patternObject instanceof PDFStream))
				throw new PDFException("Invalid pattern object.");
			return new TilingPattern((PDFStream) patternObject, parentResources);
		} else if (patternType == PATTERN_TYPE_SHADING || patternType == PATTERN_TYPE_SHADING_ALT) {
			return ShadingPatternFactory.createShadingPattern(patternObject, ctx, parentResources);
		}

		// Any PatternType other than 1 or 2 is rejected with an exception.
		throw new PDFException("Unknown pattern type: " + patternType);
	}

	/**
	 * Later uses of the same dictionary return the same drawer, so per-drawer state such as a
	 * tiling pattern's recorded tile is reused; a null result is returned but not cached.
	 */
	public ClipDrawer getPattern(PdfDictionary patternObject, GraphicsState ctx, PageResources parentResources) throws PDFException {
		ClipDrawer p = (ClipDrawer) patternCache.get(patternObject);
		if (p != null)
			return p;
		
		p = createPattern(patternObject, ctx, parentResources);
		if (p != null)
			patternCache.put(patternObject, p);
		
		return p;
	}
}
