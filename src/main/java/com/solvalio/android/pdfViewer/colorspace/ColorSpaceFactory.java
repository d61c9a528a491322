/*
 * Builds ColorSpace objects from PDF objects. create resolves the object first. A name is mapped
 * to a shared device space or a Pattern space, or is looked up in the page's ColorSpace resources
 * and built again by create. An array is dispatched on its first element by createFromArray, which
 * calls create again for nested spaces such as the Indexed base, the alternate, or the pattern's
 * underlying space. One factory's cache is shared by all these calls and is guarded by
 * synchronized create.
 */
package com.solvalio.android.pdfViewer.colorspace;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Makes colour spaces from their PDF descriptions (PDF 1.7, 8.6): a name (device spaces,
 * Pattern, or a ColorSpace resource) or an array (ICCBased, Indexed, Separation, DeviceN,
 * Lab, CalGray, CalRGB, Pattern). ICC profiles are not applied: an ICCBased space is taken as
 * its alternate, or as the device space of its component count. Array spaces are kept per
 * array, so a document's spaces (and their colour tables) are built once.
 */
public class ColorSpaceFactory {
	/**
	 * Keyed by object identity, so the same resolved array object maps to one space, while equal
	 * arrays that are different objects are each built once.
	 */
	private final Map<PdfObject, ColorSpace> cache = new IdentityHashMap<PdfObject, ColorSpace>();

	/** The space of images without a ColorSpace entry. */
	public static ColorSpace defaultColorSpace() {
		return RgbColorSpace.getDefault();
	}

	public synchronized ColorSpace create(PdfObject obj, PageResources resources, GraphicsState context)
			throws PDFException {
		obj = obj.resolve();
		if (obj instanceof PdfName) {
			String name = ((PdfName) obj).getValue();
			ColorSpace device = deviceSpace(name);
			if (device != null)
				return device;
			if (name.equals("Pattern"))
				return new PatternColorSpace(null);
			// Without resources, any name other than a device name or Pattern fails here.
			PdfObject res = resources != null ? resources.getColorSpace(name) : null;
			if (res == null)
				throw new PDFException("Missing colour space: " + name);
			// Passing the resource through create again means a named array resource is also
			// cached, and a resource that is itself a name is resolved in turn.
			return create(res, resources, context);
		}
		// Only non-empty arrays get past this point, so element 0, the family, is always present
		// for createFromArray.
		if (!(obj instanceof PdfArray) || ((PdfArray) obj).size() == 0)
			throw new PDFException("Invalid colour space: " + obj);
		ColorSpace cs = cache.get(obj);
		if (cs == null) {
			cs = createFromArray((PdfArray) obj, resources, context);
			cache.put(obj, cs);
		}
		return cs;
	}

	/**
	 * The short names G, RGB and CMYK are the inline-image abbreviations; CalGray and CalRGB are
	 * treated as their device spaces, so their calibration is ignored.
	 */
	private static ColorSpace deviceSpace(String name) {
		if (name.equals("DeviceGray") || name.equals("G") || name.equals("CalGray"))
			return GrayColorSpace.getInstance();
		if (name.equals("DeviceRGB") || name.equals("RGB") || name.equals("CalRGB"))
			return RgbColorSpace.getInstance();
		if (name.equals("DeviceCMYK") || name.equals("CMYK"))
			return CmykColorSpace.getInstance();
		return null;
	}

	private ColorSpace createFromArray(PdfArray a, PageResources resources, GraphicsState context) throws PDFException {
		String family = a.resolveElement(0).getText();
		PdfObject arg = a.size() > 1 ? a.resolveElement(1) : null;
		// Also covers arrays such as [/CalRGB dict], which become the device space and ignore the
		// dictionary.
		ColorSpace device = deviceSpace(family);
		if (device != null)
			return device;
		if (family.equals("ICCBased")) {
			PdfDictionary profile = (PdfDictionary) arg;
			// The profile data is never read. Alternate wins when present; otherwise N picks the
			// space, for example N 4 gives CMYK, and 3 or any other count gives RGB.
			if (profile.getResolved("Alternate") != null)
				return create(profile.getResolved("Alternate"), resources, context);
			int n = GeometryUtils.toInt(profile.getResolved("N"));
			return n == 1 ? GrayColorSpace.getInstance() : n == 4 ? CmykColorSpace.getInstance() : RgbColorSpace.getInstance();
		}
		if (family.equals("Indexed") || family.equals("I")) {
			// The base goes through create, so it may be a name, a resource or an array.
			ColorSpace base = create(a.getElement(1), resources, context);
			int hival = GeometryUtils.toInt(a.resolveElement(2));
			PdfObject table = a.resolveElement(3);
			byte[] bytes = table instanceof PDFStream ? ((PDFStream) table).getBytes()
					: table instanceof PdfString ? ((PdfString) table).getBytes() : new byte[0];
			return new IndexedColorSpace(base, hival, bytes);
		}
		if (family.equals("Separation") || family.equals("DeviceN")) {
			// DeviceN gives an array of colorant names, one component each; Separation gives one
			// name, so count is 1.
			int count = arg instanceof PdfArray ? ((PdfArray) arg).size() : 1;
			ColorSpace alternate = create(a.getElement(2), resources, context);
			boolean none = arg != null && arg.isName("None");
			return new SeparationColorSpace(count, alternate,
					context.getFunctionFactory().getFunction(a.resolveElement(3)).createEvaluator(), none);
		}
		if (family.equals("Lab")) {
			PdfDictionary d = (PdfDictionary) arg;
			PdfArray wp = (PdfArray) d.getResolved("WhitePoint");
			PdfArray range = (PdfArray) d.getResolved("Range");
			return new LabColorSpace(wp != null ? GeometryUtils.toFloatArray(wp) : null,
					range != null ? GeometryUtils.toFloatArray(range) : null);
		}
		if (family.equals("Pattern"))
			return new PatternColorSpace(arg != null ? create(a.getElement(1), resources, context) : null);
		throw new PDFException("Unsupported colour space: " + family);
	}
}
