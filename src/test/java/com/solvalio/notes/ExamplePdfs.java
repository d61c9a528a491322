package com.solvalio.notes;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.TestPdfs;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.File;

/** The PDFs the PDF UI's example and tests open, written by hand. */
public final class ExamplePdfs {
	private ExamplePdfs() {
	}

	public static String js(String script) {
		return "<< /S /JavaScript /JS (" + script.replace("(", "\\(").replace(")", "\\)") + ") >>";
	}

	private static String widget(int page, String rect, String entries) {
		return "<< /Type /Annot /Subtype /Widget /P " + page + " 0 R /Rect [" + rect + "] /DA (/Helv 10 Tf 0 g) " + entries + " >>";
	}

	/**
	 * A two-page form. Page 1: name (alternate name "Your name"), price (number script), qty, total = price * qty
	 * (read-only, calculated), when (date and time script), agree (check box). Page 2: color (combo, default Red),
	 * size (radio S/M), due (an XFA date field), and a push button and a signature field, which get no rows.
	 */
	public static byte[] form() {
		String ap = "<< /N << /%s 12 0 R /Off 12 0 R >> >>";
		return TestPdfs.build("<< /Type /Catalog /Pages 2 0 R /AcroForm 4 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 13 0 R] /Count 2 /MediaBox [0 0 300 200] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << >> /Annots [6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R] >>",
				"<< /Fields [6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R 14 0 R 15 0 R 18 0 R 19 0 R 20 0 R] /DA (/Helv 0 Tf 0 g)"
						+ " /DR << /Font << /Helv 5 0 R >> >> /CO [9 0 R] /XFA [(template) 21 0 R] >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				widget(3, "10 170 110 190", "/FT /Tx /T (name) /TU (Your name)"),
				widget(3, "10 140 110 160", "/FT /Tx /T (price) /AA << /K " + js("AFNumber_Keystroke(2,0,0,0,\"\",true);") + " /F "
						+ js("AFNumber_Format(2,0,0,0,\"\",true);") + " >>"),
				widget(3, "10 110 110 130", "/FT /Tx /T (qty) /V (1)"),
				widget(3, "10 80 110 100", "/FT /Tx /T (total) /Ff 1 /AA << /C " + js("AFSimple_Calculate(\"PRD\", new Array(\"price\", \"qty\"));")
						+ " >>"),
				widget(3, "10 50 110 70", "/FT /Tx /T (when) /AA << /K " + js("AFDate_KeystrokeEx(\"mm/dd/yyyy HH:MM\");") + " /F "
						+ js("AFDate_FormatEx(\"mm/dd/yyyy HH:MM\");") + " >>"),
				widget(3, "150 170 165 185", "/FT /Btn /T (agree) /V /Off /AS /Off /AP " + String.format(ap, "Yes")),
				TestPdfs.stream("/Type /XObject /Subtype /Form /BBox [0 0 15 15]", ""),
				"<< /Type /Page /Parent 2 0 R /Resources << >> /Annots [14 0 R 16 0 R 17 0 R 18 0 R 19 0 R 20 0 R] >>",
				widget(13, "10 170 110 190", "/FT /Ch /Ff 131072 /T (color) /Opt [(Red) (Green) (Blue)] /V (Green) /DV (Red)"),
				"<< /FT /Btn /Ff 49152 /T (size) /V /M /Kids [16 0 R 17 0 R] >>",
				widget(13, "10 140 25 155", "/Parent 15 0 R /AS /Off /AP " + String.format(ap, "S")),
				widget(13, "30 140 45 155", "/Parent 15 0 R /AS /M /AP " + String.format(ap, "M")),
				widget(13, "10 110 110 130", "/FT /Tx /T (due)"),
				widget(13, "10 80 60 100", "/FT /Btn /Ff 65536 /T (send)"),
				widget(13, "10 10 110 50", "/FT /Sig /T (sign)"),
				TestPdfs.stream("", "<template xmlns=\"http://www.xfa.org/schema/xfa-template/2.8/\"><subform name=\"form1\"><field name=\"due\">"
						+ "<ui><dateTimeEdit/></ui><format><picture>date{MM/DD/YYYY}</picture></format></field></subform></template>"));
	}

	/** The form, saved in dir as form.pdf and signed (reason "Approved") in its field "sign" into signed.pdf. */
	public static File signed(File dir, SigningInformation info) throws Exception {
		PDFDocument doc = new PDFDocument(TestPdfs.write(dir, "form.pdf", form()).getPath(), null);
		info.setReason("Approved");
		File signed = new File(dir, "signed.pdf");
		doc.signDocument((SignatureField) doc.getAcroForm().getField("sign"), info, signed.getPath());
		return signed;
	}
}
