/*
 * Maps fixed keys to English texts shown to the user. The key/text pairs of TEXTS are loaded into
 * a HashMap once, when the class initializes, and getString, get and lookup all answer from it. A
 * key with no entry is returned unchanged, so the caller shows the key itself rather than failing.
 */
package com.solvalio.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's user-visible texts, looked up by key. An unknown key is returned as it is.
 */
public final class StringLookup {
	/**
	 * Each row is {key, text}. Keys match exactly, case included, so "Date" and "date" are
	 * different keys. A row added here is available through all three lookup methods at once. The
	 * comment lines only group the rows and have no effect on lookup.
	 */
	private static final String[][] TEXTS = {
			{ "zerolengthdocument", "The document is empty (zero length)." },
			{ "invalidpassword", "The password is not valid for this document." },
			{ "warningrequired", "Please fill in all required fields." },
			{ "proceed", "Proceed" },
			{ "cancel", "Cancel" },
			{ "submittingdata", "Submitting data..." },
			{ "DigitallySignedBy", "Digitally signed by" },
			{ "Date", "Date" },
			{ "add", "Add" },
			{ "asis", "As Is" },
			{ "border", "Border" },
			{ "CannotSaveSignedDocument", "A signed document cannot be saved under its own name." },
			{ "CertificateDetails", "Certificate details" },
			{ "color", "Color" },
			{ "enterfilename...", "Enter a file name..." },
			{ "areyousureoverwrite", "The file exists. Overwrite it?" },
			{ "filenamemaynotbeblank", "The file name may not be blank." },
			{ "expired", "Expired" },
			{ "fill", "Fill" },
			{ "folder", "Folder" },
			{ "font", "Font" },
			{ "Issuer", "Issuer" },
			{ "Location", "Location" },
			{ "MD5Fingerprint", "MD5 fingerprint" },
			{ "nomatchesfound", "No matches found." },
			{ "NotAvailable", "Not available" },
			{ "pageoptions", "Page options" },
			{ "paste", "Paste" },
			{ "PublicKey", "Public key" },
			{ "Reason", "Reason" },
			{ "searchcomplete", "Search complete." },
			{ "searching", "Searching..." },
			{ "SerialNumber", "Serial number" },
			{ "SHA1Fingerprint", "SHA-1 fingerprint" },
			{ "SignatureAlgorithm", "Signature algorithm" },
			{ "SignatureValidationStatus", "Signature validation status" },
			{ "SignatureNotChecked", "The signature could not be checked." },
			{ "SignatureIntact", "The document has not been changed since it was signed." },
			{ "SignatureBroken", "The document has been changed since it was signed, or the signature is damaged." },
			{ "SignerTrusted", "The signer's certificate leads to a trusted root." },
			{ "SignerUnknown", "The signer's identity is not known: the certificate does not lead to a trusted root." },
			{ "CertificateExpired", "A certificate of the signer's chain is expired or not yet valid." },
			{ "CertificateChainBroken", "The signer's certificate chain does not verify." },
			{ "CertificateRevoked", "A certificate of the signer's chain is revoked." },
			{ "Signer", "Signer" },
			{ "size", "Size" },
			{ "Subject", "Subject" },
			{ "text", "Text" },
			{ "textfont", "Text font" },
			{ "textsize", "Text size" },
			{ "transparencypercent", "Transparency (%)" },
			{ "upalevel", "Up a level" },
			{ "ValidFrom", "Valid from" },
			{ "ValidUntil", "Valid until" },
			{ "Version", "Version" },
			{ "width", "Width" },
			// form filling, file and certificate dialogs
			{ "discardchanges", "Discard changes" },
			{ "entercustomvalue...", "Enter a custom value..." },
			{ "nocertificatefound", "No certificate found" },
			{ "noneselected", "<none selected>" },
			{ "page", "Page" },
			{ "resetfields", "Reset fields" },
			// the viewer and annotator
			{ "loadingdocument", "Opening the document..." },
			{ "savingdocument", "Saving the document..." },
			{ "savedas", "Saved as" },
			{ "save", "Save" },
			{ "saveas", "Save as" },
			{ "enterpagenumber", "Go to page" },
			{ "enterzoompercent", "Zoom (%)" },
			{ "encrypteddocument", "Encrypted document" },
			{ "pleaseenterpassword", "Please enter the password" },
			{ "cannotlocate", "Cannot find" },
			{ "enablejs", "Enable JavaScript" },
			{ "fieldslocked", "The document's permissions do not allow filling its form fields." },
			{ "annotationslocked", "The document's permissions do not allow changing its annotations." },
			{ "nocolor", "None" },
			{ "properties", "Properties" },
			{ "contents", "Text" },
			{ "annotationoptions", "Annotation" },
			{ "copy", "Copy" },
			{ "delete", "Delete" },
			{ "nosigningkey", "No signing key was given to sign with." },
			// standard rubber stamp names
			{ "approved", "Approved" },
			{ "completed", "Completed" },
			{ "departmental", "Departmental" },
			{ "draft", "Draft" },
			{ "experimental", "Experimental" },
			{ "final", "Final" },
			{ "forcomment", "For Comment" },
			{ "forpublicrelease", "For Public Release" },
			{ "informationonly", "Information Only" },
			{ "notapproved", "Not Approved" },
			{ "notforpublicrelease", "Not For Public Release" },
			{ "preliminaryresults", "Preliminary Results" },
			{ "sold", "Sold" },
			{ "topsecret", "Top Secret" },
			{ "void", "Void" },
	};
	/**
	 * Filled only by the static block below, and only read after that. It is complete before any
	 * lookup can run, because class initialization comes first.
	 */
	private static final Map<String, String> TABLE = new HashMap<String, String>();
	static {
		// Each row's first cell becomes the key and its second the text. Row order matters only if
		// a key repeats: put keeps the text of the last such row.
		for (String[] t : TEXTS)
			TABLE.put(t[0], t[1]);
	}

	/**
	 * No instances are made; all state is static.
	 */
	private StringLookup() {
	}

	/**
	 * "cancel" gives "Cancel". "Cancel" with a capital C has no row and comes back as "Cancel"
	 * unchanged, and "nosuchkey" comes back as "nosuchkey". A null key finds no entry in the
	 * HashMap, so null is returned.
	 */
	public static String getString(String key) {
		String text = TABLE.get(key);
		return text != null ? text : key;
	}

	/**
	 * Gives the same result as getString for every key, null included.
	 */
	public static String get(String key) {
		return getString(key);
	}

	/**
	 * Also the same as getString; any of the three names may be used.
	 */
	public static String lookup(String key) {
		return getString(key);
	}
}
