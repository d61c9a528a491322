package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.objects.PdfDictionary;

/** Holds a document's new /Encrypt dictionary, whose strings are never encrypted. */
public class EncryptDictionaryLoader extends DirectEntry {
	public EncryptDictionaryLoader(PdfDictionary encryptDict) {
		super(encryptDict);
		encryptDict.setEncryptOnWrite(false);
	}
}
