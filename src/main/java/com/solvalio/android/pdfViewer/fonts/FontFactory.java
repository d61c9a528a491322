/*
 * getFont builds each font dictionary's FontMetrics once and caches it by object identity. It
 * builds through create, which sends Type0 to createComposite, Type3 to Type3Font and the rest to
 * SimpleFont; then it attaches a parsed ToUnicode CMap. A PDFException or RuntimeException while
 * building gives a substitute, cached like a good font so the error is logged once. Every call
 * returns a copy at the requested size. Substitute programs come from standardProgram and are
 * shared through the static STANDARD map under its lock.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.content.res.AssetManager;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.pdfViewer.fonts.charstring.CffFontData;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.encoding.GlyphNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Makes the fonts of a document from their font dictionaries (PDF 1.7, 9.5-9.10), each once.
 * Embedded programs are drawn from their outlines: TrueType (FontFile2, OpenType with glyf),
 * CFF (FontFile3: Type1C, CIDFontType0C, OpenType) and Type 1 (FontFile); a font without a
 * usable program is drawn with the standard font nearest to it (by name and
 * FontDescriptor flags: fixed pitch, serif, bold, italic), whose copies the assets hold, at
 * the widths the font dictionary gives.
 */
public class FontFactory {
	/**
	 * Programs loaded from the assets, keyed by standard font name and shared by every factory.
	 */
	private static final Map<String, GlyphProgram> STANDARD = new HashMap<String, GlyphProgram>();

	/**
	 * Keys are compared by identity, so two dictionaries with equal content still get separate
	 * fonts. Cached entries stay at size 1, and callers get resized copies.
	 */
	private final Map<PdfDictionary, FontMetrics> fonts = new IdentityHashMap<PdfDictionary, FontMetrics>();

	/** The font of a font dictionary at a size; color is the fill colour (for Type3 glyphs). */
	public synchronized FontMetrics getFont(PdfDictionary fontDict, float size, GraphicsState context,
			PageResources resources, int color) throws PDFException {
		FontMetrics f = fonts.get(fontDict);
		if (f == null) {
			try {
				f = create(fontDict, context, resources);
				PdfObject tu = fontDict.getResolved("ToUnicode");
				f.unicodeMap = tu instanceof PDFStream ? CMap.parse(((PDFStream) tu).getBytes()) : null;
			} catch (PDFException | RuntimeException e) {
				ErrorLogger.addError(e, "Error loading font: ");
				// A font that fails is replaced here, so one bad font does not stop the page.
				f = createMissingFont(1, baseFontOf(fontDict));
			}
			fonts.put(fontDict, f);
		}
		return f.withSize(size);
	}

	/** A standard font standing for a font that cannot be had. */
	public static FontMetrics createMissingFont(float size, String name) {
		// With flags 0, only the name picks the family; for example, "Arial" gives Helvetica.
		String std = standardName(name != null ? name : "Helvetica", 0);
		GlyphProgram program = standardProgram(std);
		FontEncoding enc = FontEncoding.getEncoding(std.equals("Symbol") ? "SymbolEncoding"
				: std.equals("ZapfDingbats") ? "ZapfDingbatsEncoding" : "WinAnsiEncoding");
		float[] widths = new float[256];
		// With every width NaN, SimpleFont takes all widths from the program's advances.
		java.util.Arrays.fill(widths, Float.NaN);
		SimpleFont f = new SimpleFont(std, program, enc.getGlyphNames(), unicodeOf(enc.getGlyphNames()), widths, false);
		StandardFontMetrics m = StandardFontMetrics.get(std);
		f.setVerticalMetrics(m.getAscent(), m.getDescent());
		return f.withSize(size);
	}

	private static String baseFontOf(PdfDictionary font) throws PDFException {
		PdfObject b = font.getResolved("BaseFont");
		String name = b != null ? b.getText() : "Helvetica";
		// Drops a subset tag: "ABCDEF+Arial" has '+' at index 6 and gives "Arial".
		return name.length() > 7 && name.charAt(6) == '+' ? name.substring(7) : name;
	}

