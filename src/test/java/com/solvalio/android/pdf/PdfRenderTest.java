package com.solvalio.android.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.render.Parser;
import com.solvalio.android.pdf.support.PeekInputStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RowModel;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.android.pdfViewer.function.PdfFunction;
import com.solvalio.android.pdfViewer.images.decoders.EightBitReader;
import com.solvalio.android.pdfViewer.images.decoders.FourBitReader;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;
import com.solvalio.android.pdfViewer.images.decoders.SixteenBitReader;
import com.solvalio.android.pdfViewer.images.decoders.TwoBitReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the page rendering rests on: colour spaces, functions, text placement, clipping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfRenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Object parse(String text) throws PDFException {
		return Parser.nextObject(new PeekInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1))), null);
	}

	/** A 200 x 100 pt page (Helvetica as /F1) drawn at 1 px a point. */
	private AwtCanvas render(String content) throws Exception {
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		PDFDocument pdf = new PDFDocument(TestPdfs.write(tmp.getRoot(), "p.pdf", TestPdfs.onePage(content)).getPath(), null);
		AwtCanvas canvas = new AwtCanvas(200, 100);
		pdf.getPage(0).draw(canvas, 200, 100, true);
		return canvas;
	}

	@Test
	public void readersOfARawStreamPaintOneComponentRows() throws Exception {
		// 2 x 2 pixels of values 1 2 / 3 0 at each depth
		ImageData[] readers = {
				new TwoBitReader(data(0x60, 0xC0), 2, 2, 2), new FourBitReader(data(0x12, 0x30), 2, 2, 4),
				new EightBitReader(data(1, 2, 3, 0), 2, 2, 8), new SixteenBitReader(data(0, 1, 0, 2, 0, 3, 0, 0), 2, 2, 16) };
		for (ImageData reader : readers) {
			List<String> painted = new ArrayList<>();
			reader.paintRows(new ImageRenderer() {
				public void paintRow(int row, int[][] rows, Canvas canvas, Paint paint, RowModel colorMap) {
					painted.add(rows.length + ":" + Arrays.toString(rows[0]));
				}

				public RowModel getColorMap() {
					return null;
				}
			}, new Canvas(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)), new Paint());
			assertEquals(reader.getClass().getSimpleName(), List.of("1:[1, 2]", "1:[3, 0]"), painted);
		}
	}

	private static DataInputStream data(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void indexedCmykColours() throws Exception {
		ColorSpace cs = new GraphicsState().getColorSpaceFactory()
				.create((com.solvalio.android.pdf.objects.PdfObject) parse("[/Indexed /DeviceCMYK 2 <00000000 00FFFF00 000000FF>]"), null, null);
		// CMYK 0 0 0 0 is white, 0 1 1 0 red (r = (1 - c)(1 - k)), 0 0 0 1 black
		assertEquals(Color.WHITE, cs.toColor(new float[] { 0 }));
		assertEquals(Color.RED, cs.toColor(new float[] { 1 }));
		assertEquals(Color.BLACK, cs.toColor(new float[] { 2 }));
	}

	@Test
	public void postScriptFunction() throws Exception {
		// a tent: 2x up to 0.5, 2(1 - x) after
		PDFStream fn = new PDFStream((PdfDictionary) parse("<< /FunctionType 4 /Domain [0 1] /Range [0 1] >>"));
		fn.setData("{ dup 0.5 gt { 1 exch sub } if 2 mul }".getBytes(StandardCharsets.ISO_8859_1));
		PdfFunction f = new GraphicsState().getFunctionFactory().getFunction(fn).createEvaluator();
		assertArrayEquals(new float[] { 0.5f }, f.evaluate(new float[] { 0.25f }, null), 1e-6f);
		assertArrayEquals(new float[] { 1f }, f.evaluate(new float[] { 0.5f }, null), 1e-6f);
		assertArrayEquals(new float[] { 0.4f }, f.evaluate(new float[] { 0.8f }, null), 1e-6f);
	}

	@Test
	public void postScriptFunctionIndex() throws Exception {
		// 0 index copies the top (x squared), 1 index the one below it (half of x)
		PDFStream fn = new PDFStream((PdfDictionary) parse("<< /FunctionType 4 /Domain [0 1] /Range [0 1 0 1] >>"));
		fn.setData("{ dup 0 index mul exch 0.5 1 index mul exch pop }".getBytes(StandardCharsets.ISO_8859_1));
		PdfFunction f = new GraphicsState().getFunctionFactory().getFunction(fn).createEvaluator();
		assertArrayEquals(new float[] { 0.64f, 0.4f }, f.evaluate(new float[] { 0.8f }, null), 1e-6f);
	}

	/** The left edges of the dark runs of a row. */
	private static String darkRuns(AwtCanvas b, int y) {
		StringBuilder s = new StringBuilder();
		for (int x = 1; x < b.getWidth(); x++)
			if (Color.red(b.pixel(x, y)) < 128 && Color.red(b.pixel(x - 1, y)) >= 128)
				s.append(x).append(' ');
		return s.toString().trim();
	}

	@Test
	public void textAdvancesByWidthsAndSpacing() throws Exception {
		// Helvetica l is 222/1000 wide: at 50 pt the second l starts 11.1 + 25 pt after the first,
		// from character spacing (Tc) in one line and a TJ adjustment (-500/1000 em) in the other
		AwtCanvas page = render("BT /F1 50 Tf 10 55 Td 25 Tc (ll) Tj 0 Tc 0 -50 Td [(l) -500 (l)] TJ ET");
		String[] tc = darkRuns(page, 30).split(" "), tj = darkRuns(page, 80).split(" ");
		assertEquals(2, tc.length);
		assertEquals(36.1, Integer.parseInt(tc[1]) - Integer.parseInt(tc[0]), 1);
		assertEquals(tc[0] + " " + tc[1], tj[0] + " " + tj[1]);
	}

	/** render's page with a second font, /F2: object 6, and what it refers to from 7 on. */
	private AwtCanvas renderWithF2(String content, String... f2) throws Exception {
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		List<String> objects = new ArrayList<String>(Arrays.asList("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << /Font << /F1 5 0 R /F2 6 0 R >> >> /Contents 4 0 R >>",
				TestPdfs.stream("", content), "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
		objects.addAll(Arrays.asList(f2));
		PDFDocument pdf = new PDFDocument(TestPdfs.write(tmp.getRoot(), "f2.pdf", TestPdfs.build(objects.toArray(new String[0]))).getPath(), null);
		AwtCanvas canvas = new AwtCanvas(200, 100);
		pdf.getPage(0).draw(canvas, 200, 100, true);
		return canvas;
	}

	@Test
	public void fontsFindGlyphsByCharacterAndByName() throws Exception {
		// H with /F1, then with /F2: a Type0 font without a program (code 1 is H by its ToUnicode
		// CMap, drawn with Helvetica's copy), or an embedded TrueType program without a cmap table,
		// whose glyphs are found by their standard Macintosh names in the post table
		String lines = "BT /F1 40 Tf 10 55 Td (H) Tj /F2 40 Tf 0 -50 Td %s Tj ET";
		AwtCanvas type0 = renderWithF2(String.format(lines, "<0001>"),
				"<< /Type /Font /Subtype /Type0 /BaseFont /Helvetica /Encoding /Identity-H /DescendantFonts [7 0 R] /ToUnicode 8 0 R >>",
				"<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Helvetica >>",
				TestPdfs.stream("", "begincmap 1 begincodespacerange <0000> <FFFF> endcodespacerange 1 beginbfchar <0001> <0048> endbfchar endcmap"));
		assertEquals(2, darkRuns(type0, 25).split(" ").length);
		assertEquals(darkRuns(type0, 25), darkRuns(type0, 75));
		String program = new String(Files.readAllBytes(Paths.get("target/assets/fonts/Helvetica.ttf")), StandardCharsets.ISO_8859_1);
		AwtCanvas named = renderWithF2(String.format(lines, "(H)"),
				"<< /Type /Font /Subtype /TrueType /BaseFont /Helvetica /Encoding /WinAnsiEncoding /FontDescriptor 7 0 R >>",
				"<< /Type /FontDescriptor /FontName /Helvetica /Flags 32 /FontFile2 8 0 R >>",
				TestPdfs.stream("", program.replaceFirst("cmap", "xmap")));
		assertEquals(darkRuns(named, 25), darkRuns(named, 75));
	}

	@Test
	public void clipsToPath() throws Exception {
		AwtCanvas page = render("q 20 20 40 40 re W n 1 0 0 rg 0 0 200 100 re f Q 0 0 1 rg 150 10 20 20 re f");
		assertEquals(Color.RED, page.pixel(40, 60));
		assertEquals(Color.WHITE, page.pixel(100, 60));
		assertEquals(Color.WHITE, page.pixel(40, 90));
		// the clip ends with Q
		assertEquals(Color.BLUE, page.pixel(160, 80));
	}

	@Test
	public void curvesAndStrokesBeforeClip() throws Exception {
		// v takes the current point as its first control point: the curve stays low at x = 100
		AwtCanvas curve = render("1 0 0 rg 20 10 m 100 90 180 10 v f");
		assertEquals(Color.RED, curve.pixel(100, 70));
		assertEquals(Color.WHITE, curve.pixel(100, 40));
		// W S strokes the whole line width; the clip applies from the next painting on
		AwtCanvas stroke = render("10 w 0 0 1 RG 50 30 100 40 re W S 0 0 0 rg 0 0 200 100 re f");
		assertEquals(Color.BLUE, stroke.pixel(47, 50));
		assertEquals(Color.BLACK, stroke.pixel(100, 50));
		assertEquals(Color.WHITE, stroke.pixel(20, 50));
	}
}
