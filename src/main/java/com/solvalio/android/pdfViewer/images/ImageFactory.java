/*
 * Builds a drawable image object from a PDF image stream, picking the concrete class by filter
 * first and by color space second. loadImage copies abbreviated inline-image keys to their full
 * names and then creates the image without using the cache. getImage looks up a cache owned by
 * this factory, keyed by the stream's reference, and stores each new result when that reference is
 * non-null. createImage resolves the color space, the mask and the optional content gate, then
 * hands them to the chosen class. Any Throwable is logged and turned into an ErrorImage of the
 * declared Width and Height.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.ObjectCache;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.GrayColorSpace;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RgbColorSpace;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.OptionalContentGate;
import com.solvalio.android.pdfViewer.content.PageResources;

public class ImageFactory {

	private static final String FILTER_ABBREV = "F";
	private static final String DECODE_KEY = "decode";
	private static final String IMAGE_MASK_ABBREV = "IM";
	private static final String IMAGE_MASK_KEY = "imagemask";
	private static final String BITS_PER_COMPONENT_ABBREV = "BPC";
	private static final String HEIGHT_ABBREV = "H";
	private static final String DECODE_ABBREV = "D";
	private static final String WIDTH_ABBREV = "W";
	private static final String DECODE_PARMS_KEY = "DecodeParms";
	private static final String COLOR_SPACE_ABBREV = "CS";
	private static final String DECODE_PARMS_ABBREV = "DP";
	private ObjectCache imageCache = new ObjectCache();

	/**
	 * Creates an image representative of the given PDF image dictionary and
	 * associated data.
	 * 
	 * @param imageDict
	 *            the PDF image object dictionary.
	 * @param resources
	 *            the page resources.
	 * @param gs
	 *            the current graphics state.
	 * @return the image representative of the given image object.
	 * @throws PDFException 
	 */
	private BaseImage createImage(PDFStream imageDict, PageResources resources,
			GraphicsState gs) throws PDFException {
		try {
			// If this is an image mask, create a generic image.
			if (imageDict.getResolved("imagemask") != null
					&& GeometryUtils.toBoolean(imageDict.getResolved("imagemask"))) {
				// Image masks return before ColorSpace, mask, smask and OC are read, so no color
				// space, mask or optional content is attached to them.
				return new ImageMask(imageDict);
			}

			// Get color space.
			ColorSpace cs = RgbColorSpace.getDefault();
			PdfObject csObj = imageDict.getResolved("ColorSpace");
			if (csObj != null) {
				cs = gs.getColorSpaceFactory().create(csObj, resources, gs);
			}

			SoftMask sm = null;
			
			//Check for color key masking
			PdfObject mask = imageDict.getResolved("mask");
			// A mask entry takes precedence over smask: when both are present only the non-soft
			// SoftMask is built.
			if (mask != null) {
				sm = new SoftMask(imageDict, false, cs);
			} //Check for soft mask image
			else if (imageDict.getResolved("smask") != null) {
				sm = new SoftMask(imageDict, true, cs);
			}
			
			OptionalContentGate oc = null;
			// When OC is present, the gate is bound to the graphics state's layer manager and set
			// on whichever image class is chosen below.
			PdfDictionary o = (PdfDictionary) imageDict.getResolvedExact("OC");
			if (o != null)
				oc = new OptionalContentGate(o, gs.getLayerManager());

			// Filter checks run before the color-space checks, in the order DCT, JPX, JBIG2,
			// CCITT, so a DCT stream becomes a JpegImage even in a gray or indexed space.
			if (imageDict.hasFilter("DCTDecode")
					|| imageDict.hasFilter("DCT")) {
				JpegImage img = new JpegImage(imageDict, cs, sm);
				img.setOptionalContent(oc);

				return img;
			}

			if (imageDict.hasFilter("JPXDecode")) {
				Jpeg2000Image img = new Jpeg2000Image(imageDict, cs, sm);
				img.setOptionalContent(oc);

				return img;
			}

			// JBIG2 images receive neither the color space nor the mask.
			if (imageDict.hasFilter("JBIG2Decode")) {
				Jbig2Image img = new Jbig2Image(imageDict);
				img.setOptionalContent(oc);

				return img;
			}

			// CCITT images receive the mask but not the color space.
			if (imageDict.hasFilter("CCITTFaxDecode")) {
				CcittImage img = new CcittImage(imageDict, sm);
				img.setOptionalContent(oc);

				return img;
			}

			// Color spaces matching none of these instanceof checks fall through to GenericImage,
			// which keeps the resolved space.
			if (cs instanceof RgbColorSpace) {
				RgbImage img = new RgbImage(imageDict, sm);
				img.setOptionalContent(oc);

				return img;
			}

			if (cs instanceof GrayColorSpace) {
				ComponentImage img = new ComponentImage(imageDict, sm);
				img.setOptionalContent(oc);
				
				return img;
			}

			if (cs instanceof IndexedColorSpace) {
				IndexedImage img = new IndexedImage(imageDict,
						(IndexedColorSpace) cs, sm);
				img.setOptionalContent(oc);

				return img;
			}

			GenericImage img = new GenericImage(imageDict, cs, sm);
			img.setOptionalContent(oc);

			return img;
		} catch (Throwable t) {
			ErrorLogger.addError(t, "Error creating image: ");
			return new ErrorImage(GeometryUtils.toInt(imageDict.getResolved("Width")), GeometryUtils.toInt(imageDict.getResolved("Height")));
		}
	}

	/**
	 * The value is copied, not moved: the abbreviated key stays in the stream, and any existing
	 * entry under the full name is overwritten.
	 */
	private void renameKey(PDFStream stream, String abbrevKey, String regularKey) throws PDFException {
		if (stream.getResolved(abbrevKey) != null)
			stream.put(regularKey, stream.getResolved(abbrevKey));
	}

	public BaseImage getImage(PDFStream imageDict, PageResources resources,
			GraphicsState gs) throws PDFException {
		PdfReference ref = imageDict.asReference();
		BaseImage bi = (BaseImage) imageCache.get(ref);
		if (bi != null)
			return bi;
		
		// An ErrorImage returned after a failure is cached like any other result, so a failing
		// referenced image is not rebuilt on later calls.
		bi = createImage(imageDict, resources, gs);
		if (ref != null)
			imageCache.put(ref, bi);

		return bi;
	}
	
	/**
	 * Expands abbreviated dictionary keys to their standard names and creates
	 * the image.
	 */
	public BaseImage loadImage(PDFStream imageDict, PageResources resources, GraphicsState gs) throws PDFException {
		//Check for abbreviations and set them to their full names
		renameKey(imageDict, COLOR_SPACE_ABBREV, "ColorSpace");
		// Each abbreviation is copied only when present, so a stream that already uses full names
		// is left unchanged.
		renameKey(imageDict, BITS_PER_COMPONENT_ABBREV, "BitsPerComponent");
		renameKey(imageDict, DECODE_ABBREV, DECODE_KEY);
		renameKey(imageDict, FILTER_ABBREV, "Filter");
		renameKey(imageDict, HEIGHT_ABBREV, "Height");
		renameKey(imageDict, IMAGE_MASK_ABBREV, IMAGE_MASK_KEY);
		renameKey(imageDict, WIDTH_ABBREV, "Width");
		renameKey(imageDict, DECODE_PARMS_ABBREV, DECODE_PARMS_KEY);
		
		// Unlike getImage, this path never reads or fills the cache, so every call builds a new
		// image.
		return createImage(imageDict, resources, gs);
	}
}
