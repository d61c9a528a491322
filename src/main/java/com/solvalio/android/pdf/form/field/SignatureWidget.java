/*
 * Represents a signature form field. It reads the signature value dictionary (/V), picks a
 * validator according to the sub-filter, exposes the signing details, and writes them out again as
 * PDF or XFA. Details are held in Java fields, and most setters also mirror them into /V when the
 * field dictionary has one. loadFieldValue reads the filter, sub-filter and byte ranges before
 * calling initValidator, because the validator is built from subFilter and byteRanges.
 * setSignatureValue installs a new /V and appearance and then rebuilds the validator. The static
 * block registers providers once, when the class loads.
 */
package com.solvalio.android.pdf.form.field;

import android.graphics.RectF;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.signature.ByteRange;
import com.solvalio.android.pdf.signature.GenericSignatureValidator;
import com.solvalio.android.pdf.signature.Pkcs7SignatureValidator;
import com.solvalio.android.pdf.signature.ProviderRegistry;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdf.signature.UnverifiedValidator;
import com.solvalio.android.pdf.signature.X509SignatureValidator;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

public class SignatureWidget extends BaseFormField implements SignatureField
{

	/**
	 * Sub-filter values that initValidator compares against to choose a validator.
	 */
	private static final String PKCS7_SHA1_SUBFILTER = "adbe.pkcs7.sha1";
	/**
	 * Attribute names shared by importXfa and writeXfaNode.
	 */
	public static final String SIGN_LOCATION = "signLocation";
	public static final String SIGN_REASON = "signReason";
	public static final String SUB_FILTER = "subFilter";
	public static final String FILTER = "filter";
	private static final String ADBE_X509_RSA_SHA1 = "adbe.x509.rsa_sha1";
	public static final String SIG_TYPE = "Sig";
	public static final String SIGN_DATE = "signDate";
	public static final String SIGNATURE_TYPE = "Signature";
	public static final String SIGN_NAME = "signName";
	private static final String ADBE_PKCS7_DETACHED = "adbe.pkcs7.detached";
	public static final String CONTENTS = "contents";
	public static final String CERT = "cert";

	/**
	 * Stays null until initValidator finds /Contents; together with contents it decides
	 * hasBeenSigned.
	 */
	private SignatureValidator validator;
	private PdfString contents;
	private String filter;
	private String subFilter;
	/**
	 * Holds ByteRange objects, one per offset/length pair of /ByteRange.
	 */
	private Vector byteRanges;

	private String name, reason, location, contactInfo;
	private Date signDateTime;
	private PdfString certificate;
	/**
	 * Set by loadFieldValue when a /Reference entry uses the DocMDP transform method.
	 */
	private boolean signAuthor;

	static {
		// Runs once on class load, before any validator in this class can be built.
		ProviderRegistry.register();
	}

	protected SignatureWidget(AcroFormImpl acroForm, BaseFormField parent, PdfDictionary fieldDictionary, PageResources resources,
			GraphicsState context, int objNo, int genNo, Destinations destinations, boolean recursive, Stack<BaseFormField> widgetFields)
			throws PDFException {
		super(acroForm, parent, fieldDictionary, resources, context, objNo, genNo, destinations, recursive, widgetFields);

	}

	/**
	 * Creates a new signature field widget.
	 */
	public static SignatureWidget createSignatureField(AcroFormImpl acroForm, BaseFormField parent, String sigFieldName, RectF r, float docHeight, int pageRotation) throws PDFException {
		// Builds a new widget dictionary in memory; it has no /V, so the setters that mirror into
		// /V only update the Java fields until setSignatureValue is called.
		PdfDictionary fieldDictionary = new PdfDictionary();
		fieldDictionary.put("T", new PdfString(sigFieldName));
		fieldDictionary.put("FT", new PdfName("Sig"));
		fieldDictionary.put("Subtype", new PdfName("Widget"));
		fieldDictionary.put("Type", new PdfName("Annot"));
		// An all-zero rectangle is stored unconverted; any other rectangle is converted with
		// flippedRectToPdfArray against docHeight.
		if (r.left == 0 && r.top == 0 && r.width() == 0 && r.height() == 0) {
			fieldDictionary.put("Rect", PdfValues.rectToPdfArray(r));
		} else {
			PdfCompositeObject rectArray = PdfValues.flippedRectToPdfArray(r, docHeight);
			fieldDictionary.put("Rect", rectArray);
			// Rotate with respect to page rotation
			if ((pageRotation % 360) != 0) {
				PdfDictionary characteristics = new PdfDictionary();
				characteristics.put("R", new PdfInteger2(pageRotation));
				fieldDictionary.put("MK", characteristics);
			}
		}
		// Annotation flag value 4 is the PDF Print flag.
		fieldDictionary.put("F", new PdfInteger2(4));

		return new SignatureWidget(acroForm, parent, fieldDictionary, null, new GraphicsState(), 0, 0, null, true, null);
	}

