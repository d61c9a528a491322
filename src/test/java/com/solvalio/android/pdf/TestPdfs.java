package com.solvalio.android.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Small PDF files written by hand for the tests, and the command-line tools that check them. */
public final class TestPdfs {
	private TestPdfs() {
	}

	/** A one-page PDF (200 x 100 pt, Helvetica as /F1) with the given page content, classic xref table. */
	static byte[] onePage(String content) {
		return build("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				stream("", content), "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
	}

	/** A stream object with the given extra dictionary entries and data (ISO-8859-1 characters). */
	public static String stream(String entries, String data) {
		return "<< " + entries + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
	}

	/** A PDF of the given objects (numbered from 1, the first the catalog), classic xref table. */
	public static byte[] build(String... objects) {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			pdf.append(String.format("%010d 00000 n \n", off));
		pdf.append("trailer\n<< /Size ").append(objects.length + 1)
				.append(" /Root 1 0 R /ID [<0123456789abcdef0123456789abcdef> <0123456789abcdef0123456789abcdef>] >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	public static File write(File dir, String name, byte[] data) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** Runs a tool (pdftotext, pdfinfo, qpdf) and returns what it printed; fails on an error exit. */
	static String run(String... command) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() > 3)
			throw new IOException(String.join(" ", command) + " failed: " + out);
		return out.toString(StandardCharsets.UTF_8.name());
	}
}
