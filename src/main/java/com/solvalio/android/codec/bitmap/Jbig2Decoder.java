package com.solvalio.android.codec.bitmap;

import com.solvalio.android.codec.errors.Jbig2Exception;
import com.solvalio.android.codec.page.Jbig2Page;
import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Stand-in for the JBIG2 decoder (PDF 1.7, 7.4.7), whose region and symbol decoding the
 * library's sources do not have: every call fails with a Jbig2Exception, so JBIG2 images are
 * drawn as the placeholder.
 */
public final class Jbig2Decoder {
	private Jbig2Decoder() {
	}

	public static ParseContext parse(byte[] data, boolean embedded) throws Jbig2Exception {
		throw new Jbig2Exception("JBIG2 images are not decoded");
	}

	public static Jbig2Page decodePages(ParseContext globals, PdfDictionary params, boolean embedded) throws Jbig2Exception {
		throw new Jbig2Exception("JBIG2 images are not decoded");
	}
}
