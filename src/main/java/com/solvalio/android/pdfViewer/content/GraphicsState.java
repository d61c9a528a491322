/*
 * Holds one each of a layer manager and several factories and caches (functions, fonts, forms,
 * images, patterns, colors), so all code using the same instance shares them. Each getter builds
 * its object on its first call and returns that same object afterwards. Nothing is created until
 * it is asked for.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.colorspace.ColorSpaceFactory;
import com.solvalio.android.pdfViewer.function.FunctionFactory;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.images.ImageFactory;
import com.solvalio.android.pdfViewer.pattern.PatternFactory;

public class GraphicsState {
	
	private LayerManager state;
	
	private FunctionFactory resourceDict;

	private FontFactory fontCache;
	
	private FormFactory pathState;
	
	private ImageFactory images;
	
	private PatternFactory patternCache;

	private ColorSpaceFactory colorCache;
	

	/**
	 * Leaves every field null; each one is created on first use by its getter.
	 */
	public GraphicsState() throws PDFException{
	}
	
	/**
	 * getState returns the given manager as is; a null one is replaced on the first call to
	 * getState.
	 */
	public GraphicsState(LayerManager state){
		this.state = state;
	}
	
	public FontFactory getFontCache() {
		if (fontCache == null){
			fontCache = new FontFactory();
		}
		return fontCache;
	}


	public PatternFactory getPatternCache() {
		if (patternCache == null){
			patternCache = new PatternFactory();
		}
		return patternCache;
	}
	
	public ImageFactory getImages() {
		if (images == null){
			images = new ImageFactory();
		}
		return images;
	}


	public FormFactory getPathState() {
		if (pathState == null){
			pathState = new FormFactory(); 
		}
		return pathState;
	}


	public LayerManager getState() {
		if (state == null){
			state = new LayerManager();
		}
		return state;
	}


	public FunctionFactory getResourceDict() {
		if (resourceDict == null){
			resourceDict = new FunctionFactory(); 
		}
		return resourceDict;
	}


	public ColorSpaceFactory getColorSpaceFactory() {
		if (colorCache == null){
			colorCache = new ColorSpaceFactory();
		}
		return colorCache;
	}

}
