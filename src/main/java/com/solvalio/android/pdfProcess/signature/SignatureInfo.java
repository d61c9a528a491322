/*
 * Builds a PDF signature dictionary for a detached PKCS#7 signature, writes it with zero-filled
 * placeholders, then patches in the real byte range and signature. The constructor fills the fixed
 * entries and reads name fields from the signer certificate into instance fields. write() must run
 * before fillSignatureBytes(), because it records the stream offsets and reserved size that the
 * patching step reuses. Separately, createAppearance() draws the visible stamp (image, gesture
 * path and two text blocks) into the widget's rectangle, fitting text by growing or shrinking the
 * font size.
 */
package com.solvalio.android.pdfProcess.signature;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureAppearance;
import com.solvalio.android.pdf.SignatureAppearance.Position;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 
 * The SignatureInfo class encapsulates a signature dictionary, the
 * dictionary associated with a signature field. It contains fields
 * like name, date, location, and signature text.
 *
 */
public class SignatureInfo extends PdfDictionary implements com.solvalio.android.pdfProcess.writer.SignatureFiller {
	/**
	 * The pattern uses "k", which gives hours 1 to 24; minutes and seconds are not zero-padded.
	 * The formatter is shared by all instances because it is static.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd k:m:s z");

	/**
	 * Each reserved signature byte is first written as this two-character pair, so the Contents
	 * string starts out as all '0' characters.
	 */
	private static final byte[] zeroHexPair = new byte[]{'0', '0'};
	/**
	 * Indexed by a 4-bit value when fillSignatureBytes hex-encodes the signature.
	 */
	private static final byte[] hexDigits = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	private SigningInformation signingInformation;
	/**
	 * Set by write() to the stream count at the '<' of Contents, and read by fillSignatureBytes(),
	 * so it stays 0 until write() has run.
	 */
	private long contentsOffset = 0;
	/**
	 * Set by write() to the stream count where the ByteRange placeholder begins.
	 */
	private long byteRangeOffset = 0;
	
	private String signerName, commonName, organizationName, organizationalUnit, emailAddress, countryName, stateName, localityName;
	/**
	 * Its 30-character length is the room fillSignatureBytes has for the real array, which it pads
	 * with spaces to the same length so no later byte moves.
	 */
	private static String byteRangePlaceholder = "[0 00000000 00000000 00000000]";
	
	/**
	 * Lower bound, in bytes, for the Contents reservation; write() never reserves less than this
	 * plus the padding.
	 */
	private final int defaultContentsSize = 1248;
	/**
	 * Counted in signature bytes, so the hex text in the file is twice as long; write() overwrites
	 * it before the offsets are used.
	 */
	private int contentsReservedSize = defaultContentsSize;
	private final int reservedPadding = 64;

