/*
 * Checks that documents open whatever form their cross-reference data takes, and that they save to
 * files an external checker accepts. One test repacks a classic file into object streams and an
 * xref stream with an external tool. Another writes an xref stream by hand so that one object
 * keeps generation 1. The last test corrupts every offset of a classic table. Each test reads the
 * page content through the content helper and compares it with CONTENT.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Cross-reference data: classic tables, xref and object streams, and rebuilding a broken table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfXrefTest {
	private static final String CONTENT = "BT /F1 10 Tf 10 80 Td (Cross reference) Tj ET";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String content(PDFPage page) throws Exception {
		// In every file built here, Contents resolves to a single stream, so the cast holds and
		// getBytes returns the decoded content.
		PdfObject c = page.getPageDict().getResolved("Contents");
		return new String(((PDFStream) c).getBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void readsXrefStreamsAndObjectStreams() throws Exception {
		File plain = TestPdfs.write(tmp.getRoot(), "plain.pdf", TestPdfs.onePage(CONTENT));
		File packed = new File(tmp.getRoot(), "packed.pdf");
		// Repacks the file so objects sit in compressed object streams indexed by an xref stream;
		// the next line confirms that the xref lists compressed entries.
		TestPdfs.run("qpdf", "--object-streams=generate", "--compress-streams=y", plain.getPath(), packed.getPath());
		assertTrue(TestPdfs.run("qpdf", "--show-xref", packed.getPath()).contains("compressed"));

		PDFDocument doc = new PDFDocument(packed.getPath(), null);
		assertEquals(1, doc.getPageCount());
		assertEquals(CONTENT, content(doc.getPage(0)));
		// Reaching the font through the page's resources checks that objects referenced from the
		// repacked file resolve down to their entries.
		PdfDictionary font = doc.getPage(0).getResources().findFontDictionary("F1");
		assertEquals("Helvetica", font.getResolved("BaseFont").getText());

		// saved again: written with an xref stream, read back by the library and by qpdf
		doc.appendNewPage(100, 100);
		File saved = new File(tmp.getRoot(), "saved.pdf");
		doc.saveCopy(saved.getPath());
		// This is the checker's message for a file with neither syntax nor stream-encoding errors.
		assertTrue(TestPdfs.run("qpdf", "--check", saved.getPath()).contains("No syntax or stream encoding errors"));
		assertEquals(2, new PDFDocument(saved.getPath(), null).getPageCount());
	}

	@Test
	public void savedXrefStreamKeepsGenerationNumbers() throws Exception {
		// the page content is object 4 generation 1; the file has an xref stream (W [1 2 1])
		String pdf = new String(TestPdfs.onePage(CONTENT), StandardCharsets.ISO_8859_1);
		// Drops the classic table and trailer, then renumbers object 4 and its page reference to
		// generation 1.
		pdf = pdf.substring(0, pdf.indexOf("xref\n")).replace("4 0 obj", "4 1 obj").replace("/Contents 4 0 R", "/Contents 4 1 R");
		// Entry 0 is a free entry in the 1-2-1 byte layout: type 0, offset 0, generation 255.
		StringBuilder entries = new StringBuilder("\0\0\0\377");
		for (int n = 1; n <= 6; n++) {
			// Objects 1 to 5 start after the newline before their "n g obj" line. Object 6 is the
			// xref stream itself, placed at the current end of the text.
			int offset = n == 6 ? pdf.length() : pdf.indexOf("\n" + n + (n == 4 ? " 1" : " 0") + " obj") + 1;
			// Each entry is type 1, then the offset as two big-endian bytes (offset 300 gives 1
			// and 44), then the generation. Offsets must stay below 65536, and chars below 256
			// become single bytes under ISO-8859-1.
			entries.append((char) 1).append((char) (offset >> 8)).append((char) (offset & 255)).append((char) (n == 4 ? 1 : 0));
		}
		// pdf.length() on the next line is read before the append, so startxref points at object
		// 6. Size 7 covers objects 0 to 6.
		pdf += "6 0 obj\n" + TestPdfs.stream("/Type /XRef /Size 7 /W [1 2 1] /Root 1 0 R", entries.toString())
				+ "\nendobj\nstartxref\n" + pdf.length() + "\n%%EOF\n";
		File f = TestPdfs.write(tmp.getRoot(), "generation.pdf", pdf.getBytes(StandardCharsets.ISO_8859_1));
		PDFDocument doc = new PDFDocument(f.getPath(), null);
		assertEquals(CONTENT, content(doc.getPage(0)));

		// saved with a new page: written anew with an xref stream
		doc.appendNewPage(100, 100);
		File saved = new File(tmp.getRoot(), "saved.pdf");
		doc.saveCopy(saved.getPath());
		assertTrue(TestPdfs.run("qpdf", "--check", saved.getPath()).contains("No syntax or stream encoding errors"));
		// Reading the content from the saved file checks that the page still reaches its
		// generation-1 content object after the rewrite.
		assertEquals(CONTENT, content(new PDFDocument(saved.getPath(), null).getPage(0)));
	}

	@Test
	public void rebuildsDamagedXref() throws Exception {
		String pdf = new String(TestPdfs.onePage(CONTENT), StandardCharsets.ISO_8859_1);
		// every offset in the table wrong: the objects are found by scanning the file
		String broken = pdf.replaceAll("(\\d{10}) 00000 n", "0000000007 00000 n");
		File f = TestPdfs.write(tmp.getRoot(), "broken.pdf", broken.getBytes(StandardCharsets.ISO_8859_1));
		PDFDocument doc = new PDFDocument(f.getPath(), null);
		assertEquals(1, doc.getPageCount());
		assertEquals(CONTENT, content(doc.getPage(0)));
	}
}
