/*
 * Holds the drawing state for one level of page content: transform, stroke and fill color spaces,
 * line settings, dash pattern, a name and a text state object. The text setters replace the text
 * state with a changed clone, and only when the value actually differs. The position methods
 * instead change the text state in place. clone copies the transform and text state, and
 * GraphicsStateStack relies on it for save and restore. createPaint turns the line settings into
 * an Android Paint whose stroke width is scaled through the ctm.
 */
package com.solvalio.android.pdfViewer.content;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.fonts.FontMetrics;

import java.util.Hashtable;

public class GraphicsState3 implements Cloneable{
	private Matrix ctm;
	private ColorSpace strokeColor;
	private ColorSpace fillColor;
	private float lineWidth = 1;
	private Paint.Cap lineCap = Paint.Cap.BUTT;
	private Paint.Join lineJoin = Paint.Join.MITER;
	private float miterLimit = 10;
	private float[] dashArray = new float[0];
	private float dashPhase = 0;
	/**
	 * A text state returned earlier by getTextState keeps its old values after a text setter runs,
	 * because the setter installs a clone; translateText, nextLine and resetPosition change it in
	 * place.
	 */
	private GraphicsState2 textState;
	/**
	 * Created on the first createPaint call; it maps each Paint to itself, so a Paint matching an
	 * earlier one by Paint's equals and hashCode returns the earlier instance.
	 */
	private Hashtable<Paint, Paint> paintCache;
	private String name; //ExtGState
	
	/**
	 * Maps the vector (a, 0) through ctm, without its translation, and returns its length; for
	 * example, a uniform scale of 2 turns 1 into 2.
	 */
	private float scaleLength(float a, Matrix ctm){
		float[] norm = new float[]{ a, 0 };
		ctm.mapVectors(norm);
		return com.solvalio.android.geom.GeomUtil.distance(0, 0, norm[0], norm[1]);
	}
	
	
	
	
	/**
	 * Defaults are an identity ctm, the DeviceGray default for stroke and fill, and a new text
	 * state. Line settings come from the field initializers: width 1, butt cap, miter join, miter
	 * limit 10 and no dash.
	 */
	public GraphicsState3(){
		ctm = new Matrix();
		strokeColor = GrayColorSpace.getDefault();
		fillColor = GrayColorSpace.getDefault();		
		textState = new GraphicsState2();
	}
			
	public float getMiterLimit() {
		return miterLimit;
	}
	
