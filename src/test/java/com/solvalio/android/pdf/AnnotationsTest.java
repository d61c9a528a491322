/*
 * Builds a one-page PDF with fifteen annotation objects and reads fourteen of them, because the
 * popup belongs to the text note and is not in the page's list. It checks properties of each kind,
 * then adds five new annotations and checks that each got a normal appearance stream with the
 * drawing operator expected for it. After recolouring the square and removing the caret, it saves
 * a copy, runs qpdf --check on it, reopens it, and checks the order, the change and the added
 * annotations' properties.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.Vertices;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.CalloutAnnotation;
import com.solvalio.android.pdf.annotations.markup.FreeTextBox;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.annotations.markup.MarkupAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolygonCloudAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolylineAnnotation;
import com.solvalio.android.pdf.annotations.markup.RubberStampAnnotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextAnnotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.URLAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** The annotations job: every kind read with its properties, new ones added with their appearance streams, one changed, one deleted, the file saved. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnnotationsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every annotation points back to page object 3 through /P.
	 */
	private static String annot(String entries) {
		return "<< /Type /Annot /P 3 0 R " + entries + " >>";
	}

	/**
	 * Objects are numbered in argument order: catalog 1, page tree 2, page 3, an empty contents
	 * stream 4, and annotations 5 to 19. The text note's /Popup is object 6, which names the note
	 * as its /Parent.
	 */
	private static byte[] pdf() {
		return TestPdfs.build("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 400] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << >> /Contents 4 0 R /Annots [5 0 R 6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R 12 0 R 13 0 R 14 0 R 15 0 R 16 0 R 17 0 R 18 0 R 19 0 R] >>",
				TestPdfs.stream("", ""),
				annot("/Subtype /Text /Rect [10 370 30 390] /Contents (Note) /Name /Comment /C [1 1 0] /Popup 6 0 R"),
				annot("/Subtype /Popup /Rect [40 300 140 380] /Parent 5 0 R /Open true"),
				annot("/Subtype /FreeText /Rect [10 300 110 340] /Contents (Hello) /DA (/Helv 12 Tf 0 0 1 rg) /Q 1"),
				annot("/Subtype /FreeText /IT /FreeTextTypewriter /Rect [120 300 220 320] /Contents (Typed) /DA (/Helv 10 Tf 0 g)"),
				annot("/Subtype /FreeText /IT /FreeTextCallout /Rect [150 240 290 290] /CL [155 245 180 270 200 270] /RD [50 20 0 0] /Contents (Callout) /DA (/Helv 10 Tf 0 g)"),
				annot("/Subtype /Line /Rect [10 200 110 250] /L [10 210 100 240] /LE [/None /OpenArrow] /C [1 0 0] /BS << /W 2 >>"),
				annot("/Subtype /Square /Rect [120 200 170 230] /IC [0 0 1] /C [0 0 0] /BS << /W 1 >>"),
				// a colour of two components: no colour space has two, so it is not used
				annot("/Subtype /Circle /Rect [180 200 230 230] /C [1 0]"),
				annot("/Subtype /Polygon /IT /PolygonCloud /Vertices [10 150 60 150 35 190] /Rect [0 140 70 200]"),
				annot("/Subtype /PolyLine /Vertices [100 150 150 180 200 150] /Rect [95 145 205 185]"),
				annot("/Subtype /Ink /InkList [[220 150 240 170 260 150]] /Rect [215 145 265 175]"),
				annot("/Subtype /Stamp /Name /Approved /Rect [10 60 110 100]"),
				annot("/Subtype /Caret /Rect [120 60 130 70]"),
				annot("/Subtype /Link /Rect [150 60 250 80] /A << /S /URI /URI (https://example.org/) >>"),
				annot("/Subtype /Highlight /Rect [10 10 110 30] /QuadPoints [10 30 110 30 10 10 110 10] /C [1 1 0]"));
	}

	/**
	 * Subtypes are joined by single spaces with the trailing space trimmed, so an empty list gives
	 * an empty string.
	 */
	private static String subtypes(List<Annotation> annots) {
		StringBuilder s = new StringBuilder();
		for (Annotation a : annots)
			s.append(a.getSubtype()).append(' ');
		return s.toString().trim();
	}

	/**
	 * Reads the stream under /AP /N and decodes it as ISO-8859-1, one char per byte, so PDF
	 * operators can be searched as text.
	 */
	private static String appearance(ActionAnnotation a) throws Exception {
		return new String(((PDFStream) ((PdfDictionary) a.getDictionary().getResolved("AP")).getResolved("N")).getBytes(), "ISO-8859-1");
	}

	@Test
	public void readsAddsChangesDeletesAndSaves() throws Exception {
		PDFDocument doc = new PDFDocument(TestPdfs.write(tmp.getRoot(), "annots.pdf", pdf()).getPath(), null);
		PDFPage page = doc.getPage(0);
		List<Annotation> annots = page.getAnnotations();
		// The Popup is not listed; it is reached through the text note's getPopup instead.
		assertEquals("Text FreeText FreeText FreeText Line Square Circle Polygon PolyLine Ink Stamp Caret Link Highlight", subtypes(annots));
		TextAnnotation note = (TextAnnotation) annots.get(0);
		assertEquals("Note", note.getContents());
		assertEquals("Comment", note.getIconName());
		assertTrue(note.getPopup().isOpen());
		FreeTextBox text = (FreeTextBox) annots.get(1);
		assertEquals(12, text.getFontSize(), 0);
		// The "0 0 1 rg" in /DA is a blue RGB fill, read back as Color.BLUE.
		assertEquals(Color.BLUE, text.getTextColor());
		assertEquals(1, text.getAlignHorizontal());
		assertTrue(annots.get(2) instanceof TypewriterAnnotation);
		assertEquals(6, ((CalloutAnnotation) annots.get(3)).getPoints().length);
		LineAnnotation line = (LineAnnotation) annots.get(4);
		// y is flipped against the 400-high page, so /L's first y of 210 comes back as 190.
		assertEquals(400 - 210, line.getY1(), 0);
		assertEquals("OpenArrow", line.getEndStyleName());
		assertEquals(Color.RED, line.getColor());
		// /IC [0 0 1] is the interior fill, kept apart from the black /C border.
		assertEquals(Color.BLUE, ((SquareAnnotation) annots.get(5)).getInternalColor());
		// The circle's two-component /C fits no colour space, so its colour is reported as not
		// visible.
		assertFalse(((ActionAnnotation) annots.get(6)).isColorVisible());
		assertEquals(3, ((PolygonCloudAnnotation) annots.get(7)).getVertices().getVertexCount());
		assertEquals(3, ((PolylineAnnotation) annots.get(8)).getVertices().getVertexCount());
		// Each /InkList sub-array is one gesture, and the first one has three x,y pairs.
		assertEquals(3, ((InkAnnotation) annots.get(9)).getGestures().getGesture(0).getVertexCount());
		assertEquals("Approved", ((RubberStampAnnotation) annots.get(10)).getStampName());
		assertEquals("https://example.org/", ((URLAction) annots.get(12).getActions(page).get(0)).getURL());
		assertEquals("Highlight", ((MarkupAnnotation) annots.get(13)).getMarkupType());

		// new annotations get their appearance streams when they are added
		SquareAnnotation square = new SquareAnnotation(400);
		square.setRectangle(new RectF(20, 20, 60, 50));
		square.setColor(Color.RED);
		square.setInternalColor(Color.GREEN);
		square.setBorderWidth(2);
		InkAnnotation ink = new InkAnnotation(400);
		// addGesture returns the new stroke, which is then filled one vertex at a time.
		Vertices stroke = ink.addGesture();
		stroke.addVertex(100, 20);
		stroke.addVertex(120, 40);
		stroke.addVertex(140, 20);
		ink.setBorderWidth(1);
		TextAnnotation added = new TextAnnotation(400);
		added.setContents("Added note");
		added.setPosition(200, 20);
		FreeTextBox box = new FreeTextBox(400);
		box.setRectangle(new RectF(20, 100, 150, 130));
		box.setContents("New text");
		box.setFontSize(12);
		box.setTextColor(Color.BLACK);
		// The line runs from (160,100) to (260,130). The end style set two lines below is what the
		// saved file reports.
		LineAnnotation arrow = new LineAnnotation(null, 160, 100, 260, 130, "LineArrow", 400);
		arrow.setBorderWidth(1);
		arrow.setLineEndStyle("ClosedArrow");
		for (ActionAnnotation a : new ActionAnnotation[] { square, ink, added, box, arrow })
			page.addAnnotation(a);
		// "re B" is a rectangle path that is both filled and stroked, which suits the green
		// interior and red border.
		assertTrue(appearance(square), appearance(square).contains("re B"));
		// Ink strokes are drawn as line-to (l) segments and then stroked (S).
		assertTrue(appearance(ink), appearance(ink).contains(" l\n") && appearance(ink).contains("S\n"));
		// The added note's icon is drawn with a fill (f).
		assertTrue(appearance(added).contains("f\n"));
		// Tj shows the box's text string.
		assertTrue(appearance(box).contains("(New text) Tj"));
		assertTrue(appearance(arrow), appearance(arrow).contains(" l\n"));

		((ActionAnnotation) annots.get(5)).setColor(Color.RED);
		// Index 11 is the Caret. Removing it moves Link and Highlight down one place in the saved
		// list.
		page.removeAnnotation((ActionAnnotation) annots.get(11));
		File out = new File(tmp.getRoot(), "saved.pdf");
		doc.saveCopy(out.getPath());
		// qpdf's structural check runs on the saved file, so a malformed save fails the test here.
		TestPdfs.run("qpdf", "--check", out.getPath());

		List<Annotation> saved = new PDFDocument(out.getPath(), null).getPage(0).getAnnotations();
		// The thirteen remaining originals keep their order, and the five added annotations follow
		// at indices 13 to 17 in the order they were added.
		assertEquals("Text FreeText FreeText FreeText Line Square Circle Polygon PolyLine Ink Stamp Link Highlight Square Ink Text FreeText Line", subtypes(saved));
		assertEquals(Color.RED, saved.get(5).getColor());
		// Recolouring rewrote the square's appearance, so its stroke colour operator is now red,
		// 1.0 0.0 0.0 RG.
		assertTrue(appearance((ActionAnnotation) saved.get(5)).contains("1.0 0.0 0.0 RG"));
		// The added square's green interior survives the save.
		assertEquals(Color.GREEN, ((SquareAnnotation) saved.get(13)).getInternalColor());
		assertEquals(3, ((InkAnnotation) saved.get(14)).getGestures().getGesture(0).getVertexCount());
		assertEquals("Added note", saved.get(15).getContents());
		assertEquals("New text", saved.get(16).getContents());
		assertEquals("ClosedArrow", ((LineAnnotation) saved.get(17)).getEndStyleName());
	}
}