	/*
	 * converts hex string to bytes.
	 */
	public static byte[] hexToBytes(String certContents) {
		// Two hex digits make one byte, high nibble first; an odd trailing character is dropped,
		// so "1F0" yields the single byte 0x1F.
		int len = certContents.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; ++i) {
			bytes[i] = (byte) ((Character.digit(certContents.charAt(2 * i), 16) << 4) | Character.digit(certContents.charAt(2 * i + 1), 16));
		}
		return bytes;

	}

	@Override
	public void update() throws PDFException {

		// Delegates to clearSignature, which does nothing unless the field holds both contents and
		// a validator.
		clearSignature();
	}

	@Override
	protected void importXfa(PdfDict node) throws PDFException {
		// find out filter
		String filter = GeometryUtils.toStringOrNull(node.getAttribute(FILTER));
		if (filter != null) {
			setFilter(filter);
		}

		// find out sub-filter
		String subFilter = GeometryUtils.toStringOrNull(node.getAttribute(SUB_FILTER));
		if (subFilter != null) {
			setSubFilter(subFilter);
		}

		// find out author
		String signName = GeometryUtils.toStringOrNull(node.getAttribute(SIGN_NAME));
		if (signName != null) {
			setSignName(signName);
		}

		// find out if a signer previously set a date
		String date = GeometryUtils.toStringOrNull(node.getAttribute(SIGN_DATE));
		if (date != null) {
			try {
				// The pattern matches the output of Date.toString, which writeXfaNode uses, so
				// dates round-trip. A parse failure keeps the previous date and prints a trace
				// only when ErrorLogger is enabled.
				setSignDateTime(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date));
			} catch (Throwable t) {
				if (ErrorLogger.isEnabled()) {
					t.printStackTrace();
				}
			}
		}

		// find out if a signer previously set a location
		String location = GeometryUtils.toStringOrNull(node.getAttribute(SIGN_LOCATION));
		if (location != null) {
			setSignLocation(location);
		}

		// find out reason for signing
		String reason = GeometryUtils.toStringOrNull(node.getAttribute(SIGN_REASON));
		if (reason != null) {
			setSignReason(reason);
		}

		// find out certificate chain
		String certContents = GeometryUtils.toStringOrNull(node.getAttribute(CERT));
		if (certContents != null) {
			// Certificate and contents arrive hex-encoded, as writeXfaNode writes them with
			// toHex(false).
			setCertificate(hexToBytes(certContents));
		}

		// find out contents
		String contentsStr = GeometryUtils.toStringOrNull(node.getAttribute(CONTENTS));
		if (contentsStr != null)
			setContents(hexToBytes(contentsStr));
	}

	@Override
	protected void updateDataNode(PdfDict node) {
		// nothing to write to the data node
	}

	@Override
	protected void writeXmlNode(PdfDict node, boolean includeAll) {
		// nothing to apply, all data was collected in applyBinding
	}

	@Override
	protected void applyNodePair(PdfDict dataNode, PdfDict templateNode) throws PDFException {
		// nothing to apply, all data was collected in applyBinding
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// nothing to apply, all data was collected in applyBinding
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean includeNoValueFields) throws UnsupportedEncodingException {
		// nothing to append, signature fields are not submitted
	}

	/*
	 * sets the certificate chain
	 */
	public void setCertificate(byte[] byteContents) throws PDFException {
		// The certificate is always kept in memory, but it is written into /V only when the field
		// dictionary resolves a /V dictionary.
		certificate = new PdfString(byteContents);
		if (dict != null) {
			PdfDictionary valueDict = getValueDict(dict);

			if (valueDict != null) {
				if (valueDict != null)
					valueDict.put("Cert", certificate);
			}
		}
	}

	/*
	 * sets the signature contents
	 */
	public void setContents(byte[] byteContents) throws PDFException {
		// A null array clears the in-memory contents and also removes /Contents from /V.
		contents = byteContents != null ? new PdfString(byteContents) : null;
		if (dict != null) {
			PdfDictionary valueDict = getValueDict(dict);

			if (valueDict != null) {
				if (byteContents != null)
					valueDict.put("Contents", contents);
				else
					valueDict.removeKey("Contents");
			}
		}
	}

	@Override
	public boolean clearSignature() {
		// Acts only on a signed field. It drops the contents, validator and signing details and
		// removes /AP and /V, while filter, subFilter, certificate and byteRanges are kept. It
		// returns false in every case.
		if (contents != null && validator != null) {
			// clear the signature from memory.
			contents = null;
			validator = null;

			// Signing info
			signDateTime = null;
			location = null;
			name = null;
			reason = null;
			contactInfo = null;
			signAuthor = false;

			if (dict != null) {
				// clear the signature's dict from including the signature.
				dict.removeKey("AP"); // also removes the appearance stream of the widget
				dict.removeKey("V");
			}
		}

		return false;
	}

	@Override
	protected void writeXfaNode(PdfDict node) {

		// getFilter and getSubFilter fall back to a SignatureWidget parent, so inherited values
		// are written too.
		node.setAttribute(FILTER, getFilter());
		node.setAttribute(SUB_FILTER, getSubFilter());
		node.setAttribute(SIGN_NAME, getSignName());
		if (getSignDateTime() != null)
			node.setAttribute(SIGN_DATE, getSignDateTime().toString());
		node.setAttribute(SIGN_LOCATION, getSignLocation());
		node.setAttribute(SIGN_REASON, getSignReason());

		try {
			// The certificate is read from the field dictionary's own /Cert entry, and a failed
			// lookup leaves the attribute out.
			PdfObject ob = dict.getResolved("Cert");
			if (ob != null && ob instanceof PdfString) {
				PdfString certificate = (PdfString) ob;

				node.setAttribute(CERT, certificate.toHex(false));
			}
		} catch (PDFException e) {
		}

		if (contents != null) {
			node.setAttribute(CONTENTS, contents.toHex(false));
		}

		// Byte ranges are written as a ByteRange child holding one Pair element, with Offset and
		// Length, per range.
		if (byteRanges != null && byteRanges.size() > 0) {
			PdfDict ranges = new PdfDict("ByteRange");
			node.addChild(ranges);

			for (int i = 0; i < byteRanges.size(); i++) {
				PdfDict range = new PdfDict("Pair");
				ranges.addChild(range);

				ByteRange br = (ByteRange) byteRanges.get(i);
				range.setAttribute("Offset", new Integer(br.getOffset()));
				range.setAttribute("Length", new Integer(br.getLength()));
			}
		}
	}

	/**
	 * Flattens the ranges into alternating offset and length entries in the field dictionary's
	 * /ByteRange; (0,100) and (200,50) give [0 100 200 50]. Elements that are not ByteRange are
	 * skipped, and a null vector stores an empty array.
	 */
	public void setByteRanges(Vector byteRanges) {
		this.byteRanges = byteRanges;
		if (dict != null) {
			PdfArray pdfArray = new PdfArray();
			if (byteRanges != null) {
				for (int i = 0; i < byteRanges.size(); i++) {
					if (byteRanges.get(i) instanceof ByteRange) {
						ByteRange byteRange = (ByteRange) byteRanges.get(i);
						pdfArray.addElement(new PdfInteger2(byteRange.getOffset()));
						pdfArray.addElement(new PdfInteger2(byteRange.getLength()));
					}
				}
			}
			dict.put("ByteRange", pdfArray);
		}
	}

	@Override
	protected void applyDefaults() throws PDFException {
	}

	/**
	 * Without /Contents the existing validator is left unchanged. It reads the subFilter field
	 * directly, so a parent's sub-filter is not used here. A java.lang.Error from a validator
	 * constructor falls back to UnverifiedValidator; any other throwable is rethrown as
	 * PDFException carrying only its message.
	 */
	public void initValidator(PdfDictionary valueDict) throws PDFException {
		contents = (PdfString) valueDict.getResolved("Contents");

		if (contents != null) {
			if (GeometryUtils.equalObjects(subFilter, ADBE_PKCS7_DETACHED) || GeometryUtils.equalObjects(subFilter, PKCS7_SHA1_SUBFILTER)) {
				// can be validated using CMS
				try {
					validator = new Pkcs7SignatureValidator(contents.getBytes(), byteRanges);
				} catch (Error e) {
					e.printStackTrace();
					validator = new UnverifiedValidator();
				} catch (Throwable t) {
					throw new PDFException(t.getMessage());
				}
			} else if (GeometryUtils.equalObjects(subFilter, ADBE_X509_RSA_SHA1)) {
				try {
					// The X.509 validator takes /Cert from the value dictionary, not from the
					// field dictionary.
					validator = new X509SignatureValidator(valueDict.getResolved("Cert"), contents.getBytes(), byteRanges);
				} catch (Error e) {
					validator = new UnverifiedValidator();
				} catch (Throwable t) {
					throw new PDFException(t.getMessage());
				}
			} else
				validator = new GenericSignatureValidator(filter, subFilter);
		}
	}

	/**
	 * Casts the resolved /V, so a /V that is not a dictionary raises ClassCastException; a missing
	 * /V gives null.
	 */
	public PdfDictionary getValueDict(PdfDictionary fieldDict) throws PDFException {
		return (PdfDictionary) fieldDict.getResolved("V");
	}

	@Override
	public String getCustomProperty(String propertyName) throws PDFException {
		// Looks the key up directly in the field dictionary and returns its text, or null when it
		// is absent or there is no dictionary.
		if (dict != null) {
			PdfObject prop = dict.getResolvedExact(propertyName);
			if (prop != null)
				return prop.getText();
		}

		return null;
	}

	@Override
	public String getFieldTypeDesc() {
		return SIGNATURE_TYPE;
	}

	@Override
	public String getSignCustomProperty(String propertyName) throws PDFException {
		// Unlike getCustomProperty, this reads from the /V value dictionary.
		if (dict != null) {
			PdfDictionary valueDict = (PdfDictionary) dict.getResolved("V");
			if (valueDict != null)
				return valueDict.getStringValue(propertyName);
		}

		return null;
	}

	@Override
	public Date getSignDateTime() {
		return signDateTime;
	}

	@Override
	public String getSignLocation() {
		return location;
	}

	@Override
	public String getSignName() {
		return name;
	}

	@Override
	public String getSignReason() {
		return reason;
	}

	@Override
	public SignatureValidity getSignatureValidity() {
		// Null means no validator has been built, either because the field is unsigned or because
		// it was cleared.
		if (validator != null)
			return validator.getValidity();

		return null;
	}

	@Override
	public boolean hasBeenSigned() {
		// Both are needed: reset nulls contents but keeps the validator, and after reset this
		// returns false.
		return contents != null && validator != null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isSignAuthor() {
		return this.signAuthor;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public void setFilter(String filter) {
		this.filter = filter;
		if (dict != null)
			dict.put("Filter", new PdfName(filter));
	}

	public SignatureValidator getValidator() {
		return this.validator;
	}

	public void setSubFilter(String subFilter) {
		this.subFilter = subFilter;
		if (dict != null)
			dict.put("SubFilter", new PdfName(subFilter));
	}

	/**
	 * Walks up the parent chain while parents are SignatureWidgets; a kid with no sub-filter under
	 * a parent with "adbe.pkcs7.detached" returns the parent's value.
	 */
	public String getSubFilter() {
		if (subFilter != null)
			return subFilter;
		else if (getParent() != null && getParent() instanceof SignatureWidget)
			return ((SignatureWidget) getParent()).getSubFilter();
		return null;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	@Override
	public String getFieldType() {
		return SIG_TYPE;
	}

	public String getFilter() {
		if (filter != null)
			return filter;
		else if (getParent() != null && getParent() instanceof SignatureWidget)
			return ((SignatureWidget) getParent()).getFilter();
		return null;
	}

	public boolean isSignedByUntrustedChain() {
		// True only for a signed field whose validity is known and reports a chain that is not
		// trusted.
		return hasBeenSigned() && getSignatureValidity() != null && !getSignatureValidity().isTrustedChain();
	}

	public Vector getByteRanges() {
		return byteRanges;
	}

	@Override
	public void reset() throws PDFException {
		// Signing info
		signDateTime = null;
		location = null;
		name = null;
		reason = null;
		contents = null;
		// contact info is kept

		if (dict != null)
			// clear the signature's dict from including the signature.
			dict.removeKey("V");
	}

	@Override
	protected boolean hasNoValue() {
		// A field with blank contents counts as unsigned for the base class's no-value handling.
		return (GeometryUtils.isBlank(contents));
	}

	@Override
	public void setCustomProperty(String propName, String sValue) throws PDFException {
		if (dict != null)
			dict.put(propName, new PdfString(sValue));
	}

	@Override
	public void setSignDateTime(Date dt) throws PDFException {
		this.signDateTime = dt;
		// This and the next three setters update the Java field always, but /V only when the field
		// dictionary already resolves one.
		if (dict != null) {
			PdfDictionary valueDict = getValueDict(dict);
			if (valueDict != null)
				valueDict.put("M", PdfValues.toPdfDate(dt));
		}
	}

	@Override
	public void setSignLocation(String location) throws PDFException {
		this.location = location;
		if (dict != null) {
			PdfDictionary valueDict = getValueDict(dict);
			if (valueDict != null)
				valueDict.put("Location", new PdfString(location));
		}
	}

	@Override
	public void setSignName(String name) throws PDFException {
		this.name = name;
		if (dict != null) {
			PdfDictionary valueDict = getValueDict(dict);
			if (valueDict != null)
				valueDict.put("Name", new PdfString(name));
		}
	}

	@Override
	public void setSignReason(String reason) throws PDFException {
		this.reason = reason;
		if (dict != null) {
			PdfDictionary valueDict = getValueDict(dict);
			if (valueDict != null)
				valueDict.put("Reason", new PdfString(reason));
		}
	}

	public void setSignatureValue(PdfReference sigDict, PdfReference appearance) throws PDFException {
		// Needs a non-null field dictionary. /V is set before initValidator so the validator reads
		// the new value dictionary; it still uses the current subFilter and byteRanges, which this
		// method does not reload.
		dict.put("V", sigDict);
		PdfDictionary valueDict = (PdfDictionary) sigDict.resolve();
		initValidator(valueDict);

		if (appearance != null) {
			// Create AP entry
			PdfDictionary fieldAP = (PdfDictionary) dict.getResolved("AP");
			if (fieldAP == null) {
				fieldAP = new PdfDictionary();
				dict.put("AP", fieldAP);
			}
			// The appearance becomes the normal (/N) entry of /AP, and a null appearance removes
			// /AP entirely.
			fieldAP.put("N", appearance);
		} else
			dict.removeKey("AP");
	}

	@Override
	protected void writeContent(CountingOutputStream codeOut) throws PDFException, IOException {
		// Writes /V as an inline dictionary built from the Java fields, omitting each entry that
		// is null. Names go through escapeName and text through escapeLiteral, while /Cert and
		// /Contents are written as hex.
		if (dict != null) {
			codeOut.writeString("/V <<");
			codeOut.writeString("\n/Type /Sig");

			// The date and time the signature was created
			if (getSignDateTime() != null) {
				codeOut.writeString("\n/M (" + PdfValues.toPdfDate(getSignDateTime()).getString() + ")");
			}

			if (getFilter() != null) {
				codeOut.writeString("\n/Filter /" + escapeName(getFilter()));
			}

			if (getSubFilter() != null) {
				codeOut.writeString("\n/SubFilter /" + escapeName(getSubFilter()));
			}
			if (getSignName() != null) {
				codeOut.writeString("\n/Name (" + escapeLiteral(getSignName()) + ")");
			}
			if (getSignLocation() != null) {
				codeOut.writeString("\n/Location (" + escapeLiteral(getSignLocation()) + ")");
			}
			if (getSignReason() != null) {
				codeOut.writeString("\n/Reason (" + escapeLiteral(getSignReason()) + ")");
			}

			// This is the embedded certificate chain; it can only be written as a string.
			PdfObject obj = dict.getResolved("Cert");
			if (obj != null) {
				if (obj instanceof PdfString) {
					codeOut.writeString("\n/Cert ");
					codeOut.writeString(((PdfString) obj).toHex(true));
				} else {
					// A /Cert that is not a string cannot be written inline, so the whole export
					// fails.
					throw new PDFException("Unable to export certificate chain.");
				}
			}

			// Write contents
			if (contents != null) {
				codeOut.writeString("\n/Contents ");
				codeOut.writeString(contents.toHex(true));

			}

			// Write BR (byte range)
			if (byteRanges != null && byteRanges.size() >= 2) {
				ByteRange br0 = (ByteRange) byteRanges.get(0);
				ByteRange br1 = (ByteRange) byteRanges.get(1);
				codeOut.writeString("\n/ByteRange [" + br0.getOffset() + " " + br0.getLength() + " " + br1.getOffset() + " " + br1.getLength() + "]");
			}
			codeOut.writeString("\n>>\n");
		}
	}

	private static String escapeName(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Characters outside printable ASCII 0x21–0x7E, PDF delimiters and '#' become #XX, so
			// "a b" becomes "a#20b"; characters above 0xFF keep only their low byte.
			if (c < 0x21 || c > 0x7E || "()<>[]{}/%#".indexOf(c) >= 0)
				sb.append('#').append(String.format("%02X", c & 0xFF));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	@Override
	protected void loadFieldValue(BaseFormField parent, PdfDictionary fieldDict) throws PDFException {
		// Filter and sub-filter are overwritten only when present, but byteRanges is always
		// replaced, becoming empty when /ByteRange is missing. All three are loaded before
		// initValidator, which depends on them.
		if (fieldDict != null) {
			// Get field value if present
			PdfDictionary valueDict = (PdfDictionary) fieldDict.getResolved("V");

			if (valueDict != null) {
				// Save the filter
				PdfName nameFilter = (PdfName) valueDict.getResolved("Filter");
				if (nameFilter != null) {
					filter = nameFilter.getValue();
				}

				// Save the sub-filter
				PdfName nameSubFilter = (PdfName) valueDict.getResolved("SubFilter");
				if (nameSubFilter != null) {
					subFilter = nameSubFilter.getValue();
				}

				// Save the byte ranges
				PdfArray arrayRange = (PdfArray) valueDict.getResolved("ByteRange");
				Vector newByteRanges = new Vector();
				if (arrayRange != null) {
					// Entries are read two at a time as offset and length.
					for (int x = 0; x < arrayRange.size(); x += 2) {
						PdfInteger2 startPos = (PdfInteger2) arrayRange.resolveElement(x);
						PdfInteger2 totalLength = (PdfInteger2) arrayRange.resolveElement(x + 1);
						ByteRange range = new ByteRange(startPos.getValue(), totalLength.getValue());
						newByteRanges.add(range);
					}
				}
				byteRanges = newByteRanges;

				// Read the contents and create a validator.
				initValidator(valueDict);

				// Signing info
				PdfString signDate = (PdfString) valueDict.getResolved("M");
				if (signDate != null) {
					signDateTime = PdfValues.parsePdfDate(signDate.getString());
				}
				location = valueDict.getStringValue("Location");
				reason = valueDict.getStringValue("Reason");
				name = valueDict.getStringValue("Name");
				contactInfo = valueDict.getStringValue("ContactInfo");

				// Get reference dictionary array
				signAuthor = false;
				PdfArray arrayReferenceDicts = (PdfArray) valueDict.getResolved("Reference");
				if (arrayReferenceDicts != null) {
					// Iterate through dictionary array
					for (int x = 0; x < arrayReferenceDicts.size(); x++) {
						PdfDictionary dictReference = (PdfDictionary) arrayReferenceDicts.resolveElement(x);
						if (dictReference != null) {
							// Get the transform method
							PdfObject objCreated = dictReference.getResolved("TransformMethod");
							if (objCreated != null) {
								if (objCreated.isKey("DocMDP")) {
									// Sign Author
									signAuthor = true;
									break;// don't need to check other references.
								}
							}
						}
					}
				}
			}
		}
	}
}
