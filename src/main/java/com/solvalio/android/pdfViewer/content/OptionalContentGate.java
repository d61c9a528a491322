package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.LayerListener;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;

/**
 * Decides whether content marked as optional is shown (PDF 1.7, 8.11): an optional content
 * group (OCG) is shown when its layer is on; a membership dictionary (OCMD) by its policy P
 * (AnyOn, the default, AllOn, AnyOff, AllOff) over its groups OCGs.
 */
public class OptionalContentGate {
	private final PdfDictionary dict;
	private final LayerManager layers;

	public OptionalContentGate(PdfDictionary dict, LayerManager layers) {
		this.dict = dict;
		this.layers = layers;
	}

	public boolean isVisible() {
		if (layer != null)
			return told(layer.isVisible());
		try {
			PdfObject type = dict.getResolved("Type");
			if (type == null || !type.isName("OCMD"))
				return layers.getLayerFor(dict).isVisible();
			PdfObject ocgs = dict.getResolved("OCGs");
			if (ocgs == null)
				return true;
			PdfArray groups = ocgs instanceof PdfArray ? (PdfArray) ocgs : null;
			int n = groups != null ? groups.size() : 1, on = 0;
			for (int i = 0; i < n; i++) {
				PdfObject g = groups != null ? groups.resolveElement(i) : ocgs;
				if (g instanceof PdfDictionary && layers.getLayerFor((PdfDictionary) g).isVisible())
					on++;
			}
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

	/* ---- A gate of one layer, as an annotation's setLayer makes it; its listeners are told of changes ---- */

	private Layer layer;
	private final java.util.List<LayerListener> listeners = new java.util.ArrayList<LayerListener>();
	private Boolean lastVisible;

	public OptionalContentGate(Layer layer) {
		this(null, null);
		this.layer = layer;
	}

	public void addListener(LayerListener l) {
		listeners.add(l);
	}

	public void removeListener(LayerListener l) {
		listeners.remove(l);
	}

	private boolean told(boolean visible) {
		if (lastVisible != null && lastVisible != visible)
			for (LayerListener l : new java.util.ArrayList<LayerListener>(listeners))
				l.stateChanged(layer, visible);
		lastVisible = visible;
		return visible;
	}
}
