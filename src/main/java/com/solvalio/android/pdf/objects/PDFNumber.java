package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.xml.PdfDict;

import java.io.IOException;
import java.math.BigDecimal;

/** A real number. Integers that the parser reads are PdfInteger2. */
public class PDFNumber extends PdfObject {
	private final double value;

	public PDFNumber(double value) {
		this.value = value;
	}

	public PDFNumber(float value) {
		this.value = value;
	}

	public PDFNumber(int value) {
		this.value = value;
	}

	@Override
	public PdfDict toNode(String keyClue) {
		PdfDict node = new PdfDict("REAL");
		node.put("KEY", keyClue);
		node.put("VAL", toString());
		return node;
	}

	@Override
	public void write(CountingOutputStream os, SecurityContext sc, int n, int g) throws IOException {
		os.writeString(toString());
	}

	@Override
	public boolean isEqual(PdfObject obj) {
		return obj instanceof PDFNumber && ((PDFNumber) obj).value == value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	/** PDF syntax: no exponent, at most five decimals, no trailing zeros. */
	@Override
	public String toString() {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return "0";
		String s = new BigDecimal(value).setScale(5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}
}
