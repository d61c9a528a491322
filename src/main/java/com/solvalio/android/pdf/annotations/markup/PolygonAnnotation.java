/*
 * Gives a polygon its subtype, its default subject and its XFDF fill, and takes everything else
 * from PolylineAnnotation.
 */
package com.solvalio.android.pdf.annotations.markup;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.xml.PdfDict;

/** A polygon annotation that is not a cloud: a closed polyline (intent PolygonDimension measures its area). */
public class PolygonAnnotation extends PolylineAnnotation {
	public PolygonAnnotation(float pageHeight, String intent) {
		super(pageHeight, intent);
	}

	protected static void fillDictionary(PdfDict element, PdfDictionary dict) throws PDFException {
		// Runs first so that Polygon is the Subtype left in the dictionary.
		PolylineAnnotation.fillDictionary(element, dict);
		dict.put("Subtype", new PdfName("Polygon"));
	}

	@Override
	public String getSubtype() {
		return "Polygon";
	}

	@Override
	public String getDefaultSubject() {
		// Intent PolygonDimension gives Area; any other intent, null included, gives Polygon.
		return "PolygonDimension".equals(getIntent()) ? "Area" : "Polygon";
	}
}
