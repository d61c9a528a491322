package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps objects to generated names within one resource sub-dictionary,
 * which is stored under resourceKey in the parent resources and is
 * created when needed.
 */
public class ResourceNamer {
	private String resourceKey;
	private String defaultPrefix;

	private int nameCounter = 1;
	private Hashtable generatedNames = new Hashtable();
	PdfDictionary dictionary;

	public ResourceNamer(PdfDictionary dictionary, String key, String defaultPrefix) {
		this.dictionary = dictionary;
		this.resourceKey = key;
		this.defaultPrefix = defaultPrefix;
	}

	/** Given a resourceName, return the value found under this name,
	 * first via exact lookup, then via the general lookup.
	 */
	public PdfObject getResource(String resourceName) throws PDFException {
	    if( dictionary != null ) {
	    	PdfObject value = dictionary.getResolvedExact(resourceName);
	    	if (value == null ) {
	    		value = dictionary.getResolved(resourceName);
		    }

	    	return value;
	    }

	    return null;
	}

	/* Return the name to use to access object ref in a content stream.
	 * If the object is not mapped, it will be created with the default prefix.
	 * */
	public String generateName(PdfReference ref, PdfDictionary parentResources) throws PDFException {
		return generateNameWithPrefix(ref, parentResources, defaultPrefix);
	}

	/* Return the name to use to access object ref in a content stream.
	 * If the object is not mapped, it will be created using the given prefix.
	 * */
	public String generateNameWithPrefix(PdfReference ref, PdfDictionary parentResources, String prefix) throws PDFException {
		String name = (String)generatedNames.get(ref);
		if (name == null) {
			PdfDictionary resources = (PdfDictionary) parentResources.getResolved(resourceKey);
			/* create the sub-dict if not found */
			if (resources == null) {
				resources = new PdfDictionary();
				parentResources.put(resourceKey, resources);
				dictionary = resources;
			}
			if (dictionary == null) {
				dictionary = resources;
			}
			/* find unused resource name */
			synchronized (this) {
				name = prefix + (nameCounter++);
				while(resources.getResolved(name) != null) {
					name = prefix + (nameCounter++);
				}
			}
			resources.put(name, ref);
			generatedNames.put(ref, name);
		}
		return name;
	}

	public Enumeration getKeys() {
		if (dictionary != null) {
			return dictionary.keys();
		} else {
			return null;
		}
	}

	public void copyFrom(ResourceNamer obj, PdfDictionary newDict) throws PDFException {
		if (obj == null || obj.dictionary == null) {
			this.dictionary = null;
			if (newDict.getResolved(resourceKey) != null) {
				newDict.removeKey(resourceKey);
			}
		} else {
			this.dictionary = new PdfDictionary();
			for (Enumeration e = obj.dictionary.keys(); e.hasMoreElements(); ) {
				String key = (String)e.nextElement();
				dictionary.put(key, obj.dictionary.getIgnoreCase(key));
			}
			newDict.put(resourceKey, dictionary);
		}
	}

	public PdfDictionary findFontDict(String fontName) throws PDFException {
		if (dictionary != null) {
			PdfDictionary dict = (PdfDictionary)dictionary.getResolvedExact(fontName);
			if (dict == null) {
				dict = (PdfDictionary)dictionary.getResolved(fontName);
			}
			if (dict == null) {
				Enumeration e = dictionary.values();
				while (e.hasMoreElements()) {
					PdfObject obj = ((PdfObject) e.nextElement()).resolve();
					if (obj instanceof PdfDictionary) {
						PdfDictionary cand = (PdfDictionary) obj;
						PdfName other = (PdfName) cand.getResolved("BaseFont");
						if (other != null && other.toString().equals(fontName)) {
							return cand;
						}
					}
				}
			}
			return dict;
		}
		return null;
	}

	/* Return a vector of all the PdfReference objects in this resource dictionary, or null if there is no dictionary.
	 */
	public Vector collectReferences() {
		if (dictionary == null) {
			return null;
		}
		Vector refs = new Vector();
		for (Enumeration e = dictionary.values(); e.hasMoreElements(); ) {
			PdfObject obj = (PdfObject)e.nextElement();
			if (obj instanceof PdfReference) {
				refs.add(obj);
			}
		}
		return refs;
	}
}