	/**
	 * Create a signature dictionary object
	 *
	 * @param  sigInfo          the signing information used for signing the document
	 */
	public SignatureInfo(SigningInformation sigInfo) {
		// Custom properties are put after Type, Filter and SubFilter but before Name, M, Location
		// and the rest, so a custom key can replace the first three but is overwritten by any
		// later put of the same key. Each custom value is cast to String.
		this.signingInformation = sigInfo;
		// Fill in the standard fields
		put ("Type", new PdfName ("Sig"));
		put ("Filter", new PdfName ("Adobe.PPKLite"));
		put ("SubFilter", new PdfName ("adbe.pkcs7.detached"));

		// Fill in the custom properties if defined
		Hashtable customProps = sigInfo.getCustomProperties();
		if (customProps != null) {
			for (Iterator keys = customProps.keySet().iterator(); keys.hasNext(); ) {
				String key = (String) keys.next();
				put (key, new PdfString((String)customProps.get(key)));
			}
		}

		// Must run before the Name entry is put, because it is what sets signerName.
		readCertificateFields();
		
		put ("Name", new PdfString (signerName));

		// Use the current date
		put ("M", PdfValues.toPdfDate(new Date()));

		// Fill in the remaining optional fields
		if (!GeometryUtils.isBlank(sigInfo.getLocation())) {
			put ("Location", new PdfString (sigInfo.getLocation()));
		}
		if (!GeometryUtils.isBlank(sigInfo.getReason())) {
			put ("Reason", new PdfString (sigInfo.getReason()));
		}
		if (!GeometryUtils.isBlank(sigInfo.getContactInformation())) {
			put ("ContactInfo", new PdfString (sigInfo.getContactInformation()));
		}

		// Fill in the Prop_* elements
		put ("Prop_AuthType", new PdfName("Password"));

		// The Build dictionary
		PdfDictionary buildDict = new PdfDictionary();
		// The Build dictionary sits one level down, wrapped under a Filter key, and is stored as
		// Prop_Build.
		buildDict.put ("Name", new PdfName ("Example.PPK"));
		buildDict.put ("Date", new PdfString ("July 10th, 2007"));
		buildDict.put ("R", new PdfInteger2(1));
		buildDict.put ("OS", new PdfString (System.getProperty("os.name")));

		// Wrap the Build dict in a Filter dict
		PdfDictionary filterDict = new PdfDictionary();
		filterDict.put ("Filter", buildDict);

		put ("Prop_Build", filterDict);
	}
	
	
	/**
	 * Joins the visible, non-empty certificate fields as "key=value, " pieces, then drops the
	 * final ", ". For example, with only the common name X and organization Y visible, the result
	 * is "cn=X, o= Y". If nothing is visible, it returns an empty string.
	 */
	private String buildSignerText(SignatureAppearance appearance) {
		StringBuffer buff = new StringBuffer();
		
		if (appearance.isVisibleCommonName() && !GeometryUtils.isBlank(commonName))
			buff.append("cn=" + commonName + ", ");
		
		if (appearance.isVisibleOrgUnit() && !GeometryUtils.isBlank(organizationalUnit))
			buff.append("ou= " + organizationalUnit + ", ");
		
		if (appearance.isVisibleOrgName() && !GeometryUtils.isBlank(organizationName))
			buff.append("o= " + organizationName + ", ");
		
		if (appearance.isVisibleLocal() && !GeometryUtils.isBlank(localityName))
			buff.append("l= " + localityName + ", ");
		
		if (appearance.isVisibleState() && !GeometryUtils.isBlank(stateName))
			buff.append("st= " + stateName + ", ");
		
		if (appearance.isVisibleCountry() && !GeometryUtils.isBlank(countryName))
			buff.append("c= " + countryName + ", ");
		
		if (appearance.isVisibleEmail() && !GeometryUtils.isBlank(emailAddress))
			buff.append("email= " + emailAddress + ", ");

		// More than two characters means at least one piece was appended, so the trailing
		// separator is present and can be removed.
		if (buff.length() > 2)
			buff.delete(buff.length() - 2, buff.length());
		
		return buff.toString();
	}

	
	/**
	 * Splits text into display lines no wider than destRect using the Paint's current text size.
	 * Because empty pieces yield no output line, blank lines between breaks vanish from the
	 * result.
	 */
	private Vector<String> wrapText(String text, Paint metrics, RectF destRect, Typeface typeface) {
		Vector str = new Vector(), str2;
		str.add(text);
		
		// Three passes split on "\r\n", then "\r", then "\n". splitEntries drops a trailing empty
		// piece, and the loop below emits nothing for an empty piece.
		str2 = splitEntries("\r\n", str);
		str = splitEntries("\r", str2);
		str2 = splitEntries("\n", str);

		
		Vector<String> lines = new Vector<String>();
		for (int i = 0; i < str2.size(); i++) {
			String line = (String) str2.get(i);

			//Get the breakiterator
			// The line-break iterator supplies word boundaries, so a width-based cut can be moved
			// back to the start of a word.
			BreakIterator breakIterator = BreakIterator.getLineInstance();
			breakIterator.setText(line);
			
			char chars[] = line.toCharArray();

			//Break up the line
			int lastPos = 0;
			while (lastPos < line.length()) {
				// breakText returns how many characters from lastPos fit in the width. If that is
				// 0, even one character does not fit, and the rest of this piece is dropped by the
				// break below.
				int offset = metrics.breakText(chars, lastPos, chars.length - lastPos, destRect.width(), null);
				
				if (lastPos == offset + lastPos) {
					//Nothing to break up
					break;
				}
				
				//Check if it's not a word boundary
				try {
					// A cut in the middle of a word moves back to the preceding boundary. For
					// example, for "hello world" with 8 characters fitting, offset 8 falls inside
					// "world", preceding(8) gives 6, and the lines become "hello " and "world". If
					// no boundary lies after lastPos, the hard cut is kept.
					if (lastPos + offset < line.length() && 
							breakIterator.isBoundary(lastPos + offset) == false) {
						int wordBoundary = breakIterator.preceding(lastPos + offset);
						
						if (wordBoundary > lastPos) {
							offset = wordBoundary - lastPos;
						}
					}
				} catch (Throwable th) {
					th.printStackTrace();
				}
				
				String newLine = line.substring(lastPos, Math.min(lastPos + offset, line.length()));
				lines.add(newLine);
				lastPos += offset;
			}
		}
		
		return lines;
	}

	
	/**
	 * Scales the bitmap to fit inside destRect while keeping its aspect ratio, and centres it
	 * vertically. Horizontal placement follows the appearance's image position.
	 */
	private void drawImage(PDFPage page, Bitmap image, RectF destRect, SignatureAppearance appearance) throws PDFException {
		PDFCanvas canvas = page.createCanvas();
		
		float scaledWidth;
		float scaledHeight;
		
		// An image that is relatively wider than the box is fitted to the width; every
		// other case is fitted to the height. For example, a 400x100 image in a 200x100 box gets
		// width 200 and height 50, and top = (100-50)/2 = 25.
		if (image.getWidth() * 1.0f / image.getHeight() > destRect.width() * 1.0f / destRect.height()) {
			scaledWidth = destRect.width();
			scaledHeight = (int)(image.getHeight() * destRect.width() * 1.0 / image.getWidth());
		}
		else {
			scaledHeight = destRect.height();
			scaledWidth = (int)(image.getWidth() * destRect.height() * 1.0 / image.getHeight());
		}

		int top = (int)((destRect.height() - scaledHeight) / 2 + destRect.top);
	
		int left;
		if (appearance.getImagePosition() == Position.CENTER) {
			left = (int)((destRect.width() - scaledWidth) / 2 + destRect.left);
		}
		else {
			// Any position that is neither CENTER nor LEFT is right-aligned within destRect.
			if (appearance.getImagePosition() == Position.LEFT)
				left = 0;
			else
				left = (int)(destRect.width() - scaledWidth + destRect.left);
		}
		
		// The transparency setting is multiplied by 255 and truncated to an int alpha value. The
		// top offset is passed negated.
		canvas.drawBitmap(image, left, -top, scaledWidth, scaledHeight, new ImageParam(appearance.getImageCompression()), 
				(int)(appearance.getImageTransparency() * 255)); 

	}

	
	/**
	 * Draws the gesture path in black stroke, uniformly scaled to fit destRect and centred on the
	 * axis that has leftover space.
	 */
	private void drawCustomPath(PDFPage page, PDFPath path, RectF destRect, Position position) throws PDFException {
		RectF rect = path.getBounds();
		
		// The smaller ratio wins, so the whole path fits. For example, 100x50 bounds in a 200x200
		// box give scale 2, a scaled size of 200x100, x = 0 and y = (200-100)/2 = 50.
		float scale = Math.min(destRect.width() / rect.width(), destRect.height() / rect.height());
		
		//Check origin xy coordinates
		int x = (destRect.width() > (rect.width() * scale)) ? (int)((destRect.width() - (rect.width() * scale)) / 2) : 0;
		int y = (destRect.height() > (rect.height() * scale)) ? (int)((destRect.height() - (rect.height() * scale)) / 2) : 0;

		// The pre-operations apply in reverse order to path points: first the scale, then the
		// page-height shift, then the centring offset.
		Matrix m = new Matrix();
		m.preTranslate(x, -y);
		
		m.preTranslate(0, page.getDisplayHeight());
		m.preScale(scale, scale);
		
		PDFCanvas canvas = page.createCanvas();
		canvas.concatCanvasMatrix(m);
	
		PDFPaint paint = new PDFPaint();
		paint.setStyle(PDFPaint.Style.STROKE);
		paint.setStrokeColor(Color.BLACK);
		
		canvas.drawPath(path, paint);
	}
	
	
	/**
	 * Lowers the Paint's text size one unit at a time until the wrapped lines fit the height. The
	 * caller gets the result through the changed text size on the shared Paint, not through the
	 * lines argument.
	 */
	private void shrinkTextToFit(Vector<String> lines, Paint metrics, RectF destRect, Typeface typeface, String text) {
		do {
			metrics.setTextSize(metrics.getTextSize() - 1);
			lines = wrapText(text, metrics, destRect, typeface);
		} while (linesFitHeight(lines, metrics, destRect) == false && metrics.getTextSize() > 1); // no smaller than 1 unit

		lines = wrapText(text, metrics, destRect, typeface);
	}

	
	/**
	 * Joins the entries with no separator, so each entry must carry its own line breaks. It then
	 * adjusts the font size starting from size and draws the lines vertically centred in destRect.
	 */
	private void drawTextBlock(String[] textBlock, PDFPage page, RectF destRect, float size) throws PDFException {
		PDFFontStandard font = new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, size);
		
