/*
 * Builds an AppearanceDrawable from a form XObject stream. It reads the optional six-number matrix
 * and wraps the form's Resources in a PageResources linked to the parent. It takes the bbox, or
 * one sized like the clip rectangle, and maps it through the matrix. It then reads the
 * optional-content and group entries. The drawable shares the caller's GraphicsState, and the OC
 * gate uses that state's LayerManager.
 */
package com.solvalio.android.pdfViewer.content;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PdfValues;

public class FormFactory {
	
	private static final String BBOX_KEY = "bbox";
	private static final String MATRIX_KEY = "matrix";

	
	public AppearanceDrawable create(PDFStream formDict, GraphicsState context, PageResources parentResources, RectF clipRect) throws PDFException {
		boolean knockout = false, isolated = false;
		// Stays the identity when the form has no matrix entry.
		Matrix matrix = new Matrix();
		if (formDict.getResolved(MATRIX_KEY) != null) {
			PdfArray array = (PdfArray) formDict.getResolved(MATRIX_KEY);
			// The six array numbers are taken in order as a, b, c, d, e, f.
			matrix.setValues(DrawingUtil.toMatrixValues(GeometryUtils.toFloat(array.resolveElement(0)), GeometryUtils.toFloat(array.resolveElement(1)), 
					GeometryUtils.toFloat(array.resolveElement(2)), GeometryUtils.toFloat(array.resolveElement(3)), 
							GeometryUtils.toFloat(array.resolveElement(4)), GeometryUtils.toFloat(array.resolveElement(5))));
		}
		
		PageResources resources = new PageResources(parentResources, (PdfDictionary)formDict.getResolved("Resources"));
						
		RectF bbox = PdfValues.toRectF((PdfArray)formDict.getResolved(BBOX_KEY));
		
		if (bbox == null){
			// Without a bbox the form gets one at the origin with the clip's size (empty when there
			// is no clip); for example, a
			// 200 by 100 clip gives (0,0,200,100).
			bbox = clipRect != null ? new RectF(0, 0, clipRect.width(), clipRect.height()) : new RectF();
		}			
			
		RectF deviceBounds = new RectF(bbox);
		matrix.mapRect(deviceBounds); 
		
		// A null clip becomes the device bounds; for example, bbox (0,0,100,50) under a scale of 2
		// gives (0,0,200,100).
		if (clipRect == null) clipRect = new RectF(deviceBounds);
		
		OptionalContentGate visibility = null;
		
		PdfDictionary oc = (PdfDictionary) formDict.getResolvedExact("OC");
		if (oc != null){
			visibility = new OptionalContentGate(oc,  context.getLayerManager()); 
		}
		
		
		PdfDictionary group = (PdfDictionary) formDict.getResolved("Group");
		
		if (group != null){
			isolated = GeometryUtils.toBooleanOrDefault(group.getResolved("I"), false);
			knockout = GeometryUtils.toBooleanOrDefault(group.getResolved("K"), false);
		}
		
		return new AppearanceDrawable(formDict, context, resources, clipRect, bbox, deviceBounds, visibility, matrix, isolated, knockout);
	}

}
