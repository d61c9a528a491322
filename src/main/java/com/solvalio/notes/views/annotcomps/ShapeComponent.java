package com.solvalio.notes.views.annotcomps;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolygonCloudAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolylineAnnotation;
import com.solvalio.viewer.views.PDFPageView;

/** A selected square, circle, text box, ink drawing, polygon or polyline: moved, and resized by its corner (those drawn from their points only moved). */
public class ShapeComponent extends AnnotComponentMovable {
	public ShapeComponent(ActionAnnotation annot, PDFPageView pageView) {
		super(annot, pageView, !(annot instanceof InkAnnotation || annot instanceof PolylineAnnotation || annot instanceof PolygonCloudAnnotation));
	}
}
