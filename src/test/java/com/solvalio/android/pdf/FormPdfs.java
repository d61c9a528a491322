/*
 * Builds, from literal PDF object strings passed to TestPdfs.build, the form document FormFillTest
 * uses, with helpers for JavaScript actions and widget dictionaries.
 */
package com.solvalio.android.pdf;

/** A one-page PDF with an interactive form (every field kind, JavaScript) written by hand. */
final class FormPdfs {
	private FormPdfs() {
	}

	static String js(String script) {
		// Backslashes are escaped before parentheses, so the backslashes added for parentheses
		// aren't doubled; f(1) becomes f\(1\) inside the PDF literal string.
		return "<< /S /JavaScript /JS (" + script.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") >>";
	}

	private static String widget(String rect, String entries) {
		// Every widget belongs to page object 3 and draws its text in 10-point Helv, black.
		return "<< /Type /Annot /Subtype /Widget /P 3 0 R /Rect [" + rect + "] /DA (/Helv 10 Tf 0 g) " + entries + " >>";
	}

	/**
	 * price (number keystroke/format), qty, total = price * qty, a check box, a radio group, a
	 * combo, a list, a reset button, a signature field and a button submitting XFDF to submitUrl.
	 */
	static byte[] form(String submitUrl) {
		// %s is the on-state name; object 11 draws a filled blue square and object 12 draws
		// nothing for Off. Flags below follow the PDF spec: Ff 1 makes total read-only, 49152 is
		// radio plus no-toggle-to-off, 131072 a combo box, 65536 a push button, and /Flags 32
		// submits as XFDF.
		String ap = "<< /N << /%s 11 0 R /Off 12 0 R >> >>";
		// References number objects by argument position: catalog 1, pages 2, page 3, AcroForm 4,
		// empty contents 5, price to total 6 to 8, font 9, agree 10, appearances 11 and 12, size
		// 13 with widgets 14 and 15, then color to send 16 to 20. size is in /Fields but not
		// /Annots, as only its kids are widgets; the AcroForm's /DA font size 0 asks for automatic
		// sizing.
		return TestPdfs.build("<< /Type /Catalog /Pages 2 0 R /AcroForm 4 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << >> /Contents 5 0 R /Annots [6 0 R 7 0 R 8 0 R 10 0 R 14 0 R 15 0 R 16 0 R 17 0 R 18 0 R 19 0 R 20 0 R] >>",
				"<< /Fields [6 0 R 7 0 R 8 0 R 10 0 R 13 0 R 16 0 R 17 0 R 18 0 R 19 0 R 20 0 R] /DA (/Helv 0 Tf 0 g) /DR << /Font << /Helv 9 0 R >> >> /CO [8 0 R] >>",
				TestPdfs.stream("", ""),
				widget("10 170 110 190", "/FT /Tx /T (price) /AA << /K " + js("AFNumber_Keystroke(2,0,0,0,\"\",true);") + " /F " + js("AFNumber_Format(2,0,0,0,\"\",true);") + " >>"),
				widget("10 140 110 160", "/FT /Tx /T (qty) /V (1)"),
				widget("10 110 110 130", "/FT /Tx /T (total) /Ff 1 /AA << /C " + js("AFSimple_Calculate(\"PRD\", new Array(\"price\", \"qty\"));") + " >>"),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				widget("150 170 165 185", "/FT /Btn /T (agree) /V /Off /AS /Off /AP " + String.format(ap, "Yes")),
				TestPdfs.stream("/Type /XObject /Subtype /Form /BBox [0 0 15 15]", "0 0 1 rg 2 2 11 11 re f"),
				TestPdfs.stream("/Type /XObject /Subtype /Form /BBox [0 0 15 15]", ""),
				"<< /FT /Btn /Ff 49152 /T (size) /V /M /Kids [14 0 R 15 0 R] >>",
				widget("150 140 165 155", "/Parent 13 0 R /AS /Off /AP " + String.format(ap, "S")),
				widget("170 140 185 155", "/Parent 13 0 R /AS /M /AP " + String.format(ap, "M")),
				widget("150 110 250 130", "/FT /Ch /Ff 131072 /T (color) /Opt [(Red) (Green) (Blue)] /V (Green) /DV (Red)"),
				widget("150 60 250 100", "/FT /Ch /T (fruit) /Opt [[(a) (Apple)] [(b) (Banana)]] /V (b)"),
				widget("10 60 60 80", "/FT /Btn /Ff 65536 /T (reset) /A << /S /ResetForm >>"),
				widget("10 10 110 50", "/FT /Sig /T (sign)"),
				widget("70 60 120 80", "/FT /Btn /Ff 65536 /T (send) /A << /S /SubmitForm /F (" + submitUrl + ") /Flags 32 >>"));
	}
}
