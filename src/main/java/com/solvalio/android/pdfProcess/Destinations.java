package com.solvalio.android.pdfProcess;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.NameTree;
import com.solvalio.android.pdfViewer.content.PageBounds;

/**
 * Resolves destinations (PDF 1.7, 12.3.2) of a document: an explicit array [page /XYZ left top
 * zoom] or the name of one (catalog /Dests, or the /Names /Dests name tree). The result holds
 * the page and the view as PageBounds reads it: kind (0 XYZ, 1 Fit, 2 FitH, 3 FitV, 7 FitR),
 * then the destination's numbers in PDF space (for XYZ left, top, zoom; for FitR left, top).
 */
public class Destinations {
	private final PDFDocument document;

	public Destinations(PDFDocument document) {
		this.document = document;
	}

	/** The page and view of a destination, or null when it names no page of the document. */
	public PageBounds resolveDest(PdfObject dest) throws PDFException {
		if (dest instanceof PdfName || dest instanceof PdfString)
			dest = findNamed(dest);
		if (dest instanceof PdfDictionary)
			dest = ((PdfDictionary) dest).getResolved("D");
		if (!(dest instanceof PdfArray) || ((PdfArray) dest).size() == 0)
			return null;
		PdfArray a = (PdfArray) dest;
		PDFPage page = findPage(a.resolveElement(0));
		if (page == null)
			return null;
		String kind = a.size() > 1 ? a.resolveElement(1).getText() : "Fit";
		double[] v = new double[4];
		v[0] = kind.equals("XYZ") ? 0 : kind.startsWith("FitR") ? 7 : kind.endsWith("H") ? 2 : kind.endsWith("V") ? 3 : 1;
		if (kind.equals("FitR")) {
			v[1] = number(a, 2);
			v[2] = number(a, 5);
		} else {
			for (int i = 2; i < a.size() && i < 5; i++)
				v[i - 1] = number(a, i);
		}
		return new PageBounds(page, v);
	}

	private static double number(PdfArray a, int i) throws PDFException {
		return i < a.size() ? GeometryUtils.toDouble(a.resolveElement(i)) : 0;
	}

	/** The page a destination's first element names: a page dictionary, or a page index. */
	private PDFPage findPage(PdfObject p) throws PDFException {
		int n = document.getPageCount();
		if (p instanceof PdfDictionary) {
			for (int i = 0; i < n; i++)
				if (document.getPage(i).getPageDict() == p)
					return document.getPage(i);
			return null;
		}
		int index = p != null ? GeometryUtils.toInt(p) : -1;
		return index >= 0 && index < n ? document.getPage(index) : null;
	}

	private PdfObject findNamed(PdfObject name) throws PDFException {
		PdfDictionary catalog = document.getCatalog();
		PdfObject dests = catalog.getResolved("Dests");
		PdfObject found = dests instanceof PdfDictionary ? ((PdfDictionary) dests).getResolved(name instanceof PdfName ? ((PdfName) name).getValue() : name.getText()) : null;
		if (found != null)
			return found;
		PdfObject names = catalog.getResolved("Names");
		PdfObject tree = names instanceof PdfDictionary ? ((PdfDictionary) names).getResolved("Dests") : null;
		if (!(tree instanceof PdfDictionary))
			return null;
		found = NameTree.findValue((PdfDictionary) tree, new PdfString(name.getText()));
		return found != null ? found.resolve() : null;
	}
}
