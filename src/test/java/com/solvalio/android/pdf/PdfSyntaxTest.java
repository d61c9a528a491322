/*
 * Checks that the object parser and writer agree on PDF syntax, and that the stream filters decode
 * known inputs. The parse helper feeds ISO-8859-1 bytes through a PeekInputStream into
 * Parser.nextObject with no document. The write helper serializes an object back into an
 * ISO-8859-1 string, so a test can parse what it wrote. The filter test calls the decoders
 * directly, then runs a PDFStream whose filter chain and per-filter parameters come from a parsed
 * dictionary.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.ccitt.FilterDecoders;
import com.solvalio.android.pdf.objects.ByteStreamSource;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.render.Parser;
import com.solvalio.android.pdf.support.CountingOutputStream;
import com.solvalio.android.pdf.support.PeekInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

/** Object syntax: parsing, writing back, and the stream filters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfSyntaxTest {
	/**
	 * ISO-8859-1 maps each char to exactly one byte, so escapes and octal codes in the test
	 * strings reach the parser unchanged.
	 */
	private static PdfObject parse(String text) throws PDFException {
		return Parser.nextObject(new PeekInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1))), null);
	}

	private static String write(PdfObject obj) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CountingOutputStream out = new CountingOutputStream(bytes);
		obj.write(out, null, -1, -1);
		// Flushes so the buffer holds everything written before it is turned back into a string.
		out.flush();
		return bytes.toString("ISO-8859-1");
	}

	@Test
	public void parsesAndWritesBackObjects() throws Exception {
		// #67 is the hex escape for g, so /Pa#67e reads as Page. In the literal string, \( and \)
		// are plain parentheses, \101 is octal 65 (A), and a backslash before the newline joins
		// the lines, giving a(b)Ac. The hex string ignores its spaces and reads Hello. The %
		// comment runs to the end of its line and is skipped.
		PdfDictionary d = (PdfDictionary) parse("<< /Type /Pa#67e /Kids [1 0 R 2 0 R 7] % comment\n"
				+ " /S (a\\(b\\)\\101\\\nc) /H <48 65 6C6C6F> /R -3.50 /I 42 /B true /N null >>");
		assertEquals("Page", d.getRaw("Type").getText());
		PdfArray kids = (PdfArray) d.getRaw("Kids");
		// The bare 7 after two references stays a number, so the array holds three elements, not a
		// third reference.
		assertEquals(3, kids.size());
		assertEquals(2, ((PdfReference) kids.getElement(1)).getObjectNumber());
		assertEquals(7, kids.getElement(2).intValue());
		assertEquals("a(b)Ac", d.getStringValue("S"));
		assertEquals("Hello", d.getStringValue("H"));
		assertEquals(-3.5, d.getRaw("R").doubleValue(), 0);
		assertTrue(((PdfBoolean) d.getRaw("B")).getValue());
		assertNull(d.getResolved("N"));
		d.removeKey("N");
		d.removeKey("Kids"); // references of no document do not resolve

		// The round trip covers only the remaining entries, and the parsed-back dictionary must
		// compare equal to the one that was written.
		PdfDictionary again = (PdfDictionary) parse(write(d));
		assertTrue(d.isEqual(again));
		// The trailing zero of -3.50 is not kept when the number is written back.
		assertEquals("-3.5", write(new PDFNumber(-3.5)));
		// Space is hex 20 and ( is hex 28, so both are written with # escapes, while letters stay
		// as they are.
		assertEquals("/A#20b#28", write(new PdfName("A b(")));
		// The closing parenthesis is backslash-escaped and the newline is written as \n.
		assertEquals("(x\\)\\n)", write(new PdfString("x)\n")));
	}

	@Test
	public void decodesFilters() throws Exception {
		// A full group of five characters before ~> gives 4 bytes, and a final group of n
		// characters gives n-1 bytes, so dropping ^ leaves 3 bytes.
		assertArrayEquals("Man ".getBytes(), FilterDecoders.ascii85("9jqo^~>".getBytes()));
		assertArrayEquals("Man".getBytes(), FilterDecoders.ascii85("9jqo~>".getBytes()));
		// Whitespace is skipped, > ends the data, and the odd last digit 3 is padded with 0 to
		// give 0x30.
		assertArrayEquals(new byte[] { 0x12, (byte) 0xAB, 0x30 }, FilterDecoders.asciiHex("12 ab3>".getBytes()));
		// "-----A---B" in LZW (PDF 1.7, 7.4.4.2 example): 80 0B 60 50 22 0C 0C 85 01
		byte[] lzw = { (byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01 };
		assertEquals("-----A---B", new String(FilterDecoders.lzw(lzw, 1), "ISO-8859-1"));

		// Flate with the PNG Up predictor over two rows of three bytes, then ASCIIHex on top
		byte[] rows = { 2, 1, 2, 3, 2, 1, 1, 1 };
		// Deflates the raw rows and then hex-encodes them, so the stream must be undone in the
		// listed order: ASCIIHex first, then Flate.
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		d.write(rows);
		d.close();
		StringBuilder hex = new StringBuilder();
		for (byte b : z.toByteArray())
			hex.append(String.format("%02x", b));
		// DecodeParms runs parallel to Filter, so null gives the hex filter no parameters and the
		// predictor applies only after Flate. Predictor 12 with 3 columns means each row is a tag
		// byte 2 (Up) followed by three bytes.
		PdfDictionary dict = (PdfDictionary) parse("<< /Filter [/AHx /FlateDecode] /DecodeParms [null << /Predictor 12 /Columns 3 >>] >>");
		PDFStream stream = new PDFStream(dict, new ByteStreamSource((hex + ">").getBytes()));
		// Row one, 1 2 3, is added to an all-zero row above it; row two adds 1 1 1 to row one,
		// giving 2 3 4.
		assertArrayEquals(new byte[] { 1, 2, 3, 2, 3, 4 }, stream.getBytes());
	}

	@Test
	public void namesReadBackAsWritten() throws Exception {
		// Each name holds a #, delimiter characters, a tab or a non-ASCII character, and all of
		// them must survive escaping and unescaping unchanged.
		for (String name : new String[] { "No#1", "a<b>{c}", "Tab\tEnd", "Caf\u00e9" })
			assertEquals(name, parse(write(new PdfName(name))).getText());
	}
}
