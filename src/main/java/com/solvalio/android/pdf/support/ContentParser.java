package com.solvalio.android.pdf.support;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfMarker;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfOperator;
import com.solvalio.android.pdf.render.Parser;

/**
 * Reads the tokens of a content stream (operands, operators and the "[", "]", "&lt;&lt;",
 * "&gt;&gt;" delimiters) with the document parser's lexer; the end of the stream gives a
 * PdfMarker.
 */
public class ContentParser {
	public PdfObject nextObject(PositionTrackingStream in) throws PDFException {
		PdfObject token = Parser.nextToken(in);
		return token instanceof PdfOperator && token.isName(PdfOperator.EOF_MARKER) ? new PdfMarker(true) : token;
	}
}
