/*
 * Builds small outlines by hand with TestPdfs, reads them through PDFDocument.getBookmarks, edits
 * them and checks what saveCopy writes by opening the copy again. outline flattens a bookmark tree
 * into one string, so a whole tree is compared in a single assertion. The second test reads the
 * saved /Count entries straight from the catalog instead.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.solvalio.android.pdf.bookmarks.BookmarkItem;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Bookmarks (the outline): read with their actions, added, saved and read back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfBookmarksTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Titles of the tree, children in brackets, each with the page index its first action goes to. */
	private static String outline(Bookmark b) {
		StringBuilder s = new StringBuilder();
		for (Bookmark c : b.getChildren()) {
			// Every child must have a GotoPageAction as its first action or the cast fails; in
			// these files both /Dest and /A GoTo entries come back as one.
			s.append(c.getTitle()).append('>').append(((GotoPageAction) c.getActions().get(0)).getPage().getPageIndex());
			if (!c.isLeaf())
				s.append(" [").append(outline(c)).append(']');
			s.append(' ');
		}
		// trim drops the space after the last child.
		return s.toString().trim();
	}

	@Test
	public void readAddedSaved() throws Exception {
		File file = TestPdfs.write(tmp.getRoot(), "outline.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R >>", "<< /Type /Page /Parent 2 0 R >>",
				"<< /Type /Outlines /First 6 0 R /Last 7 0 R /Count 3 >>",
				"<< /Title (Chapter 1) /Parent 5 0 R /Next 7 0 R /Dest [3 0 R /Fit] /First 8 0 R /Last 8 0 R /Count 1 >>",
				"<< /Title (Chapter 2) /Parent 5 0 R /Prev 6 0 R /A << /S /GoTo /D [4 0 R /XYZ 0 100 0] >> /C [1 0 0] /F 2 >>",
				"<< /Title (Section 1.1) /Parent 6 0 R /Dest [3 0 R /Fit] >>"));
		PDFDocument pdf = new PDFDocument(file.getPath(), null);
		BookmarkItem root = pdf.getBookmarks(false);
		// Section 1.1 hangs under Chapter 1 through its /First and /Last; targets read as page
		// indices, 0 for object 3 and 1 for object 4.
		assertEquals("Chapter 1>0 [Section 1.1>0] Chapter 2>1", outline(root));
		Bookmark chapter2 = root.getChildBookmarkAt(1);
		// /C [1 0 0] is pure red; /F 2 is the outline item's bold flag, returned as style 2.
		assertEquals(Color.RED, chapter2.getTextColor());
		assertEquals(2, chapter2.getTextStyle());

		Bookmark section = chapter2.addChildBookmark("Section 2.1");
		section.addAction(new GotoPageAction(pdf.getPage(1)));
		// Inserting at index 0 moves Chapter 2 from index 1 to 2, where the read-back check finds
		// it.
		root.insertChildBookmark("Preface", 0).addAction(new GotoPageAction(pdf.getPage(0)));
		chapter2.setOpen(false);
		File saved = new File(tmp.getRoot(), "saved.pdf");
		pdf.saveCopy(saved.getPath());
		// qpdf --check parses the saved file's structure, new outline entries included.
		TestPdfs.run("qpdf", "--check", saved.getPath());

		BookmarkItem read = new PDFDocument(saved.getPath(), null).getBookmarks(false);
		assertEquals("Preface>0 Chapter 1>0 [Section 1.1>0] Chapter 2>1 [Section 2.1>1]", outline(read));
		assertFalse(read.getChildBookmarkAt(2).isOpen());
		// A file without /Outlines gives null rather than an empty root.
		assertNull("no outline", new PDFDocument(TestPdfs.write(tmp.getRoot(), "none.pdf", TestPdfs.onePage("")).getPath(), null).getBookmarks(false));
	}

	@Test
	public void closingAnItemRecountsItsAncestors() throws Exception {
		File file = TestPdfs.write(tmp.getRoot(), "nested.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /Outlines 4 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R >>",
				"<< /Type /Outlines /First 5 0 R /Last 5 0 R /Count 3 >>",
				"<< /Title (Part 1) /Parent 4 0 R /Dest [3 0 R /Fit] /First 6 0 R /Last 6 0 R /Count 2 >>",
				"<< /Title (Chapter 1) /Parent 5 0 R /Dest [3 0 R /Fit] /First 7 0 R /Last 7 0 R /Count 1 >>",
				"<< /Title (Section 1.1) /Parent 6 0 R /Dest [3 0 R /Fit] >>"));
		PDFDocument pdf = new PDFDocument(file.getPath(), null);
		// Closes Chapter 1, the child of Part 1, which hides Section 1.1: the outline count drops
		// from 3 to 2 and Part 1's from 2 to 1.
		pdf.getBookmarks(false).getChildBookmarkAt(0).getChildBookmarkAt(0).setOpen(false);
		File saved = new File(tmp.getRoot(), "saved.pdf");
		pdf.saveCopy(saved.getPath());

		// the outline and Part 1 no longer count the hidden Section 1.1
		PdfDictionary outlines = (PdfDictionary) new PDFDocument(saved.getPath(), null).getCatalog().getResolved("Outlines");
		assertEquals(2, GeometryUtils.toInt(outlines.getResolved("Count")));
		assertEquals(1, GeometryUtils.toInt(((PdfDictionary) outlines.getResolved("First")).getResolved("Count")));
	}
}