	/**
	 * The standard font nearest to a font name and its descriptor flags (1 fixed pitch, 2
	 * serif, 64 italic, 0x40000 force bold), e.g. Arial,Bold to Helvetica-Bold.
	 */
	static String standardName(String name, int flags) {
		// The name is lowercased with spaces removed, e.g. "Times New Roman" becomes
		// "timesnewroman". Families are tested in order: courier or mono, then serif names (serif
		// only without sans), then sans names, and last the flags.
		String n = name.toLowerCase().replace(" ", "");
		if (n.startsWith("symbol"))
			return "Symbol";
		if (n.contains("dingbats"))
			return "ZapfDingbats";
		String family = n.contains("courier") || n.contains("mono") ? "Courier"
				: n.contains("times") || n.contains("serif") && !n.contains("sans") || n.contains("georgia") || n.contains("garamond")
						? "Times"
						: n.contains("helvetica") || n.contains("arial") || n.contains("sans") ? "Helvetica"
								: (flags & 1) != 0 ? "Courier" : (flags & 2) != 0 ? "Times" : "Helvetica";
		// For example, "Garamond-Italic" with flags 0 gives Times with italic set, so the result
		// is "Times-Italic".
		boolean bold = n.contains("bold") || n.contains("black") || n.contains("heavy") || n.contains("demi")
				|| (flags & 0x40000) != 0;
		boolean italic = n.contains("italic") || n.contains("oblique") || (flags & 64) != 0;
		if (family.equals("Times"))
			return bold ? (italic ? "Times-BoldItalic" : "Times-Bold") : italic ? "Times-Italic" : "Times-Roman";
		// Courier and Helvetica use Oblique names, e.g. a bold italic Courier is
		// "Courier-BoldOblique".
		return family + (bold ? (italic ? "-BoldOblique" : "-Bold") : italic ? "-Oblique" : "");
	}

	/**
	 * The glyphs of a standard font: its copy in the assets (fonts/&lt;name&gt;.ttf; .otf for Symbol
	 * and ZapfDingbats), or the
	 * typeface StandardFontTF gives when the assets do not have it.
	 */
	static GlyphProgram standardProgram(String name) {
		// The lock makes concurrent calls for one name build and store a single program.
		synchronized (STANDARD) {
			GlyphProgram p = STANDARD.get(name);
			if (p != null)
				return p;
			// Without an AssetManager, the assets are not consulted at all.
			AssetManager assets = StandardFontTF.mAssetMgr;
			if (assets != null) {
				try {
					boolean symbolic = name.equals("Symbol") || name.equals("ZapfDingbats");
					byte[] data;
					try (InputStream in = assets.open("fonts/" + name + (symbolic ? ".otf" : ".ttf"))) {
						data = in.readAllBytes();
					}
					// Symbol and ZapfDingbats assets are read as CFF through cffOf, and the others
					// as TrueType.
					p = symbolic ? new CffProgram(CffFontData.parseCff(CffFontData.cffOf(data)))
							: new TrueTypeProgram(new TrueTypeFontFile(data));
					STANDARD.put(name, p);
					return p;
				} catch (IOException e) {
					// not in the assets
				}
			}
			// This program is not put in STANDARD, so later calls for the same name build it
			// again.
			return new TypefaceProgram(new StandardFontTF(name).getTypeface());
		}
	}

	/**
	 * The names array must have 256 entries, one per code.
	 */
	private static char[] unicodeOf(String[] names) {
		char[] u = new char[256];
		for (int i = 0; i < 256; i++)
			u[i] = GlyphNames.toUnicode(names[i]);
		return u;
	}

