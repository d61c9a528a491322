package com.solvalio.android.pdf.render;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.ccitt.FilterDecoders;
import com.solvalio.android.pdf.objects.ByteStreamSource;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfCompositeObject;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.PositionTrackingStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The lexer and object parser of PDF syntax (PDF 1.7, 7.2-7.3). Tokens are numbers
 * (PdfInteger2, PDFNumber), names, strings, true/false/null, and PdfOperator for keywords and
 * delimiters ("[", "]", "&lt;&lt;", "&gt;&gt;", "obj", "R", content operators...); the end of the
 * input gives the operator "%%EOF".
 */
public final class Parser {
	private Parser() {
	}

	private static boolean isWhite(int c) {
		return c >= 0 && DelimiterTable.CHAR_TYPES[c] == 1;
	}

	private static boolean isRegular(int c) {
		return c >= 0 && DelimiterTable.CHAR_TYPES[c] == 0;
	}

	private static PdfOperator op(String name) throws PDFException {
		return new PdfOperator(name);
	}

	public static PdfObject nextToken(PositionTrackingStream in) throws PDFException {
		try {
			return token(in);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF: " + e.getMessage(), e);
		}
	}

	private static int skipWhite(PositionTrackingStream in) throws IOException {
		while (true) {
			int c = in.peek();
			if (c == '%') {
				while (c != -1 && c != '\n' && c != '\r')
					c = in.read() == -1 ? -1 : in.peek();
			} else if (isWhite(c)) {
				in.read();
			} else {
				return c;
			}
		}
	}

	private static PdfObject token(PositionTrackingStream in) throws IOException, PDFException {
		int c = skipWhite(in);
		if (c == -1)
			return op(PdfOperator.EOF_MARKER);
		in.read();
		switch (c) {
		case '/':
			return new PdfName(readName(in));
		case '(':
			return new PdfString(readLiteral(in), PdfString.LITERAL_FORMAT);
		case '<':
			if (in.peek() == '<') {
				in.read();
				return op(PdfOperator.DICT_START);
			}
			return new PdfString(readHex(in), PdfString.HEX_FORMAT);
		case '>':
			if (in.peek() == '>') {
				in.read();
				return op(PdfOperator.DICT_END);
			}
			return op(">");
		case '[': case ']': case '{': case '}': case ')':
			return op(String.valueOf((char) c));
		default:
			StringBuilder sb = new StringBuilder().append((char) c);
			while (isRegular(in.peek()))
				sb.append((char) in.read());
			return keyword(sb.toString());
		}
	}

