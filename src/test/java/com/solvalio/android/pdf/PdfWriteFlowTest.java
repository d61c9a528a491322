/*
 * Runs a full edit of an existing file. It opens a one-page template built by TestPdfs, then draws
 * text, a line and a freehand path onto the page. Next it appends a page holding a bitmap and a
 * caption, and saves a copy. The copy is checked by reopening it with the library and by external
 * command-line tools that report the page count, the extracted text in page order and the image
 * list. TestPdfs.run starts those tools as processes, so they must be installed on the machine
 * that runs the test.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFCanvas;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The app's share/print job (PdfWriter): fill a template page, add a photo page, save a copy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfWriteFlowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void drawsOnTemplateAndAppendsPage() throws Exception {
		// The test expects setKey to return false for this key and context, and the flow below
		// runs regardless.
		assertFalse(PDFDocument.setKey("QPDF_LICENSE_KEY", RuntimeEnvironment.getApplication()));
		// Hands StandardFontTF the application's assets before any standard font is created below.
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		File template = TestPdfs.write(tmp.getRoot(), "template.pdf",
				TestPdfs.onePage("BT /F1 10 Tf 10 80 Td (Template Name:) Tj ET 0 0 1 rg 10 10 50 20 re f"));

		PDFDocument pdf = new PDFDocument(template.getPath(), null);
		assertEquals(1, pdf.getPageCount());
		PDFPage page = pdf.getPage(0);
		// The template's MediaBox is 200 x 100 and its page has no /Rotate, so the box width and
		// the display width are both 200.
		assertEquals(200, page.getMediaBox().width(), 0);
		assertEquals(200, page.getDisplayWidth(), 0);
		PDFCanvas canvas = page.createCanvas();
		// valueOf looks up the enum constants by name; a name that does not match throws
		// IllegalArgumentException.
		PDFFontStandard bold = new PDFFontStandard(PDFFontStandard.PDFFontFamily.valueOf("TIMESROMAN"), PDFFont.Style.valueOf("BOLD"), 12);
		// The string is #AARRGGBB, so #FF0000FF is opaque blue.
		canvas.drawText("Jane Doe", Color.parseColor("#FF0000FF"), 100, 22, bold);
		canvas.drawText("X", Color.BLACK, 20, 40, new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 10));
		PDFPaint paint = new PDFPaint();
		paint.setStrokeWidth(0.5f);
		paint.setStrokeColor(Color.BLUE);
		canvas.drawLine(100, 24, 160, 24, paint);
		PDFPath ink = new PDFPath(page);
		ink.moveTo(120, 60);
		ink.lineTo(130, 70);
		ink.lineTo(140, 60);
		// The circle of radius 0.5 adds a tiny closed subpath after the open three-point polyline.
		ink.addCircle(150, 65, 0.5f);
		canvas.drawPath(ink, new PDFPaint());

		// The new page copies the template's 200 x 100 size.
		PDFPage photoPage = pdf.appendNewPage(page.getMediaBox().width(), page.getMediaBox().height());
		PDFCanvas photoCanvas = photoPage.createCanvas();
		Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The single transparent pixel gives the bitmap an alpha channel, which the image check
		// below expects as a gray soft mask next to the RGB image.
		photo.setPixel(0, 0, Color.TRANSPARENT);
		photoCanvas.drawBitmap(photo, 20, 10, new ImageParam());
		photoCanvas.drawText("Photo 1", Color.BLACK, 20, 30, new PDFFontStandard(PDFFontStandard.PDFFontFamily.COURIER, PDFFont.Style.ITALIC, 15));
		File out = new File(tmp.getRoot(), "filled.pdf");
		pdf.saveCopy(out.getPath());

		assertEquals(2, new PDFDocument(out.getPath(), null).getPageCount());
		// (?s) lets . match newlines, so the pattern can span the tool's whole multi-line output.
		assertTrue(TestPdfs.run("pdfinfo", out.getPath()).matches("(?s).*Pages:\\s+2\\s.*"));
		String text = TestPdfs.run("pdftotext", "-layout", out.getPath(), "-");
		// The form feed is the separator the text tool prints between pages, so the template text
		// must be on page 1 and the caption on page 2.
		assertTrue(text, text.matches("(?s).*Template Name:.*Jane Doe.*\f.*Photo 1.*"));
		String images = TestPdfs.run("pdfimages", "-list", out.getPath());
		// Expects, on page 2, a 4 x 3 RGB image followed by its 4 x 3 gray smask, matching the
		// bitmap drawn above.
		assertTrue(images, images.matches("(?s).*\\s2\\s+\\d+\\s+image\\s+4\\s+3\\s+rgb\\s.*smask\\s+4\\s+3\\s+gray.*"));
	}
}