	private FontMetrics create(PdfDictionary font, GraphicsState context, PageResources resources) throws PDFException {
		PdfObject subtype = font.getResolved("Subtype");
		// A missing Subtype is treated as Type1.
		String type = subtype != null ? subtype.getText() : "Type1";
		if (type.equals("Type0"))
			return createComposite(font);
		String base = baseFontOf(font);
		PdfDictionary desc = (PdfDictionary) font.getResolved("FontDescriptor");
		int flags = desc != null && desc.getResolved("Flags") != null ? desc.getResolved("Flags").intValue() : 0;
		// Type3 glyphs are drawn by Type3Font itself, so no embedded program is looked for.
		GlyphProgram program = type.equals("Type3") ? null : embeddedProgram(desc);
		String std = standardName(base, flags);
		boolean substitute = program == null;
		// A font counts as symbolic only when flag 4 is set, flag 32 is clear and the program is
		// embedded, so substitutes are never symbolic.
		boolean symbolic = !substitute && (flags & 4) != 0 && (flags & 32) == 0;

		String[] names = encodingNames(font, std, substitute, symbolic);
		// Type3 returns after the encoding is built but before the widths, taking std's default
		// base encoding when the font names none.
		if (type.equals("Type3"))
			return new Type3Font(font, names, context, resources);
		if (substitute)
			program = standardProgram(std);

		// Without Widths, every width is NaN and comes from the program. With Widths, every code
		// first gets MissingWidth (or 0) and then the array from FirstChar on; codes outside 0-255
		// are skipped. For example, FirstChar 32 with 3 widths sets codes 32-34.
		float[] widths = new float[256];
		java.util.Arrays.fill(widths, Float.NaN);
		PdfArray w = (PdfArray) font.getResolved("Widths");
		if (w != null) {
			float missing = desc != null && desc.getResolved("MissingWidth") != null
					? (float) desc.getResolved("MissingWidth").doubleValue() : 0;
			java.util.Arrays.fill(widths, missing);
			int first = font.getResolved("FirstChar") != null ? font.getResolved("FirstChar").intValue() : 0;
			for (int i = 0; i < w.size(); i++)
				if (first + i >= 0 && first + i < 256)
					widths[first + i] = (float) w.resolveElement(i).doubleValue();
		}
		SimpleFont f = new SimpleFont(base, program, names, unicodeOf(names), widths, symbolic);
		// The descriptor's Ascent and Descent win over the standard font's metrics.
		if (desc != null && desc.getResolved("Ascent") != null && desc.getResolved("Descent") != null)
			f.setVerticalMetrics(desc.getResolved("Ascent").intValue(), desc.getResolved("Descent").intValue());
		else {
			StandardFontMetrics m = StandardFontMetrics.get(std);
			f.setVerticalMetrics(m.getAscent(), m.getDescent());
		}
		return f;
	}

	/**
	 * The glyph names of the codes: the base encoding (the Encoding name or BaseEncoding; by
	 * default the standard font's built-in one, or none for symbolic programs, whose codes pick
	 * glyphs directly), changed by Differences.
	 */
	private static String[] encodingNames(PdfDictionary font, String std, boolean substitute, boolean symbolic)
			throws PDFException {
		PdfObject enc = font.getResolved("Encoding");
		// Encoding may be a name, or a dictionary whose BaseEncoding names the base; any other
		// form gives no base.
		PdfObject baseName = enc instanceof PdfName ? enc
				: enc instanceof PdfDictionary ? ((PdfDictionary) enc).getResolved("BaseEncoding") : null;
		FontEncoding base = baseName != null ? FontEncoding.getEncoding(baseName.getText()) : null;
		if (base == null && (substitute || !symbolic))
			base = FontEncoding.getEncoding(std.equals("Symbol") ? "SymbolEncoding"
					: std.equals("ZapfDingbats") ? "ZapfDingbatsEncoding" : "StandardEncoding");
		String[] names = base != null ? base.getGlyphNames() : new String[256];
		PdfArray diffs = enc instanceof PdfDictionary ? (PdfArray) ((PdfDictionary) enc).getResolved("Differences") : null;
		// In Differences, a number sets the next code, and each name takes that code and advances
		// it. For example, [39 /quotesingle /parenleft 96 /grave] names codes 39, 40 and 96. Codes
		// outside 0-255 are skipped but still counted.
		for (int i = 0, code = 0; diffs != null && i < diffs.size(); i++) {
			PdfObject d = diffs.resolveElement(i);
			if (d instanceof PdfName) {
				if (code >= 0 && code < 256)
					names[code] = d.getText();
				code++;
			} else {
				code = d.intValue();
			}
		}
		return names;
	}

