package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether content marked as optional is shown (PDF 1.7, 8.11): an optional content
 * group (OCG) is shown when its layer is on; a membership dictionary (OCMD) by its policy P
 * (AnyOn, the default, AllOn, AnyOff, AllOff) over its groups OCGs.
 */
public class OptionalContentGate {
	private final PdfDictionary dict;
	private final LayerManager layers;
	private Layer layer;

	public OptionalContentGate(PdfDictionary dict, LayerManager layers) {
		this.dict = dict;
		this.layers = layers;
	}

	/** The gate of one layer (an annotation put on it). */
	public OptionalContentGate(Layer layer) {
		this(null, null);
		this.layer = layer;
	}

	private boolean isMembership() throws PDFException {
		PdfObject type = dict.getResolved("Type");
		return type != null && type.isKey("OCMD");
	}

	/** The layers the gate looks at: the group, or a membership dictionary's groups. */
	private List<Layer> groups() throws PDFException {
		List<Layer> list = new ArrayList<Layer>();
		if (layer != null)
			list.add(layer);
		else if (!isMembership())
			list.add(layers.getLayerFor(dict));
		else {
			PdfObject ocgs = dict.getResolved("OCGs");
			PdfArray groups = ocgs instanceof PdfArray ? (PdfArray) ocgs : null;
			for (int i = 0, n = groups != null ? groups.size() : ocgs != null ? 1 : 0; i < n; i++) {
				PdfObject g = groups != null ? groups.resolveElement(i) : ocgs;
				if (g instanceof PdfDictionary)
					list.add(layers.getLayerFor((PdfDictionary) g));
			}
		}
		return list;
	}

	public boolean isVisible() {
		try {
			List<Layer> groups = groups();
			int n = groups.size(), on = 0;
			for (Layer g : groups)
				if (g.isVisible())
					on++;
			if (layer != null || !isMembership() || n == 0)
				return n == 0 || on > 0;
			PdfObject p = dict.getResolved("P");
			String policy = p != null ? p.getText() : "AnyOn";
			return policy.equals("AllOn") ? on == n : policy.equals("AnyOff") ? on < n : policy.equals("AllOff") ? on == 0 : on > 0;
		} catch (PDFException e) {
			ErrorLogger.log(e);
			return true;
		}
	}

	public boolean isEnabled() {
		return isVisible();
	}

	/** The listener is told when a layer the gate looks at is switched. */
	public void addListener(LayerListener listener) {
		try {
			for (Layer g : groups())
				g.addLayerListener(listener);
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
	}

	public void removeListener(LayerListener listener) {
		try {
			for (Layer g : groups())
				g.removeLayerListener(listener);
		} catch (PDFException e) {
			ErrorLogger.log(e);
		}
	}
}