	public void setTextLeading(double leading){
		// An unchanged value keeps the same text state object, so no clone is made.
		if (leading != textState.getLeading()){
			textState = (GraphicsState2) textState.clone();
			textState.setLeading(leading);			
		}
	}

	
	/**
	 * Moves the text position by (x, y) and starts the line there; for example, from (10, 700) by
	 * (0, -12), both text and line positions become (10, 688).
	 */
	public void translateText(double x, double y){
		textState.textX += x;
		textState.textY += y;
		
		textState.lineX = textState.textX;
		textState.lineY = textState.textY; 
	}
	
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}	
	
	
	public void setTextRenderMode(int mode){
		if (mode != textState.getRenderMode()){
			textState = (GraphicsState2) textState.clone();
			textState.setRenderMode(mode);
		}
	}
	
	public void setTextMatrix(Matrix m){
		// Matrix.equals compares the nine matrix values.
		if (!m.equals(textState.getTextMatrix())){
			textState = (GraphicsState2) textState.clone();
			textState.setTextMatrix(m);
		}
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	
	public void setFont(FontMetrics font){
		// Fonts are compared by reference, not by content.
		if (font != textState.getFont()){
			textState = (GraphicsState2) textState.clone();
			textState.setFont(font);
		}
	}


	public void setDashArray(float[] dashArray) {
		this.dashArray = dashArray;
	}


	public String getName() {
		return name;
	}


	public void setWordSpacing(double wordSpacing) {
		if (wordSpacing != textState.getWordSpacing()){
			textState = (GraphicsState2) textState.clone();
			textState.setWordSpacing(wordSpacing);
		}
	}


	public void setDashPhase(float dashPhase) {
		this.dashPhase = dashPhase;
	}


	/**
	 * Stores the given matrix without copying it, so later changes by the caller show up here;
	 * clone does copy it.
	 */
	public void setCtm(Matrix ctm) {
		this.ctm = ctm;
	}


	public void setStrokeColor(ColorSpace strokeColorSpace) {
		strokeColor = strokeColorSpace;
	}
	
	/**
	 * ctm and textState are copied. The color spaces and dashArray are shared with the original,
	 * and name and paintCache are left unset.
	 */
	@Override
	public Object clone(){
		  GraphicsState3 clone = new GraphicsState3();
		  clone.ctm = new Matrix(ctm);
		  clone.strokeColor = strokeColor;
		  clone.fillColor = fillColor;
		  clone.lineWidth = lineWidth;
		  clone.lineCap = lineCap;
		  clone.lineJoin = lineJoin;
		  clone.miterLimit = miterLimit;
		  clone.dashArray = dashArray;
		  clone.dashPhase = dashPhase;
		  clone.textState = (GraphicsState2) textState.clone();
		  return clone;
	}
	public ColorSpace getFillColor() {
		return fillColor;
	}
	public void setTextRise(double rise) {
		if (rise != textState.getRise()){
			textState = (GraphicsState2) textState.clone();
			textState.setRise(rise);
		}
	}


	public void setMiterLimit(float miterLimit) {
		this.miterLimit = miterLimit;
	}


	public float getLineWidth() {	
		return lineWidth;
	}


	public void setCharSpacing(double charSpacing) {
		if (charSpacing != textState.getCharSpacing()){
			textState = (GraphicsState2) textState.clone();
			textState.setCharSpacing(charSpacing);
		}
	}


	public Paint.Join getLineJoin() {
		return lineJoin;
	}


	public void setHorizontalScale(double scale) {
		if (scale != textState.getHorizontalScale()){
			textState = (GraphicsState2) textState.clone();
			textState.setHorizontalScale(scale);
		}	
	}


	public Paint.Cap getLineCap() {
		return lineCap;
	}


	public Matrix getCtm() {
		return ctm;
	}


	public float getDashPhase() {
		return dashPhase;
	}


	public GraphicsState2 getTextState() {
		return textState;
	}


	/**
	 * Zeros the text and line positions in place, without cloning the text state.
	 */
	public void resetPosition() {
		textState.textX = 0;
		textState.textY = 0;
		textState.lineX = 0;
		textState.lineY = 0;
	}


	/**
	 * Builds a stroke Paint from the ctm-scaled width, cap, join and miter limit, then returns a
	 * cached Paint equal to it if one exists.
	 */
	public Paint createPaint() {
		float width = scaleLength(lineWidth, ctm);

		float phase = dashPhase;
		if (phase < 0 && dashArray != null && dashArray.length != 0) {
			float total = 0;
			for (int k = 0; k < dashArray.length; k++)
				total += dashArray[k];
			while (phase <= 0 && total > 0)
				phase += total;
		}

		float[] dashDeviceArray = dashArray;

		if (dashDeviceArray != null && dashDeviceArray.length > 0 && !ctm.isIdentity()) {
			dashDeviceArray = new float[dashArray.length];
			for (int k = 0; k < dashDeviceArray.length; k++)
				dashDeviceArray[k] = scaleLength(dashArray[k], ctm);

		}
		
		Paint paint = new Paint();
		paint.setStrokeWidth(width);
		paint.setStrokeCap(lineCap);
		paint.setStrokeJoin(lineJoin);
		paint.setStrokeMiter(miterLimit);
		if (dashDeviceArray != null && dashDeviceArray.length > 0) {
			float[] intervals = dashDeviceArray;
			if (intervals.length % 2 != 0) {
				intervals = new float[dashDeviceArray.length * 2];
				System.arraycopy(dashDeviceArray, 0, intervals, 0, dashDeviceArray.length);
				System.arraycopy(dashDeviceArray, 0, intervals, dashDeviceArray.length, dashDeviceArray.length);
			}
			paint.setPathEffect(new DashPathEffect(intervals, scaleLength(phase, ctm)));
		}
		
		//cache the Paint.
		if (paintCache != null && paintCache.containsKey(paint))
			return paintCache.get(paint);
		if (paintCache == null)
			paintCache = new Hashtable<Paint, Paint>();
		paintCache.put(paint, paint);
		
		return paint;
	}

	public float[] getDashArray() {
		return dashArray;
	}


	/**
	 * Moves down by the leading and starts the new line at the current x; for example, y 700 with
	 * leading 12 gives 688.
	 */
	public void nextLine() {
		textState.textY -= textState.getLeading();
		textState.lineX = textState.textX;
		textState.lineY = textState.textY;
		
	}


	public ColorSpace getStrokeColor() {
		return strokeColor;
	}


	public void setLineCap(Paint.Cap lineCap) {
		this.lineCap = lineCap;
	}


	public void setLineJoin(Paint.Join lineJoin) {
		this.lineJoin = lineJoin;
	}
	public void setFillColor(ColorSpace fillColorSpace) {
		fillColor = fillColorSpace;
	}

}
