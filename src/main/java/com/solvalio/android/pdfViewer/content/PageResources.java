/*
 * Keeps a content stream's resources as seven named categories, each wrapped in a ResourceNamer.
 * Lookups check this level first and then walk the parent chain. Add methods create a writable
 * resource dictionary on demand before generating a new resource name. Static helpers merge one
 * resource dictionary into another, renaming clashing names, and rewrite content bytes so Tf, Do
 * and gs operands use the new names. Other static helpers copy inherited categories from page tree
 * ancestors into a page. The index and map methods build caches keyed by BaseFont or object
 * number, then record which references can be replaced by an equal cached one.
 */
package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.render.CharClassifier;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class PageResources {
	/** Immediate container for resources */
	private PageResources parent;

	/** Dictionary containing all resources */
	private PdfDictionary resources;

	/**
	 * Each category wraps one subdictionary of resources with its key and a short prefix for
	 * generated names; initResources assigns all seven in both branches.
	 */
	private ResourceNamer patternCategory;
	private ResourceNamer extGStateCategory;
	private ResourceNamer propertiesCategory;
	private ResourceNamer fontCategory;
	private ResourceNamer colorSpaceCategory;
	private ResourceNamer shadingCategory;
	private ResourceNamer xObjectCategory;
	/**
	 * Raw ProcSet entry, or the shared default array when there is no resource dictionary; null if
	 * the dictionary has no ProcSet.
	 */
	private PdfObject procSet;

	/**
	 * Built lazily by getDefaultProcSet and then handed to every caller.
	 */
	private static PdfArray defaultProcSet;

	/**
	 * Categories are built right away, so lookups work even when res is null.
	 */
	public PageResources(PageResources inh, PdfDictionary res) throws PDFException {
		parent = inh;
		resources = res;

		initResources(res);
	}

	/**
	 * Finds the start of the whitespace-delimited token preceding position ns,
	 * optionally appending its text to name. Returns -1 if there is none.
	 */
	private static int scanTokenBackward(byte b[], int ns, StringBuffer name) {
		int e;
		for (e = ns - 1; e > 0; --e)
			if (!CharClassifier.isWhitespace(b[e]))
				break;
		// Index 0 is never taken as a token end, so an operand at the very start of the buffer
		// yields -1.
		if (e <= 0)
			return -1;

		int b1;
		for (b1 = e - 1; b1 > 0; --b1)
			if (CharClassifier.isWhitespace(b[b1]))
				break;

		// The loop stops on whitespace or at index 0, and only in the first case does the token
		// start one past b1. Example: in "/F1 12 Tf" with ns at Tf (7), e stops at 5 and b1 at 3,
		// so 4 is returned for "12". Only whitespace delimits, so "[/F1" keeps its bracket.
		if (CharClassifier.isWhitespace(b[b1]))
			++b1;

		if (name != null)
			name.append(new String(b, b1, e - b1 + 1));

		return b1;
	}

	/**
	 * Returns the offset of the next occurrence of seek that stands as a
	 * separate token, starting at from, or -1.
	 */
	private static int indexOfToken(byte f[], int from, byte seek[]) {
		// m counts seek bytes matched since the last separator, or is -1 when the current run did
		// not start at a separator; because it starts at -1, a match beginning exactly at from is
		// not found.
		int m = -1;

		for (int x = from; x < f.length; ++x) {
			if (CharClassifier.isSeparator(f[x])) {
				m = 0;
			} else {
				if (m != -1 && f[x] == seek[m]) {
					m++;
					if (m < seek.length)
						continue;
					// A full match counts only when followed by a separator or the buffer end, so
					// "Tf" inside "Tfx" is rejected. Example: in " Tf\n" the match ends at 2 and 1
					// is returned.
					if (x == f.length - 1 || CharClassifier.isSeparator(f[x + 1]))
						return x - (seek.length - 1);
				}
				m = -1;
			}
		}

		return -1;
	}

	/**
	 * Returns category key to (old name -> new name) tables, only for categories where src names
	 * were renamed; empty when nothing clashed. Pass it to rewriteContent for src's content.
	 */
	public static Hashtable mergeResourceNames(PdfDictionary dest, PdfDictionary src) throws PDFException {
		Hashtable map = new Hashtable();
		mergeResourceCategory(dest, src, "Pattern", map);
		mergeResourceCategory(dest, src, "ExtGState", map);
		mergeResourceCategory(dest, src, "Properties", map);
		mergeResourceCategory(dest, src, "Font", map);
		mergeResourceCategory(dest, src, "Shading", map);
		mergeResourceCategory(dest, src, "ColorSpace", map);
		mergeResourceCategory(dest, src, "XObject", map);
		return map;
	}

	private static void copyResourceCategory(PdfDictionary dest, PdfDictionary catSrc, String key) throws PDFException {
		// Whole-category copy: if dest already has the category it is left untouched, with no
		// per-name merge.
		if (catSrc == null || dest.getResolved(key) != null)
			return;
		// Entries go into a fresh dictionary, so later additions to dest's category do not land in
		// the ancestor's dictionary.
		PdfDictionary catDest = new PdfDictionary();
		for (Enumeration e = catSrc.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			catDest.put (name, catSrc.getIgnoreCase (name));
		}
		dest.put(key, catDest);
	}

	private static void mergeResourceCategory(PdfDictionary dest, PdfDictionary src, String key, Hashtable namemap) throws PDFException {
		PdfDictionary catSrc = (PdfDictionary) src.getResolvedExact(key);
		if (catSrc == null)
			return;
		PdfDictionary catDest = (PdfDictionary) dest.getResolvedExact(key);
		// When dest lacks the category, src's whole category is placed there and no name can
		// clash.
		if (catDest == null) {
			dest.putRef(key, catSrc);
			return;
		}
		Hashtable cmap = mergeConflictingNames(catDest, catSrc);
		if (cmap != null)
			namemap.put(key, cmap);
	}

	private static void renameOperatorOperands(byte[] data, byte[] tok, Hashtable map, ContentPatcher patcher) {
		int off = indexOfToken(data, 0, tok);
		while (off != -1) {

			StringBuffer tmp = new StringBuffer();

			// Only the token directly before the operator is taken, and it is patched only if it
			// is a name (leading '/') with a mapping; the patcher is asked to replace the span
			// from s up to off.
			int s = scanTokenBackward(data, off, tmp);
			if (s != -1 && tmp.charAt(0) == '/') {
				String newname = (String) map.get(tmp.substring(1));
				if (newname != null)
					patcher.addPatch(s, off, (newname + ' ').getBytes());
			}

			// Resuming after the operator keeps the same occurrence from being matched again.
			off = indexOfToken(data, off + tok.length, tok);
		}
	}

	/**
	 * Returns the bytes with renamed operands for the Font (Tf), XObject (Do) and ExtGState (gs)
	 * tables only. When there is no map or no patch, the stream's own bytes are returned.
	 */
	public static byte[] rewriteContent(Hashtable nameMap, PDFStream str) throws PDFException {
		byte[] cont = str.getBytes();

		ContentPatcher patcher = new ContentPatcher();

		if (nameMap == null || nameMap.size() == 0)
			return cont;

		Hashtable fonts = (Hashtable) nameMap.get("Font");
		if (fonts != null) {
			byte[] tok = "Tf".getBytes();

			int off = indexOfToken(cont, 0, tok);
			while (off != -1) {

				// Tf takes a font name and a size, so the name is two tokens back. Example: for
				// "/F1 12 Tf", cmd is 4 (start of "12"), s is 0, and the patch spans from 0 to 4,
				// leaving the size in place.
				int cmd = scanTokenBackward(cont, off, null);
				if (cmd != -1) {
					StringBuffer tmp = new StringBuffer();

					int s = scanTokenBackward(cont, cmd, tmp);
					if (s != -1 && tmp.charAt(0) == '/') {
						String newname = (String) fonts.get(tmp.substring(1));
						if (newname != null)
							patcher.addPatch(s, cmd, (newname + ' ').getBytes());
					}
				}

				off = indexOfToken(cont, off + tok.length, tok);
			}
		}

		fonts = (Hashtable) nameMap.get("XObject");
		if (fonts != null)
			renameOperatorOperands(cont, "Do".getBytes(), fonts, patcher);

		fonts = (Hashtable) nameMap.get("ExtGState");
		if (fonts != null)
			renameOperatorOperands(cont, "gs".getBytes(), fonts, patcher);

		// Every patch offset refers to the unmodified cont; all are applied together by one
		// applyPatches call.
		if (patcher.hasPatches())
			return patcher.applyPatches(cont);

		return cont;
	}

	/**
	 * The same array is stored into multiple dictionaries, so callers must not modify it.
	 */
	private static PdfArray getDefaultProcSet() {
		if (defaultProcSet == null) {
			defaultProcSet = new PdfArray();
			defaultProcSet.addElement(new PdfName("PDF"));
			defaultProcSet.addElement(new PdfName("Text"));
			defaultProcSet.addElement(new PdfName("ImageB"));
			defaultProcSet.addElement(new PdfName("ImageC"));
			defaultProcSet.addElement(new PdfName("ImageI"));
		}
		return defaultProcSet;
	}

	private static Hashtable mergeConflictingNames(PdfDictionary dest, PdfDictionary src) throws PDFException {
		Hashtable map = new Hashtable();
		PdfObject resolved;

		for (Enumeration e = src.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			resolved = src.getResolvedExact (name);

			// Names missing from dest are added under the same name and need no mapping.
			PdfObject exist = dest.getResolved(name);
			if (exist == null) {
				dest.putRef(name, resolved);
				continue;
			}

			PdfObject r1 = src.getIgnoreCase (name);
			PdfObject r2 = dest.getIgnoreCase(name);

			// Raw, unresolved entries are compared; an equal entry from the same document is
			// reused without a rename.
			if (!r2.equals(r1) || r2.getDocument() != r1.getDocument()) {
				// Suffixes are tried from _1 upward until no entry matches when case is ignored.
				// Example: if dest holds F1 and F1_1, a different src F1 is added as F1_2.
				int no = 1;
				String newname = name + '_' + no;
				while (dest.getIgnoreCase(newname) != null) {
					++no;  newname = name + '_' + no;
				}

				map.put(name, newname);
				dest.putRef(newname, resolved);
			}
		}

		// null means no renames, so mergeResourceCategory adds no empty table.
		return map.size() == 0 ? null : map;
	}

	/**
	 * Nearer ancestors are visited first, and a category already present is not overwritten, so
	 * the closest ancestor's category wins.
	 */
	public static void mergeParentResources(PdfDictionary page) throws PDFException {
		PdfDictionary resources = (PdfDictionary) page.getResolved("Resources");
		PdfObject parentObj = page.getResolved("Parent");

		while (parentObj != null) {
			PdfDictionary parentDict = (PdfDictionary) parentObj;
			PdfDictionary parentResources = (PdfDictionary) parentDict.getResolved("Resources");
			if (parentResources != null) {
				// Resources are created only once some ancestor has them; the new dictionary gets
				// the default ProcSet.
				if (resources == null) {
					resources = new PdfDictionary();
					resources.put("ProcSet", getDefaultProcSet());
					page.put("Resources", resources);
				}
				copyResourceCategory (resources, (PdfDictionary) parentResources.getResolved("XObject"), "XObject");
				copyResourceCategory (resources, (PdfDictionary) parentResources.getResolved("Shading"), "Shading");
				copyResourceCategory (resources, (PdfDictionary) parentResources.getResolved("Font"), "Font");
				copyResourceCategory (resources, (PdfDictionary) parentResources.getResolved("ColorSpace"), "ColorSpace");
				copyResourceCategory (resources, (PdfDictionary) parentResources.getResolved("Pattern"), "Pattern");
				copyResourceCategory (resources, (PdfDictionary) parentResources.getResolved("ExtGState"), "ExtGState");
				copyResourceCategory (resources, (PdfDictionary) parentResources.getResolved("Properties"), "Properties");
			}
			parentObj = parentDict.getResolved("Parent");
		}
	}

	/**
	 * Skips ancestors whose resource dictionary is null and returns null if none has one.
	 */
	private PageResources findParentWithResources() throws PDFException {
		PageResources par = this;
		while (true) {
			par = par.parent;
			if (par == null)
				return null;
			if (par.resources != null)
				return par;
		}
	}

	/**
	 * Creates the own dictionary only for writing; with forWriting false and no own resources, it
	 * returns null.
	 */
	public PdfDictionary ensureResources(PdfDictionary contDict, boolean forWriting) throws PDFException {
		if (resources == null && forWriting) {

			resources = new PdfDictionary();
			contDict.put("Resources", resources);

			// The new dictionary is seeded from the nearest ancestor with resources through each
			// category's copyFrom.
			PageResources par = findParentWithResources();
			if (par != null) {

				xObjectCategory.copyFrom(par.xObjectCategory, resources);

				extGStateCategory.copyFrom(par.extGStateCategory, resources);
				colorSpaceCategory.copyFrom(par.colorSpaceCategory, resources);
				patternCategory.copyFrom(par.patternCategory, resources);

				fontCategory.copyFrom(par.fontCategory, resources);
				shadingCategory.copyFrom(par.shadingCategory, resources);
				propertiesCategory.copyFrom(par.propertiesCategory, resources);

				// ProcSet is shallow-copied from that ancestor if it resolves to an array,
				// otherwise the default is used. When no ancestor has resources, no ProcSet is
				// written.
				PdfObject obj = par.procSet;
				if (obj != null) {
					obj = obj.resolve();

					if (obj != null && obj instanceof PdfArray)
						procSet = ((PdfArray) obj).shallowCopy();
				}

				if (procSet == null)
					procSet = getDefaultProcSet();

				resources.put("ProcSet", procSet);
			}
		}

		return resources;
	}

	/**
	 * Checks this level's font category, then each parent in turn; null if no level has the name.
	 */
	public PdfDictionary findFontDictionary(String name) throws PDFException {
		PdfDictionary td = fontCategory.findFontDict(name);
		if (td == null && parent != null)
			td = parent.findFontDictionary(name);
		return td;
	}

	public ResourceNamer getFontCategory() {
		return fontCategory;
	}

	/**
	 * ensureResources runs first, so the name is generated into a writable dictionary, using the
	 * Img prefix.
	 */
	public String addImageXObject(PdfDictionary contDict, PdfReference ref) throws PDFException {
		return xObjectCategory.generateNameWithPrefix(ref, ensureResources(contDict, true), "Img");
	}

	/**
	 * A category entry that is not a dictionary throws ClassCastException at its cast.
	 */
	public void initResources(PdfDictionary resources) throws PDFException {
		PdfObject ps;

		if (resources != null) {

			patternCategory = new ResourceNamer((PdfDictionary) resources.getResolved("Pattern"), "Pattern", "P");
			extGStateCategory = new ResourceNamer((PdfDictionary) resources.getResolved("ExtGState"), "ExtGState", "GS");
			propertiesCategory = new ResourceNamer((PdfDictionary) resources.getResolved("Properties"), "Properties", "PR");

			fontCategory = new ResourceNamer((PdfDictionary) resources.getResolved("Font"), "Font", "F");
			shadingCategory = new ResourceNamer((PdfDictionary) resources.getResolved("Shading"), "Shading", "sh");
			colorSpaceCategory = new ResourceNamer((PdfDictionary) resources.getResolved("ColorSpace"), "ColorSpace", "cs");

			xObjectCategory = new ResourceNamer((PdfDictionary) resources.getResolved("XObject"), "XObject", "xo");

			// ProcSet stays null when the dictionary has no such entry.
			ps = resources.getResolved("ProcSet");
		} else {

			patternCategory = new ResourceNamer(null, "Pattern", "P");
			extGStateCategory = new ResourceNamer(null, "ExtGState", "GS");
			propertiesCategory = new ResourceNamer(null, "Properties", "PR");

			fontCategory = new ResourceNamer(null, "Font", "F");
			colorSpaceCategory = new ResourceNamer(null, "ColorSpace", "cs");
			shadingCategory = new ResourceNamer(null, "Shading", "sh");

			xObjectCategory = new ResourceNamer(null, "XObject", "xo");

			ps = getDefaultProcSet();
		}
		procSet = ps;
	}

	/**
	 * Maps each BaseFont name to its reference and switches to a HashSet when distinct references
	 * share a name; an equal reference is not added twice. Only this level is indexed, not the
	 * parents.
	 */
	public void indexFontsByBaseFont(Hashtable map) throws PDFException {
		if (fontCategory == null)
			return;

		Vector fontrefs = fontCategory.collectReferences();
		if (fontrefs == null || fontrefs.size() == 0)
			return;

		for (int i = 0; i < fontrefs.size(); ++i) {
			PdfReference ref = (PdfReference)fontrefs.get(i);
			PdfObject obj = ref.resolve();

			if (obj instanceof PdfDictionary) {
				PdfObject val = ((PdfDictionary) obj).getResolved("BaseFont");
				if (val != null && val instanceof PdfName) {
					String key = val.getText();
					Object k2 = map.get(key);

					if (k2 == null)
						map.put(key, ref);
					else if (k2 instanceof HashSet)
						((HashSet)k2).add(ref);
					else if (k2 instanceof PdfReference && !ref.equals(k2)) {
						// On the second distinct reference, the single entry becomes a set holding
						// both.
						HashSet hs = new HashSet();
						hs.add(k2);
						hs.add(ref);
						map.put(key, hs);
					}
				}
			}
		}
	}

	/**
	 * Parents are mapped first, and references already in replaceMap are skipped, so the first
	 * replacement recorded for a reference is kept.
	 */
	public void mapFontsToExisting(Hashtable fontCache, Hashtable replaceMap) throws PDFException {
		if (fontCategory == null || fontCache == null || fontCache.size() == 0)
			return;

		if (parent != null)
			parent.mapFontsToExisting(fontCache, replaceMap);

		Vector fontrefs = fontCategory.collectReferences();
		if (fontrefs == null || fontrefs.size() == 0)
			return;

		for (int i = 0; i < fontrefs.size(); ++i) {
			PdfReference refFont = (PdfReference) fontrefs.get(i);
			if (replaceMap.get(refFont) != null)
				continue;

			PdfObject objFont = refFont.resolve();
			if (!(objFont instanceof PdfDictionary))
				continue;

			PdfObject val = ((PdfDictionary) objFont).getResolved("BaseFont");
			if (val == null || !(val instanceof PdfName))
				continue;

			String key = val.getText();

			// A cache value is a single reference or a set. The first candidate whose resolved
			// object isEqual the font becomes the match; with no match, nothing is recorded.
			Object ref = fontCache.get(key);
			PdfReference match = null;
			if (ref instanceof Set) {
				for (Iterator it = ((Set)ref).iterator(); it.hasNext();) {
					PdfReference r1 = (PdfReference)it.next();
					if (objFont.isEqual(r1.resolve())) {
						match = r1;
						break;
					}
				}
			} else if (ref instanceof PdfReference) {
				PdfReference r1 = (PdfReference) ref;
				if (!objFont.isEqual(r1.resolve()))
					continue;
				match = r1;
			}

			if (match != null)
				replaceMap.put(refFont, match);
		}
	}

	/**
	 * Same fallback as findFontDictionary, but returns the resolved category entry as any
	 * PdfObject rather than only a dictionary.
	 */
	public PdfObject getColorSpace(String name) throws PDFException {
		PdfObject res = colorSpaceCategory.getResource(name);
		if (res == null && parent != null)
			res = parent.getColorSpace(name);
		return res;
	}

	/**
	 * Patterns, fonts and ExtGStates get names from their own category prefix through
	 * generateName.
	 */
	public String addPatternResource(PdfDictionary contDict, PdfReference pattnRef) throws PDFException {
		return patternCategory.generateName(pattnRef, ensureResources(contDict, true));
	}

	/**
	 * Same scheme as indexFontsByBaseFont, keyed by the stream's object number; entries that are
	 * not streams are skipped.
	 */
	public void indexXObjectsByNumber(Hashtable map) throws PDFException {
		if (xObjectCategory == null)
			return;

		Vector xobjrefs = xObjectCategory.collectReferences();
		if (xobjrefs == null || xobjrefs.size() == 0)
			return;

		for (int i = 0; i < xobjrefs.size(); ++i) {
			PdfReference ref = (PdfReference) xobjrefs.get(i);
			PdfObject obj = ref.resolve();

			if (obj instanceof PDFStream) {
				PDFStream str = (PDFStream) obj;
				Integer key = new Integer(str.getObjectNumber());
				Object k2 = map.get(key);

				if (k2 == null)
					map.put(key, ref);
				else if (k2 instanceof HashSet)
					((HashSet) k2).add(ref);
				else if (k2 instanceof PdfReference && !ref.equals(k2)) {
					HashSet hs = new HashSet();
					hs.add(k2);
					hs.add(ref);
					map.put(key, hs);
				}
			}
		}
	}

	/**
	 * Works like mapFontsToExisting for XObject streams, matched by object number and then
	 * isEqual.
	 */
	public void mapXObjectsToExisting(Hashtable objectCache, Hashtable replaceMap) throws PDFException {
		if (xObjectCategory == null || objectCache == null || objectCache.size() == 0)
			return;

		if (parent != null)
			parent.mapXObjectsToExisting(objectCache, replaceMap);

		Vector objrefs = xObjectCategory.collectReferences();
		if (objrefs == null || objrefs.size() == 0)
			return;

		for (int i = 0; i < objrefs.size(); ++i) {
			PdfReference refObj = (PdfReference) objrefs.get(i);
			if (replaceMap.get(refObj) != null)
				continue;

			PdfObject objObj = refObj.resolve();
			if (!(objObj instanceof PDFStream))
				continue;

			PDFStream str = (PDFStream) objObj;
			Integer key = new Integer(str.getObjectNumber());

			Object ref = objectCache.get(key);
			PdfReference match = null;
			if (ref instanceof Set) {
				for (Iterator it = ((Set) ref).iterator(); it.hasNext();) {
					PdfReference r1 = (PdfReference) it.next();
					if (objObj.isEqual(r1.resolve())) {
						match = r1;
						break;
					}
				}
			} else if (ref instanceof PdfReference) {
				PdfReference r1 = (PdfReference) ref;
				if (!objObj.isEqual(r1.resolve()))
					continue;
				match = r1;
			}

			if (match != null)
				replaceMap.put(refObj, match);
		}
	}

	/**
	 * Shading, pattern, XObject, ExtGState and properties lookups all use the category's
	 * findFontDict and then fall back to the parent.
	 */
	public PdfDictionary findShading(String shname) throws PDFException {
		PdfDictionary sd = shadingCategory.findFontDict(shname);
		if (sd == null && parent != null)
			sd = parent.findShading(shname);
		return sd;
	}

	public String addFontResource(PdfDictionary contDict, PdfReference fontRef) throws PDFException {
		return fontCategory.generateName(fontRef, ensureResources(contDict, true));
	}

	public PdfDictionary getPattern(String name) throws PDFException {
		PdfDictionary pd = patternCategory.findFontDict(name);
		if (pd == null && parent != null)
			pd = parent.getPattern(name);
		return pd;
	}

	public String addExtGStateResource(PdfDictionary contDict, PdfReference extGSRef) throws PDFException {
		return extGStateCategory.generateName(extGSRef, ensureResources(contDict, true));
	}

	public PdfDictionary getXObject(String name) throws PDFException {
		PdfDictionary res = xObjectCategory.findFontDict(name);
		if (res == null && parent != null)
			res = parent.getXObject(name);
		return res;
	}

	/**
	 * Form XObjects share the XObject category with images but are named with the Frm prefix.
	 */
	public String addFormXObject(PdfDictionary contDict, PdfReference xobjRef) throws PDFException {
		return xObjectCategory.generateNameWithPrefix(xobjRef, ensureResources(contDict, true), "Frm");
	}

	public PdfDictionary getExtGState(String gsName) throws PDFException {
		PdfDictionary gs = extGStateCategory.findFontDict(gsName);
		if (gs == null && parent != null)
			gs = parent.getExtGState(gsName);
		return gs;
	}

	public PdfDictionary getProperties(String name) throws PDFException {
		PdfDictionary pd = propertiesCategory.findFontDict(name);
		if (pd == null && parent != null)
			pd = parent.getProperties(name);
		return pd;
	}
}