	/** The embedded program of a font descriptor that can be drawn, or null. */
	private static GlyphProgram embeddedProgram(PdfDictionary desc) {
		if (desc == null)
			return null;
		try {
			// FontFile2 is preferred, then FontFile3, then FontFile.
			PdfObject f2 = desc.getResolved("FontFile2"), f3 = desc.getResolved("FontFile3"), f1 = desc.getResolved("FontFile");
			if (f2 instanceof PDFStream)
				return new TrueTypeProgram(new TrueTypeFontFile(((PDFStream) f2).getBytes()));
			if (f3 instanceof PDFStream) {
				byte[] data = ((PDFStream) f3).getBytes();
				byte[] cff = CffFontData.cffOf(data);
				// If cffOf hands back the very same array and the data begins 00 01 (the TrueType
				// sfnt version), the stream is read as TrueType.
				if (cff == data && data.length > 4 && data[0] == 0 && data[1] == 1)
					return new TrueTypeProgram(new TrueTypeFontFile(data));
				return new CffProgram(CffFontData.parseCff(cff));
			}
			if (f1 instanceof PDFStream)
				return new CffProgram(CffFontData.parseType1(((PDFStream) f1).getBytes(),
						((PDFStream) f1).getResolved("Length1").intValue()));
		} catch (IOException | PDFException | RuntimeException e) {
			// A program that cannot be read is logged, and the null returned makes the caller use
			// a standard substitute.
			ErrorLogger.addError(e, "Embedded font not read: ");
		}
		return null;
	}

	private FontMetrics createComposite(PdfDictionary font) throws PDFException {
		String base = baseFontOf(font);
		PdfArray descendants = (PdfArray) font.getResolved("DescendantFonts");
		// Only the first descendant CIDFont is used.
		PdfDictionary cidFont = (PdfDictionary) descendants.resolveElement(0);
		PdfObject enc = font.getResolved("Encoding");
		// Any Encoding that is not a stream, such as a predefined name, gives the built-in
		// identity CMap.
		CMap cmap = enc instanceof PDFStream ? CMap.parse(((PDFStream) enc).getBytes())
				: CMap.identity();
		PdfDictionary desc = (PdfDictionary) cidFont.getResolved("FontDescriptor");
		GlyphProgram program = embeddedProgram(desc);
		int[] cidToGid = null;
		PdfObject map = cidFont.getResolved("CIDToGIDMap");
		// The map is read only for TrueType programs. A name such as Identity leaves cidToGid
		// null, and the program's glyphForCid decides.
		if (program instanceof TrueTypeProgram && map instanceof PDFStream) {
			byte[] b = ((PDFStream) map).getBytes();
			// The map holds two big-endian bytes per CID, so bytes 00 05 at offset 2·cid give
			// glyph 5. An odd trailing byte is ignored.
			cidToGid = new int[b.length / 2];
			for (int i = 0; i < cidToGid.length; i++)
				cidToGid[i] = (b[2 * i] & 0xff) << 8 | (b[2 * i + 1] & 0xff);
		}
		// With no embedded program, glyphs are found by ToUnicode text in the nearest standard
		// font.
		boolean byUnicode = program == null;
		if (byUnicode) {
			int flags = desc != null && desc.getResolved("Flags") != null ? desc.getResolved("Flags").intValue() : 0;
			program = standardProgram(standardName(base, flags));
		}
		PdfObject dw = cidFont.getResolved("DW");
		// DW defaults to 1000 when the CIDFont does not give it.
		return new CompositeFont(base, cmap, program, byUnicode, cidToGid,
				dw != null ? (float) dw.doubleValue() : 1000, (PdfArray) cidFont.getResolved("W"));
	}
}
