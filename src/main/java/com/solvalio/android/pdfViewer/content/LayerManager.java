/*
 * Builds the list of optional content layers from a catalog's OCProperties and maps each group
 * dictionary to its layer. loadLayers fills the ON and OFF sets before creating any layer, so
 * createLayer can pick each initial state from them. It then lists groups in Order sequence,
 * appends the remaining OCGs, and links radio groups. getLayerFor serves groups met later,
 * creating an unlisted layer when needed.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.OptionalLayer;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class LayerManager {

	/**
	 * Maps a group dictionary to its layer; it can hold layers made by getLayerFor that are not in
	 * layers.
	 */
	private Hashtable layerMap = new Hashtable();
	/**
	 * Ordered layers returned to callers: Order sequence first, then the rest of OCGs.
	 */
	private Vector layers = new Vector();

	// 1 = on, 0 = off
	private int defaultState = 1;

	/**
	 * One Vector of layers per radio group; each layer in a group holds that same Vector.
	 */
	private Vector radioGroups;
	private HashSet onLayers = new HashSet();
	private HashSet offLayers = new HashSet();

	/**
	 * Create a new layer for the given dictionary and map it to that dictionary.
	 * The layer is also added to the layer list if add is true.
	 */
	private OptionalLayer createLayer(PdfDictionary dict, boolean add) throws PDFException {
		PdfString name = (PdfString)dict.getResolvedExact("Name");
		// The ON set is checked before the OFF set, and both override defaultState; a group in
		// neither set gets 1 unless BaseState is OFF.
		int state = defaultState;
		if (onLayers.contains(dict)) {
			state = 1;
		} else if (offLayers.contains(dict)) {
			state = 0;
		}
		OptionalLayer layer = new OptionalLayer(dict.asReference(), name.getString(), state);
		layerMap.put(dict, layer);
		if (add) {
			layers.add(layer);
		}
		return layer;
	}

	public int getLayerCount() {
		return layers.size();
	}

	public Layer getLayer(int index) {
		return (Layer)layers.get(index);
	}

	public OptionalLayer getLayerFor(PdfDictionary dict) throws PDFException {
		OptionalLayer layer = (OptionalLayer)layerMap.get(dict);
		if (layer == null) {
			return createLayer(dict, false);
		}
		return layer;
	}
	
	public void registerLayer(PdfDictionary dict, Layer layer) {
		layerMap.put(dict, layer);
		layers.add(layer);
	}

	public Vector loadLayers(PdfDictionary catalogDict) throws PDFException {
		PdfDictionary ocDict = (PdfDictionary) catalogDict.getResolvedExact("OCProperties");
		if (ocDict != null) {
			PdfDictionary dConfig = (PdfDictionary) ocDict.getResolvedExact("D");
			if (dConfig != null) {
				// determine if layers are ON from start. This value is overridden if they are in OFF or ON sets
					PdfName baseState = (PdfName)dConfig.getResolvedExact("BaseState");
					if (baseState != null && baseState.isKey("OFF")) {
						// Only switches to off; a missing BaseState or any other name leaves the
						// default on.
						defaultState = 0;
					}
				onLayers = new HashSet();
				PdfArray aOn = (PdfArray) dConfig.getResolvedExact("ON");
				if (aOn != null) {
					for (int i = 0; i < aOn.size(); i++) {
						onLayers.add(aOn.resolveElement(i));					
					}
				}
				offLayers = new HashSet();
				PdfArray aOff = (PdfArray) dConfig.getResolvedExact("OFF");
				if (aOff != null) {
					for (int i = 0; i < aOff.size(); i++) {
						offLayers.add(aOff.resolveElement(i));					
					}
				}
				PdfArray aOrder = (PdfArray) dConfig.getResolvedExact("Order");

				// Order entries can be group dictionaries or arrays; only dictionaries directly
				// inside such an array are taken, so deeper nesting and non-dictionary entries are
				// skipped.
				for (int i = 0; aOrder != null && i < aOrder.size(); i++) {
					PdfObject obj = aOrder.resolveElement(i);
					if (obj instanceof PdfDictionary) {
						createLayer((PdfDictionary) obj, true);					
					} else if (obj instanceof PdfArray) {
						PdfArray arr = (PdfArray) obj;
						for (int j = 0; j < arr.size(); j++) {
							obj = arr.resolveElement(j);
							if (obj instanceof PdfDictionary) {
								createLayer((PdfDictionary) obj, true);					
							}
						}			
					}
				}
				
				// groups the Order leaves out are listed after it
				PdfArray aOCGs = (PdfArray) ocDict.getResolvedExact("OCGs");
				for (int i = 0; aOCGs != null && i < aOCGs.size(); i++) {
					PdfObject obj = aOCGs.resolveElement(i);
					// layerMap.get is null for an unseen group and layers.contains(null) is false,
					// so the group is created; a layer made earlier by getLayerFor is also
					// replaced by a new listed one.
					if (obj instanceof PdfDictionary && !layers.contains(layerMap.get(obj)))
						createLayer((PdfDictionary) obj, true);
				}

				PdfArray aRBGroups = (PdfArray) dConfig.getResolved("rbgroups");
				radioGroups = new Vector();
				if (aRBGroups != null) {
					 for (int i = 0; i < aRBGroups.size(); i++) {
						 PdfArray group = (PdfArray) aRBGroups.resolveElement(i);
						 Vector vGroup = new Vector();
						 for (int j = 0; j < group.size(); j++) {
							 // getLayerFor reuses a listed layer or makes an unlisted one, so
							 // every member is linked to the group.
							 OptionalLayer oc = getLayerFor((PdfDictionary) group.resolveElement(j));
							 vGroup.add(oc);
							 oc.setRadioGroup(vGroup);
						}
						 radioGroups.add(vGroup);
					}
				}

			}
		}
		return layers;
	}
}
