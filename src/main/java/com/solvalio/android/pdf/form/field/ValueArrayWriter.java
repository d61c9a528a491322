/*
 * Writes a vector of values as a PDF array, one encoded string per line, using String.valueOf on
 * each element, so null elements become the text "null".
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdfViewer.fonts.encoding.FontTextEncoder;

import java.io.IOException;
import java.util.Vector;

public class ValueArrayWriter {

	public static void writeArray(Vector data, CountingOutputStream out) throws IOException {
		out.writeString("[\n");

		// An empty vector still produces the brackets, written as "[\n]\n".
		for (int j = 0; j < data.size(); j++) {
			byte[] bv = FontTextEncoder.getInstance().toBytes(String.valueOf(data.get(j)), false);
			out.write(PdfString.encode(bv, true, false));
			out.writeString("\n");
		}

		out.writeString("]\n");
	}

}
