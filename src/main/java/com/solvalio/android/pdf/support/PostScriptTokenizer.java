package com.solvalio.android.pdf.support;

import com.solvalio.android.pdf.PDFException;

import java.io.IOException;

/**
 * Splits the code of a PostScript calculator function (PDF 1.7, 7.10.5) into tokens: Integer,
 * Double and Boolean operands, "{" and "}", and operator names as Strings; EndOfInput at the end.
 */
public class PostScriptTokenizer {
	/** The token after the last one. */
	public static final class EndOfInput {
	}

	private static final EndOfInput END = new EndOfInput();

	public Object nextToken(PeekInputStream in) throws PDFException {
		try {
			int c = in.peek();
			while (c != -1 && (Character.isWhitespace(c) || c == 0 || c == '%')) {
				if (c == '%')
					while (c != -1 && c != '\n' && c != '\r') {
						in.read();
						c = in.peek();
					}
				else {
					in.read();
					c = in.peek();
				}
			}
			if (c == -1)
				return END;
			in.read();
			if (c == '{' || c == '}')
				return String.valueOf((char) c);
			StringBuilder sb = new StringBuilder().append((char) c);
			for (c = in.peek(); c != -1 && !Character.isWhitespace(c) && c != '{' && c != '}' && c != '%'; c = in.peek())
				sb.append((char) in.read());
			String s = sb.toString();
			if (s.equals("true") || s.equals("false"))
				return Boolean.valueOf(s);
			try {
				return s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0 ? (Object) Integer.valueOf(s)
						: (Object) Double.valueOf(s);
			} catch (NumberFormatException e) {
				return s;
			}
		} catch (IOException e) {
			throw new PDFException("Error reading function: " + e.getMessage(), e);
		}
	}
}
