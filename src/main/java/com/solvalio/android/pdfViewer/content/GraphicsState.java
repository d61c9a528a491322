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
	
	private LayerManager layerManager;
	
	private FunctionFactory functionFactory;

	private FontFactory fontCache;
	
	private FormFactory formFactory;
	
	private ImageFactory images;
	
	private PatternFactory patternCache;

	private ColorSpaceFactory colorCache;
	

	/**
	 * Leaves every field null; each one is created on first use by its getter.
	 */
	public GraphicsState() throws PDFException{
	}
	
	/**
	 * getLayerManager returns the given manager as is; a null one is replaced on the first call to
	 * getLayerManager.
	 */
	public GraphicsState(LayerManager layerManager){
		this.layerManager = layerManager;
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


	public FormFactory getFormFactory() {
		if (formFactory == null){
			formFactory = new FormFactory(); 
		}
		return formFactory;
	}


	public LayerManager getLayerManager() {
		if (layerManager == null){
			layerManager = new LayerManager();
		}
		return layerManager;
	}


	public FunctionFactory getFunctionFactory() {
		if (functionFactory == null){
			functionFactory = new FunctionFactory(); 
		}
		return functionFactory;
	}


	public ColorSpaceFactory getColorSpaceFactory() {
		if (colorCache == null){
			colorCache = new ColorSpaceFactory();
		}
		return colorCache;
	}

}
