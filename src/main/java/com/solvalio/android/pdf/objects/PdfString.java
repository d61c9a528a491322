/*
 * Holds a PDF string as raw bytes together with an output format, literal or hex. Text given to
 * the constructor goes through the default font encoding, or through UTF-16BE with a byte-order
 * mark when that encoding returns null. getText reverses this conversion. write may encrypt the
 * bytes first and then escapes them as a literal or spells them out as hex digits.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.android.pdfViewer.fonts.encoding.FontTextEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PdfString extends PdfObject
{

	public static final int LITERAL_FORMAT = 0;
	public static final int HEX_FORMAT = 1;
	private static final FontEncoding defaultCodec = FontTextEncoder.getDefault();

	private byte[] bytes;
	private int format = LITERAL_FORMAT;
	/**
	 * Used by getText to decode any bytes that do not start with the UTF-16 marker.
	 */
	private FontEncoding codec = defaultCodec;

	public PdfString(String text) {
		super();
		if (text != null) {
			bytes = defaultCodec.encode(text, true);

			// A null result means the default encoding could not represent the text, so the code
			// falls back to UTF-16BE.
			if (bytes == null) {
				// Each char takes two bytes, plus two for the marker, so "Ab" gives six bytes: FE
				// FF 00 41 00 62.
				bytes = new byte[text.length() * 2 + 2];

				// UTF-16 big endian, with the BOM
				bytes[0] = (byte) 0xfe;
				bytes[1] = (byte) 0xff;

				for (int i = 0; i < text.length(); i++) {
					// The high byte comes first. A character outside the BMP is already two
					// surrogate chars and is stored as two units.
					bytes[2 + 2 * i] = (byte) (text.charAt(i) >> 8);
					bytes[2 + 2 * i + 1] = (byte) (text.charAt(i) & 0xff);
				}
			}
		} else {
			bytes = new byte[0];
		}
	}

	public PdfString(String text, int format) {
		this(text);
		this.format = format;
	}

	public PdfString(byte[] data) {
		super();
		// The given array is kept without copying, so later changes to it show up in this string.
		bytes = data;
	}

	public PdfString(byte[] data, int format) {
		this.bytes = data;
		this.format = format;
	}

	public static boolean needsEscape(byte ch) {
		int b = 0xFF & ch;
		// Covers the same bytes that encode and write escape with a backslash.
		return b == '(' || b == ')' || b == '\\' || b == '\n' || b == '\r' || b == '\t' || b == '\b' || b == '\f';
	}

	/**
	 * Returns the given bytes encoded as a PDF literal or hex string,
	 * optionally enclosed in ( and ) or &lt; and &gt;.
	 *
	 * @param bytes
	 *            The bytes to encode
	 * @param addEnclosures
	 *            Whether to add the enclosing delimiters
	 * @param hexFormat
	 *            Whether to encode as a hex string
	 * @return The encoded bytes
	 */
	public static byte[] encode(byte[] bytes, boolean addEnclosures,
			boolean hexFormat) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		if (addEnclosures) {
			if (hexFormat) {
				bos.write('<');
			} else {
				bos.write('(');
			}
		}
		// A null array produces only the delimiters, or an empty result when addEnclosures is
		// false.
		if (bytes != null) {
			if (hexFormat) {
				for (int i = 0; i < bytes.length; i++) {
					int ch = 0xFF & bytes[i];
					bos.write(GeometryUtils.HEX_DIGITS[(ch & 0xF0) >> 4]);
					bos.write(GeometryUtils.HEX_DIGITS[ch & 0xF]);
				}
			} else {
				for (int i = 0; i < bytes.length; i++) {
					int ch = 0xFF & bytes[i];
					// Parentheses and backslash get a backslash in front and are then written as
					// they are. The control characters are replaced by their letter, so a newline
					// becomes the two bytes \n and "a(b" becomes a\(b.
					if (ch == '(' || ch == ')' || ch == '\\') {
						bos.write('\\');
					} else if (ch == '\n') {
						bos.write('\\');
						ch = 'n';
					} else if (ch == '\r') {
						bos.write('\\');
						ch = 'r';
					} else if (ch == '\t') {
						bos.write('\\');
						ch = 't';
					} else if (ch == '\b') {
						bos.write('\\');
						ch = 'b';
					} else if (ch == '\f') {
						bos.write('\\');
						ch = 'f';
					}
					bos.write(ch);
				}
			}
		}
		if (addEnclosures) {
			if (hexFormat) {
				bos.write('>');
			} else {
				bos.write(')');
			}
		}

		return bos.toByteArray();
	}

	public static char[] toChars(byte[] bytes) {
		char[] ret = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Each byte maps to the char with the same unsigned value from 0 to 255. No multi-byte
			// decoding takes place.
			ret[i] = (char) (bytes[i] & 0xFF);
		}
		return ret;
	}

	/**
	 * Compares bytes as unsigned values, so 0x80 sorts after 0x7F, and a proper prefix sorts
	 * first: {41} against {41 00} gives -1.
	 */
	public int compareTo(PdfString otherString) {
		byte[] otherBytes = otherString.bytes;

		int minSize = Math.min(bytes.length, otherBytes.length);

		for (int i = 0; i < minSize; i++) {
			if ((bytes[i] & 0xFF) < (otherBytes[i] & 0xFF)) {
				return -1;
			} else if ((bytes[i] & 0xFF) > (otherBytes[i] & 0xFF)) {
				return 1;
			}
		}

		if (bytes.length < otherBytes.length) {
			return -1;
		} else if (bytes.length > otherBytes.length) {
			return 1;
		}

		return 0;
	}

	/**
	 * @throws PDFException 
	 * @see com.solvalio.android.pdf.objects.PdfObject#toNode(java.lang.String)
	 */
	@Override
	public PdfDict toNode(String keyClue) throws PDFException {
		PdfDict node = new PdfDict("STRING"); //$NON-NLS-1$
		node.put("KEY", keyClue); //$NON-NLS-1$
		// The ASCII label is fixed, even though the value can hold UTF-16 text decoded by getText.
		node.put("ENCODING", "ASCII"); //$NON-NLS-1$ //$NON-NLS-2$
		node.setValue(getString());
		return node;
	}

	@Override
	public String getText() {
		// An odd trailing byte after the marker is dropped by the division: five bytes give
		// (5-2)/2 = 1 char.
		if (bytes.length > 1 && bytes[0] == (byte) 0xFE && bytes[1] == (byte)0xFF) {
			char[] data = new char[(bytes.length - 2) / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (char)(((bytes[2 + 2 * i] & 0xFF) << 8) + (bytes[2 + 2 * i + 1] & 0xFF)); 
			}
			return new String(data);
		} else {
			return new String(codec.decode(bytes));
		}
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#write(com.solvalio.android.pdf.support.CountingOutputStream, com.solvalio.android.pdf.security.SecurityContext, int, int)
	 */
	@Override
	public void write(CountingOutputStream os, SecurityContext sc, int n,
			int g) throws IOException, PDFException {
		byte[] cargo = bytes;

		// Encryption happens only when a context is supplied and n is not -1, and it runs before
		// escaping, so the escapes apply to the cipher output.
		if (sc != null && n != -1) {
			cargo = sc.getCipher().encrypt(n, g, bytes);
		}

		if (format == LITERAL_FORMAT) {
			os.write('(');

			for (int i = 0; i < cargo.length; i++) {
				int b = 0xFF & cargo[i];
				// The escape byte is written first and the original byte follows. Every other
				// escaped case writes its full sequence and skips ahead.
				if (b == '(' || b == ')' || b == '\\')
					os.write('\\');
				else if (b == '\n') {
					os.writeString("\\n"); //$NON-NLS-1$
					continue;
				} else if (b == '\r') {
					os.writeString("\\r"); //$NON-NLS-1$
					continue;
				} else if (b == '\t') {
					os.writeString("\\t"); //$NON-NLS-1$
					continue;
				} else if (b == '\b') {
					os.writeString("\\b"); //$NON-NLS-1$
					continue;
				} else if (b == '\f') {
					os.writeString("\\f"); //$NON-NLS-1$
					continue;
				}

				os.write(b);
			}

			os.write(')');
		} else {
			os.write('<');

			for (int i = 0; i < cargo.length; i++) {
				int b = 0xFF & cargo[i];
				// Integer.toHexString gives no leading zero, so one is added for values below
				// 0x10: 0x0A becomes "0a".
				if (b < 0x10)
					os.write('0');
				os.writeString(Integer.toHexString(b));
			}

			os.write('>');
		}
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#decrypt(com.solvalio.android.pdf.security.SecurityContext, int, int)
	 */
	@Override
	public void decrypt(SecurityContext sc, int n, int g) throws PDFException {
		// The stored bytes are replaced by the plaintext, so later calls to getText and write work
		// on the decrypted data.
		bytes = sc.getCipher().decrypt(n, g, bytes);
	}

	/**
	 * @see com.solvalio.android.pdf.objects.PdfObject#isEqual(com.solvalio.android.pdf.objects.PdfObject)
	 */
	@Override
	public boolean isEqual(PdfObject obj) {
		if (obj instanceof PdfString) {
			// Only the byte content counts here. Format and codec are ignored, so a literal and a
			// hex string with the same bytes are equal.
			return Arrays.equals(bytes, ((PdfString) obj).bytes);
		}

		return false;
	}

	public String toHex(boolean addBrackets) {
		StringBuffer buffer = new StringBuffer();

		if (addBrackets)
			buffer.append('<');

		for (int i = 0; i < bytes.length; i++) {
			int ch = 0xFF & bytes[i];
			buffer.append(GeometryUtils.HEX_DIGITS[(ch & 0xF0) >> 4]);
			buffer.append(GeometryUtils.HEX_DIGITS[ch & 0xF]);
		}

		if (addBrackets)
			buffer.append('>');

		return buffer.toString();
	}

	public char[] getChars() {
		return toChars(bytes);
	}

	public byte[] getBytes() {
		// Returns the internal array itself, so changing it changes this string.
		return bytes;
	}

	public String getString() {
		return getText();
	}

	public void setFormat(int format) {
		// write treats any value other than LITERAL_FORMAT as hex.
		this.format = format;
	}

}