		PDFCanvas canvas = page.createCanvas();
		
		Paint metrics = new Paint();
		metrics.setTypeface(font.getTypeFace());
		metrics.setTextSize(size);

		
		StringBuilder textBuffer = new StringBuilder();
		for (int i = 0; i < textBlock.length; i++) {
			textBuffer.append(textBlock[i]);
		}
		String text = textBuffer.toString();

		Vector<String> lines = new Vector<String>();
		
		// This first wrap only decides the direction of adjustment: grow when the text already
		// fits, shrink when it does not.
		lines = wrapText(text, metrics, destRect, font.getTypeFace());

		if (linesFitHeight(lines, metrics, destRect)) {

			//Grow the text until we can't fit it anymore
			growTextToFit(lines, metrics, destRect, font.getTypeFace(), text);
		}
		else {
			//Shrink the text until it fits
			shrinkTextToFit(lines, metrics, destRect, font.getTypeFace(), text);	
		}

		// Rewrapped with the final text size left on metrics by the grow or shrink step, since
		// those steps do not hand back their lines.
		lines = wrapText(text, metrics, destRect, font.getTypeFace());

		Paint.FontMetrics fontMetrics = metrics.getFontMetrics();
		float fontHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);
		float textbodyHeight = lines.size() * fontHeight;

		// Offsets the first baseline by the ascent so the whole block is centred. For example,
		// height 50, two lines of height 10 and ascent 8 give 15 + 8 = 23, so baselines fall at
		// top+23 and top+33.
		float centerY = (destRect.height() - textbodyHeight) / 2 + Math.abs(fontMetrics.ascent);
		
		for (String line : lines) {
			canvas.drawText(line, Color.BLACK, destRect.left, destRect.top + centerY, font.deriveFont(metrics.getTextSize()));
			centerY += fontHeight;
		}

	}


	/**
	 * Line height is |ascent| + |descent| at the Paint's current size. The comparison is strict,
	 * so text that exactly fills the box counts as not fitting.
	 */
	private boolean linesFitHeight(Vector<String> lines, Paint metrics, RectF destRect) {
		Paint.FontMetrics fontMetrics;
		fontMetrics = metrics.getFontMetrics();
		
		float fontHeight = Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent);
		float textbodyHeight = lines.size() * fontHeight;
		
		return ((textbodyHeight + destRect.top) < destRect.bottom);
	}

	
	/**
	 * Raises the text size until the wrapped text first overflows, then steps back one unit,
	 * leaving the largest size that fit on the shared Paint.
	 */
	private void growTextToFit(Vector<String> lines, Paint metrics, RectF destRect, Typeface typeface, String text) {
		do {
			metrics.setTextSize(metrics.getTextSize() + 1);
			lines = wrapText(text, metrics, destRect, typeface);
			String tmp = "";
			for (String s : lines) {
				tmp = tmp.concat(s + ";");
			}
			
		} while (linesFitHeight(lines, metrics, destRect) == true && metrics.getTextSize() <= destRect.height()); // a line is no taller than the box
		
		//Went one step too fast. Go back
		metrics.setTextSize(metrics.getTextSize() - 1);

		lines = wrapText(text, metrics, destRect, typeface);
		String tmp = "";
		for (String s : lines) {
			tmp = tmp.concat(s + ";");
		}

	}

	
	/**
	 * Check if every string fits in the width of the rectangle
	 * @return true if all the lines fit, false if at least one line does not fit
	 */
	private boolean allLinesFitWidth(Vector<String> lines, Paint metrics, RectF destRect) {

		// Starts false, so an empty list reports that the lines do not fit.
		boolean result = false;
		for (String s : lines) {
			float lineWidth = metrics.measureText(s);
		
			result = (destRect.left + lineWidth) < destRect.right;
			
			if (!result) {
				break; //one line does not fit, get out of here
			}
		}
		
		return result;
	}
	
	
	/**
	 * Copies the first value of each lookup from the signer certificate into the name fields, and
	 * leaves a field null when its lookup is empty. signerName and commonName always receive the
	 * same value.
	 */
	private void readCertificateFields() {
		X509Certificate cert = (X509Certificate)signingInformation.getSignerCertificate();

		X509Principal details;
		try {
			details = PrincipalUtil.getSubjectX509Principal (cert);
			
			Vector cns = details.getValues(X509Name.CN);
			if (cns.size() > 0) {
				signerName = GeometryUtils.toStringOrNull(cns.get(0));
				commonName = signerName;
			}
			
			Vector ous = details.getValues(X509Name.OU);
			if (ous.size() > 0) {
				organizationalUnit = GeometryUtils.toStringOrNull(ous.get(0));
			}
			
			Vector oss = details.getValues(X509Name.O);
			if (oss.size() > 0) {
				organizationName = GeometryUtils.toStringOrNull(oss.get(0));
			}
			
			Vector ls = details.getValues(X509Name.L);
			if (ls.size() > 0) {
				localityName = GeometryUtils.toStringOrNull(ls.get(0));
			}
			
			Vector sts = details.getValues(X509Name.ST);
			if (sts.size() > 0) {
				stateName = GeometryUtils.toStringOrNull(sts.get(0));
			}
			
			Vector cs = details.getValues(X509Name.C);
			if (cs.size() > 0) {
				countryName = GeometryUtils.toStringOrNull(cs.get(0));
			}
			
			Vector emails = details.getValues(X509Name.EmailAddress);
			if (emails.size() > 0) {
				emailAddress = GeometryUtils.toStringOrNull(emails.get(0));
			}
		} catch (CertificateEncodingException e) {
			// On an encoding failure, the trace is printed and every field not yet set stays null.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns null when createAppearance returns null, which happens when the widget rectangle has
	 * zero size or when the caller supplied a page.
	 */
	public PdfDictionary buildAppearance (PDFDocument document, SignatureWidget sw, SignatureAppearance appearance, PDFPage page) throws PDFException {
		ProcessOptions processOptions = createAppearance(document, sw, appearance, page);
	
		return processOptions != null ? processOptions.getContentStream() : null;
	}

	
	/**
	 * Given a list of strings, split the strings by token. For example, 
	 * split the string ("one", "two", "th\ree") by '\' and return a vector
	 * with 4 elements.
	 * 
	 * @param token    the character to split the strings
	 * @param entries  the list of strings to split
	 * @return         a list of split strings
	 */
	protected Vector splitEntries (String token, Vector entries) {
		// Each token match advances the position by one character. A token at the very end adds no
		// empty entry, and an empty input string adds nothing.
		Vector splitEntries = new Vector();
		
		if (entries != null) {
			// Go over each string in the entries vector
			for (int i = 0; i < entries.size(); i++) {
				String string = (String) entries.get(i);
		
				// Split the string and add each part
				int position = 0, newPos;
				while (position < string.length()) {
					newPos = string.indexOf(token, position);
		
					if (newPos == -1) {
						splitEntries.add(string.substring(position));
						position = string.length();
					}
					else {
						splitEntries.add(string.substring(position, newPos));
						position = newPos + 1;
					}
				}
			}
		
			return splitEntries;
		}
		else {
			return splitEntries;
		}
	}

	
	/**
	 * Fills the placeholders that write() left in the output, using the offsets it recorded
	 * shifted by pdfStart. The ByteRange covers everything except the '<...>' Contents string.
	 * Those bytes are hashed and signed, and the hex signature is written inside the brackets.
	 */
	public void fillSignatureBytes(long pdfStart, PDFContent content) throws PDFException {
		try {
			long contentPosition = contentsOffset + pdfStart;
			// Skips the '<', the reserved hex characters and the '>'. For example, offset 100 with
			// 1312 reserved bytes gives 100 + 2624 + 2 = 2726.
			long byteRangeStart = 2 + contentPosition + (contentsReservedSize * 2);
			
			long rangePosition = byteRangeOffset + pdfStart;
			
			StringBuffer byteRangeString = new StringBuffer("[0 ");
			byteRangeString.append(contentPosition);
			byteRangeString.append(' ');
			byteRangeString.append(byteRangeStart);
			byteRangeString.append(' ');
			byteRangeString.append(content.length() - byteRangeStart);
			byteRangeString.append(" ]");
			
			// When the real array is shorter than the placeholder, spaces pad it out so the bytes
			// after it keep their positions.
			int remain = byteRangePlaceholder.length() - byteRangeString.length();
			for (int i = 0; i < remain; ++i)
			    byteRangeString.append(' ');
			
	
			// Written before hashing because the ByteRange text lies after Contents, inside the
			// second hashed range, so the signature must cover the final values and not the
			// placeholder.
			content.setBytes(byteRangeString.toString().getBytes(), rangePosition);
			
			Pkcs7Signer signer = new Pkcs7Signer(this.signingInformation, null, "SHA256", false);

			// The two calls feed exactly the two ranges just written into the ByteRange: from 0 up
			// to the '<', and from just after the '>' to the end.
			content.writeContents(signer, 0, contentPosition);
			content.writeContents(signer, byteRangeStart, content.length() - byteRangeStart);
			
			byte[] sigBits = signer.sign();
			
			// Each byte becomes two lowercase hex characters, high nibble first, with a '0' prefix
			// for values under 16. Hex characters past the signature's length stay '0' from the
			// placeholder.
			byte[] signatureBits = new byte[sigBits.length * 2];
			for (int i = 0; i < sigBits.length; i++) {
				int val = sigBits[i] & 0xff;
				if (val < 16) {
					signatureBits[i * 2] = '0';
				} else {
					signatureBits[i * 2] = hexDigits[val >> 4];
					val = val & 15;
				}
				signatureBits[i * 2 + 1] = hexDigits[val];
			}
			
			// The +1 skips the '<' so the hex text starts inside the string delimiters.
			content.setBytes(signatureBits, contentPosition + 1);
			
		} catch (GeneralSecurityException e) {
			// Both security and I/O failures are turned into PDFException, keeping only the
			// message.
			throw new PDFException(e.getMessage());
		} catch (IOException e) {
			throw new PDFException(e.getMessage());
		}
	}
	

	/**
	 * Write the dictionary to the output stream provided.
	 * 
	 * @param output           the stream to write the dictionary to
	 * @param security         the security handler
	 * @param objectNumber     the object number associated with this dictionary
	 * @param generationNumber the generation number associated with this dictionary
	 */
	@Override
	public void write(CountingOutputStream output, SecurityContext security, int objectNumber, int generationNumber) throws IOException, PDFException {
		// Write out the beginning of the dictionary
		output.writeString ("<<\n");

		// Go through the dictionary entries
		Enumeration keys = entries.keys();

		// Add each entry
		while (keys.hasMoreElements()) {
			// Get the next key from the dictionary
			String key = (String) keys.nextElement();

			// Write this entry, we'll write the signature bytes and byte range later
			if ("Contents".equalsIgnoreCase(key) == false && 
				"ByteRange".equalsIgnoreCase(key) == false) {				
				
				// Get the value
				PdfObject value = (PdfObject) entries.get (key);
	
				// Write the key value pair
				PdfName.writeName (output, key);
				output.write (' ');
				value.write (output, security, objectNumber, generationNumber);
				output.writeString ("\n");
			}
		}
	
		// Contents and ByteRange are skipped in the loop above and always written last, with
		// fixed-length placeholders whose positions are recorded for fillSignatureBytes.
		try { 
			// Figure out how many bytes we need to reserve for the byte signature
			contentsReservedSize = Math.max(defaultContentsSize, new Pkcs7Signer(signingInformation, null, "SHA256", false).sign().length);
			// A trial signature's length sets the reservation, with the default as a floor plus
			// padding. For example, a 1500-byte trial gives 1564 bytes, or 3128 hex characters.
			contentsReservedSize = contentsReservedSize + reservedPadding;
	
			// Have the Contents key in the dictionary
			PdfName.writeName (output, "Contents");
			output.write (' ');
		
			// The signature is going to be a hex-encoded string
			contentsOffset = output.getCount();
			// The recorded count points at this '<', which fillSignatureBytes treats as the start
			// of the excluded gap.
			output.write('<');
	
			for (int i = 0; i < contentsReservedSize; i++) {
				output.write(zeroHexPair);
			}

			output.write('>');
			output.write('\n');
			
			// No space follows the name because the placeholder itself opens with '['.
			PdfName.writeName (output, "ByteRange");
		
			byteRangeOffset = output.getCount();
			output.writeString (byteRangePlaceholder);
			
			output.writeString ("\n>>");
	
		} catch (GeneralSecurityException e) {
			throw new PDFException ("Error writing signature: " + e.getMessage());
		} 
	}
	
	
	/**
	 * Build the appearance stream for this signature
	 * 
	 * @param document         the document the signature belongs to
	 * @param sw               the widget of the signature field
	 * @param appearance       the SignatureAppearance with the params to draw 
	 * @param page             PDFPage to draw the appearance on, or null to create one
	 * @return                 the page the appearance was drawn on, or null
	 * @throws PDFException
	 */
	public ProcessOptions createAppearance(PDFDocument document, SignatureWidget sw, SignatureAppearance appearance, PDFPage page) throws PDFException {
		// The width and height come from the widget's Rect. A missing or zero-area rectangle
		// returns null before anything is drawn.
		RectF rect = PdfValues.toRectF((PdfArray)(sw.getDict().getResolved("Rect")));
		
		float width = 0;
		float height = 0;

		if (rect != null) {
			width = rect.width();
			height = rect.height();
		}
	
		if (width == 0 || height == 0) {
			return null;
		}
		
		RectF layoutRect = new RectF(0, 0, width, height);

		PDFPage target;
		// A new ProcessOptions is created only when no page is given, and only that case returns a
		// non-null result.
		if (page == null)
			target = new ProcessOptions(document, null, layoutRect);
		else
			target = page;
		
		PdfDictionary mk = (PdfDictionary)sw.getDict().getResolvedExact("MK");
		
		if (mk != null) {
			//Check for rotation
			PdfInteger2 rValue = (PdfInteger2)mk.getResolved("R");
			
			// A rotation that is not a multiple of 180 swaps the drawing dimensions. For example,
			// R = 90 on a 200x50 Rect lays out in 50x200. The rotation is set on the target in
			// every case.
			if (rValue != null) {
				//swap the with's
				if (rValue.intValue() % 180 != 0) {
					float swap = (int)width;
					width = height;
					height = swap;
					
					//now fix the layout rect
					swap = layoutRect.width();
					layoutRect.set(0, 0, layoutRect.height(), swap);
				}
				
				target.setPageRotation(rValue.intValue());
			}
		}

		RectF drawRegionLeft, drawRegionRight;
		// A wide box splits into a left part (half width, top half height) and a right part (half
		// width, full height). Otherwise the box stacks top and bottom halves. For example, 200x50
		// gives left (0,0,100,25) and right (100,0,200,50).
		if (width > height) {
			
			drawRegionLeft = new RectF(0, 0, layoutRect.width() / 2.0f, layoutRect.height() / 2.0f);
			drawRegionRight = new RectF(layoutRect.width() / 2.0f, 0, layoutRect.width(), layoutRect.height());
		} else {
			
			drawRegionLeft = new RectF(0, 0, layoutRect.width(), layoutRect.height() / 2.0f );
			drawRegionRight = new RectF(0, layoutRect.height() / 2.0f , layoutRect.width(), layoutRect.height());
		}

		
		//Draw the bitmap
		Bitmap bitmap = appearance.getImage();
		if (bitmap != null) {		
			drawImage(target, bitmap, new RectF(0, 0, width, height), appearance);
			// The appearance's bitmap is recycled after drawing, so it cannot be drawn again.
			bitmap.recycle();
		}
		
		//Draw the custom gesture
		PDFPath gesture = appearance.getCustomGesturePDF();
		if (gesture != null) {
			drawCustomPath(target, gesture, new RectF(0, 0, width, height), appearance.getCustomGesturePosition());
		}
		
		//Draw the left text
		String[] leftTextGroup = new String[]{appearance.getTextLeft()};
		// Explicit left text wins. If it is empty, the signer name is used when name display is
		// on; otherwise the left block is skipped.
		if (GeometryUtils.isBlank(leftTextGroup[0])) {			
			if (appearance.isVisibleName()) {
				leftTextGroup[0] = signerName;
			}
			else {
				leftTextGroup = null;
			}
		}
		
		//Draw the right text
		String[] rightTextGroup = new String[]{appearance.getTextRight()};
		// Explicit right text is used as it is. The generated lines are built only when that text
		// is empty, and nothing is drawn when misc display is off.
		if (appearance.isVisibleMisc()) {
			if (GeometryUtils.isBlank(rightTextGroup[0])) {
				List<String> misc = new ArrayList<String>();
			
				if (appearance.isVisibleDigitallySigned()) {
					// The trailing "\n" keeps the entries on separate lines, since drawTextBlock
					// joins them with no separator.
					misc.add(StringLookup.getString("DigitallySignedBy") + " " + signerName + "\n");
				}
			
				String signerText = buildSignerText(appearance);
				if (!GeometryUtils.isBlank(signerText)) {
					misc.add(signerText + "\n");
				}
					
				if (appearance.isVisibleDate()) {
					misc.add(StringLookup.getString("Date") + ": " + dateFormat.format(new Date(System.currentTimeMillis())));
				}
			
				if (misc.size() > 0) {
					rightTextGroup = new String[(misc.size())];
					for (int i = 0; i < misc.size(); i++) {
						rightTextGroup[i] = misc.get(i);
					}
				}
				else {
					rightTextGroup = null;
				}
			}
		}
		else {
			rightTextGroup = null;
		}


		if (leftTextGroup != null) {
			// 20 and 8 are only starting sizes; drawTextBlock grows or shrinks each block to fill
			// its region.
			drawTextBlock(leftTextGroup, target, drawRegionLeft, 20);
		}
		
		if (rightTextGroup != null) {
			drawTextBlock(rightTextGroup, target, drawRegionRight, 8);
		}
		
		
		return target instanceof ProcessOptions ? (ProcessOptions)target : null;
	}
}