	private static PdfObject keyword(String s) throws PDFException {
		char c = s.charAt(0);
		if ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.') {
			try {
				if (s.indexOf('.') < 0) {
					long v = Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
					if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
						return new PdfInteger2((int) v);
					return new PDFNumber((double) v);
				}
				return new PDFNumber(Double.parseDouble(s));
			} catch (NumberFormatException e) {
				// not a number: taken as a keyword
			}
		}
		if (s.equals("true") || s.equals("false"))
			return new PdfBoolean(s.equals("true"));
		if (s.equals("null"))
			return new PdfNull();
		return op(s);
	}

	private static String readName(PositionTrackingStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (isRegular(in.peek())) {
			int c = in.read();
			if (c == '#') {
				int h = Character.digit(in.peek(), 16);
				if (h >= 0) {
					in.read();
					int l = Character.digit(in.peek(), 16);
					if (l >= 0) {
						in.read();
						c = h * 16 + l;
					} else {
						c = h;
					}
				}
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private static byte[] readLiteral(PositionTrackingStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int depth = 1;
		for (int c = in.read(); c != -1; c = in.read()) {
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (--depth == 0)
					break;
			} else if (c == '\r') {
				if (in.peek() == '\n')
					in.read();
				c = '\n';
			} else if (c == '\\') {
				c = in.read();
				switch (c) {
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case '\r':
					if (in.peek() == '\n')
						in.read();
					continue;
				case '\n':
					continue;
				case -1:
					return out.toByteArray();
				default:
					if (c >= '0' && c <= '7') {
						int v = c - '0';
						for (int i = 0; i < 2 && in.peek() >= '0' && in.peek() <= '7'; i++)
							v = v * 8 + in.read() - '0';
						c = v & 0xff;
					}
				}
			}
			out.write(c);
		}
		return out.toByteArray();
	}

	private static byte[] readHex(PositionTrackingStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '>'; c = in.read())
			out.write(c);
		return FilterDecoders.asciiHex(out.toByteArray());
	}

	/**
	 * Reads one object: a token, or a whole array or dictionary, with "n g R" read as a
	 * reference. In a file (a ContentStream), a dictionary followed by "stream" is read with its
	 * data as a PDFStream.
	 */
	public static PdfObject nextObject(PositionTrackingStream in, XRefTable xref) throws PDFException {
		PdfObject obj = complete(nextToken(in), in, xref);
		if (obj instanceof PdfDictionary && in instanceof ContentStream) {
			ContentStream cs = (ContentStream) in;
			long mark = cs.getPosition();
			if (nextToken(cs).isName(PdfOperator.STREAM))
				return readStream((PdfDictionary) obj, cs, xref);
			cs.seek(mark);
		}
		return obj;
	}

	private static PdfObject complete(PdfObject t, PositionTrackingStream in, XRefTable xref) throws PDFException {
		boolean array = t.isName(PdfOperator.ARRAY_OPEN);
		if (!array && !t.isName(PdfOperator.DICT_START))
			return t;
		String end = array ? PdfOperator.ARRAY_CLOSE : PdfOperator.DICT_END;
		List<PdfObject> items = new ArrayList<PdfObject>();
		while (true) {
			PdfObject v = nextToken(in);
			if (v.isName(end))
				break;
			if (v.isName(PdfOperator.EOF_MARKER))
				throw new PDFException("Unexpected end of file in " + (array ? "array" : "dictionary"));
			int n = items.size();
			if (v.isName(PdfOperator.REFERENCE) && n >= 2 && items.get(n - 2) instanceof PdfInteger2
					&& items.get(n - 1) instanceof PdfInteger2) {
				int num = items.get(n - 2).intValue(), gen = items.get(n - 1).intValue();
				items.remove(n - 1);
				items.set(n - 2, new PdfReference(xref, num, gen));
			} else {
				items.add(complete(v, in, xref));
			}
		}
		if (array) {
			PdfArray a = new PdfArray();
			for (PdfObject o : items)
				a.addElement(o);
			return a;
		}
		PdfDictionary d = new PdfDictionary();
		for (int i = 0; i + 1 < items.size(); i++) {
			if (items.get(i) instanceof PdfName)
				d.put(((PdfName) items.get(i)).getValue(), items.get(++i));
		}
		return d;
	}

	private static PDFStream readStream(PdfDictionary dict, ContentStream in, XRefTable xref) throws PDFException {
		try {
			int c = in.read();
			if (c == '\r' && in.peek() == '\n')
				in.read();
			else if (c != '\n' && c != '\r')
				in.seek(in.getPosition() - 1);
			long start = in.getPosition();
			PdfObject lengthObj = dict.getRaw("Length");
			int length = -1;
			if (lengthObj instanceof PdfReference && xref != null) {
				PdfObject l = xref.getObject((PdfReference) lengthObj);
				length = l != null ? l.intValue() : -1;
			} else if (lengthObj != null) {
				length = lengthObj.intValue();
			}
			byte[] data = null;
			if (length >= 0) {
				in.seek(start + length);
				if (nextToken(in).isName(PdfOperator.END_STREAM))
					data = read(in.getContent(), start, length);
			}
			if (data == null) {
				long end = findEndStream(in, start);
				long stop = end;
				byte[] tail = read(in.getContent(), Math.max(start, end - 2), (int) (end - Math.max(start, end - 2)));
				for (int i = tail.length - 1; i >= 0 && (tail[i] == '\n' || tail[i] == '\r'); i--)
					stop--;
				data = read(in.getContent(), start, (int) (stop - start));
				in.seek(end);
				nextToken(in);
			}
			PDFStream stream = new PDFStream(dict, new ByteStreamSource(data));
			for (Enumeration e = stream.keys(); e.hasMoreElements();) {
				PdfObject v = stream.getRaw((String) e.nextElement());
				if (v instanceof PdfCompositeObject)
					((PdfCompositeObject) v).setParent(stream);
			}
			return stream;
		} catch (IOException e) {
			throw new PDFException("Error reading stream data: " + e.getMessage(), e);
		}
	}

	private static byte[] read(com.solvalio.android.pdf.source.PDFContent content, long pos, int len) throws IOException {
		byte[] data = new byte[len];
		int done = 0;
		while (done < len) {
			int n = content.read(pos + done, data, done, len - done);
			if (n <= 0)
				throw new IOException("Stream data beyond the end of the file");
			done += n;
		}
		return data;
	}

	private static long findEndStream(ContentStream in, long start) throws IOException, PDFException {
		byte[] key = "endstream".getBytes("ISO-8859-1");
		in.seek(start);
		int matched = 0;
		for (int c = in.read(); c != -1; c = in.read()) {
			matched = c == key[matched] ? matched + 1 : (c == key[0] ? 1 : 0);
			if (matched == key.length)
				return in.getPosition() - key.length;
		}
		throw new PDFException("Missing endstream");
	}

	/** Reads "n g obj" and the object after it, or returns null if they are not there. */
	public static PdfObject readIndirectObject(ContentStream in, XRefTable xref) throws PDFException {
		PdfObject n = nextToken(in);
		PdfObject g = nextToken(in);
		if (!(n instanceof PdfInteger2) || !(g instanceof PdfInteger2) || !nextToken(in).isName(PdfOperator.OBJ))
			return null;
		return nextObject(in, xref);
	}
}
