/*
 * Wraps a long as a PDF integer, written as its decimal digits and equal only to another
 * PdfInteger with the same value.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.xml.PdfDict;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.SecurityContext;
import com.solvalio.android.pdf.support.CountingOutputStream;

import java.io.IOException;

public class PdfInteger extends PdfObject {
    private long value;

    public PdfInteger(long value) {
        this.value = value;
    }

    @Override
    public PdfDict toNode(String key) throws PDFException {
        // Integers produce no node, so PdfDictionary.toNode leaves them out.
        return null;
    }

    @Override
    public void write(CountingOutputStream out, SecurityContext decrypter, int objectNumber, int generation) throws IOException, PDFException {
        out.writeString(Long.toString(value));
    }

    @Override
    public boolean isEqual(PdfObject rhs) {
        return rhs instanceof PdfInteger && this.value == ((PdfInteger) rhs).value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int intValue() {
        // The narrowing cast keeps the low 32 bits: 4294967297 becomes 1, and 2147483648 becomes
        // -2147483648.
        return (int) value;
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }

    public long getValue() {
        return value;
    }
}
