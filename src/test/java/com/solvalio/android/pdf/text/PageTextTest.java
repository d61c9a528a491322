package com.solvalio.android.pdf.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.TestPdfs;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextSelection;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFFontStandard.PDFFontFamily;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * A page's text read, searched and selected, on a PDF the library writes (standard fonts) and
 * reads back. Positions are in points from the page's top left, y downwards (display space);
 * PDFCanvas puts text with its baseline at the given y.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PageTextTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PDFDocument doc;

	private static PDFFontStandard font(PDFFontFamily family, PDFFont.Style style, float size) {
		return new PDFFontStandard(family, style, size);
	}

	@Before
	public void writeAndReopen() throws Exception {
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		File blank = TestPdfs.write(tmp.getRoot(), "blank.pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 300] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << >> >>"));
		PDFDocument pdf = new PDFDocument(blank.getPath(), null);
		PDFCanvas c = pdf.getPage(0).createCanvas();
		PDFFontStandard times = font(PDFFontFamily.TIMESROMAN, PDFFont.Style.NORMAL, 12);
		c.drawText("Quarterly Report", Color.BLACK, 40, 40, font(PDFFontFamily.HELVETICA, PDFFont.Style.BOLD, 18));
		c.drawText("The quick brown fox jumps", Color.BLACK, 40, 80, times);
		c.drawText("over the lazy dog. The dog", Color.BLACK, 40, 95, times);
		c.drawText("Hello", Color.BLACK, 40, 150, font(PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 10));
		c.drawText("World", Color.BLACK, 70, 150, font(PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 10));
		pdf.appendNewPage(400, 300).createCanvas().drawText("A dog again", Color.BLACK, 40, 60,
				font(PDFFontFamily.COURIER, PDFFont.Style.NORMAL, 12));
		File out = new File(tmp.getRoot(), "text.pdf");
		pdf.saveCopy(out.getPath());
		doc = new PDFDocument(out.getPath(), null);
	}

	/** Asserts a quadrilateral's left and right x and that it spans the baseline y. */
	private static void assertQuad(PointF[] quad, float left, float right, float baseline) {
		assertEquals(left, quad[0].x, 0.01);
		assertEquals(right, quad[1].x, 0.01);
		assertTrue(quad[2].y < baseline && baseline < quad[0].y);
	}

	@Test
	public void extractsTextWithPositions() throws Exception {
		TextExtractor text = doc.getPage(0).getTextExtractor();
		assertEquals("Quarterly Report\nThe quick brown fox jumps\nover the lazy dog. The dog\nHello World\n", text.getText());
		Vector<?> lines = text.getLines();
		assertEquals("Hello World", ((TextPosition) lines.get(3)).getText());
		// Helvetica widths (1/1000 em): "Hello" 2278, "World" 2611, so 22.78 and 26.11 pt at 10 pt
		Vector<?> words = text.getSplitWords();
		assertEquals("Hello", ((TextPosition) words.get(words.size() - 2)).getText());
		assertQuad(((TextPosition) words.get(words.size() - 2)).getQuadrilateral(), 40, 62.78f, 150);
		assertQuad(((TextPosition) words.get(words.size() - 1)).getQuadrilateral(), 70, 96.11f, 150);
	}

	@Test
	public void searchesWithPositionsNextAndPrevious() throws Exception {
		List<TextPosition> hits = doc.getPage(1).findTextOccurrences("DOG");
		assertEquals(1, hits.size());
		// Courier: 7.2 pt a character at 12 pt; "dog" is characters 2 to 4 of "A dog again"
		assertQuad(hits.get(0).getQuadrilateral(), 54.4f, 76, 60);
		assertEquals(0, new DocumentSearch(doc, "DOG", true, false).getHits(0).size());
		assertEquals(0, new DocumentSearch(doc, "do", false, true).getHits(0).size());

		DocumentSearch search = new DocumentSearch(doc, "dog", false, false);
		TextPosition first = search.next();
		TextPosition second = search.next();
		assertEquals(0, first.getPageIndex());
		assertTrue(first.getQuadrilateral()[0].x < second.getQuadrilateral()[0].x);
		assertEquals(1, search.next().getPageIndex());
		assertEquals(first.getQuadrilateral()[0].x, search.next().getQuadrilateral()[0].x, 0);
		assertEquals(1, search.previous().getPageIndex());
		assertNull(new DocumentSearch(doc, "cat", false, false).previous());
	}

	@Test
	public void selectsARange() throws Exception {
		PDFPage page = doc.getPage(0);
		PdfTextSelection selection = page.getTextSelection();
		// Times: "The " is 21.66 pt at 12 pt, so "quick" starts at x 61.66; x 100 is in the
		// "y" of "lazy" (95.97 to 101.97), which the selection takes in
		selection.selectAt(new PointF(62, 78));
		selection.extendSelection(new PointF(100, 93));
		assertEquals("quick brown fox jumps\nover the lazy", selection.getText());
		Vector<PointF[]> quads = selection.getQuadrilaterals();
		assertEquals(2, quads.size());
		assertQuad(quads.get(0), 61.66f, 173.31f, 80);
		assertQuad(quads.get(1), 40, 101.97f, 95);
		RectF shape = new RectF(0, 0, selection.getSelectionShape().getWidth(), selection.getSelectionShape().getHeight());
		assertEquals(173.31f - 40, shape.width(), 0.01);
		selection.clearSelection(); // the page's text stays to select again
		selection.selectAt(new PointF(62, 78));
		selection.extendSelection(new PointF(100, 93));
		assertEquals("quick brown fox jumps\nover the lazy", selection.getText());

		// a rectangle takes the characters of each line it covers by more than a third
		TextSelection lines = page.getTextExtractor().select(new RectF(40, 70, 120, 100));
		assertEquals("The quick brown\nover the lazy dog", lines.getText());
		assertNotNull("the lines' outline", lines.getSelectionShape());
	}

	@Test
	public void blocksAndWordGaps() throws Exception {
		// two columns; in TJ a shift of 20/1000 em joins, one of 400/1000 em parts words
		String content = "BT /F1 12 Tf 40 260 Td (Left one) Tj 0 -15 Td (Left two) Tj 0 -15 Td [(Hel) -20 (lo) -400 (World)] TJ ET "
				+ "BT /F1 12 Tf 220 260 Td (Right one) Tj 0 -15 Td (Right two) Tj ET";
		File f = TestPdfs.write(tmp.getRoot(), "columns.pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 300] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				TestPdfs.stream("", content), "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
		PDFPage page = new PDFDocument(f.getPath(), null).getPage(0);
		// blocks: a column is read down before the next one
		assertEquals("Left one\nLeft two\nHello World\nRight one\nRight two", page.getTextSelection().toText());
		// lines: straight across the page
		assertEquals("Left one\nRight one\nLeft two\nRight two\nHello World\n", page.getTextExtractor().getText());
	}

	@Test
	public void wordGapsInTurnedText() throws Exception {
		// the TJ line of blocksAndWordGaps, turned a quarter and a half turn on the page
		String[] turns = { "0 1 -1 0 300 0", "-1 0 0 -1 400 300" };
		for (int i = 0; i < turns.length; i++) {
			File f = TestPdfs.write(tmp.getRoot(), "turned" + i + ".pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R >>",
					"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 300] >>",
					"<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
					TestPdfs.stream("", "q " + turns[i] + " cm BT /F1 12 Tf 40 200 Td [(Hel) -20 (lo) -400 (World)] TJ ET Q"),
					"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
			assertEquals("Hello World", new PDFDocument(f.getPath(), null).getPage(0).getTextSelection().toText());
		}
	}

	@Test
	public void charactersFromToUnicodeOrEncoding() throws Exception {
		// A (0x41) has a ToUnicode entry; B is renamed to a glyph name no list knows (so its code
		// stands for itself); C keeps its WinAnsi name
		String toUnicode = "1 begincodespacerange <00> <FF> endcodespacerange 1 beginbfchar <41> <0046> endbfchar";
		File f = TestPdfs.write(tmp.getRoot(), "codes.pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				TestPdfs.stream("", "BT /F1 12 Tf 10 50 Td (ABC) Tj ET"),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /ToUnicode 6 0 R"
						+ " /Encoding << /BaseEncoding /WinAnsiEncoding /Differences [66 /glyph7] >> >>",
				TestPdfs.stream("", toUnicode)));
		assertEquals("FBC", new PDFDocument(f.getPath(), null).getPage(0).getTextSelection().toText());
	}
}
