/*
 * Tests the security code on one-page files whose content stream is CONTENT. Either qpdf encrypts
 * a file and PDFDocument opens it with a password, or PDFDocument's writer encrypts a copy that it
 * and qpdf then read. pageContent returns the first page's content stream as the document reads
 * it, so matching CONTENT shows decryption worked.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.security.Encryption;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFFont;
import com.solvalio.android.pdfProcess.PDFFontStandard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Files encrypted by qpdf with the standard security handler: RC4 (40 and 128 bit) and AES-128. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfEncryptionTest {
	private static final String CONTENT = "BT /F1 10 Tf 10 80 Td (Secret text) Tj ET";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The test page encrypted by qpdf with the passwords "user" and "owner" and the given key options. */
	private File encrypted(String name, String... keyOptions) throws Exception {
		File plain = TestPdfs.write(tmp.getRoot(), "plain.pdf", TestPdfs.onePage(CONTENT));
		File out = new File(tmp.getRoot(), name);
		// --allow-weak-crypto lets qpdf write RC4, which it refuses otherwise; the -- below closes
		// the --encrypt options before the input and output paths.
		List<String> cmd = new ArrayList<String>(Arrays.asList("qpdf", "--allow-weak-crypto", "--encrypt", "user", "owner"));
		cmd.addAll(Arrays.asList(keyOptions));
		cmd.addAll(Arrays.asList("--", plain.getPath(), out.getPath()));
		TestPdfs.run(cmd.toArray(new String[0]));
		return out;
	}

	private static String pageContent(PDFDocument doc) throws Exception {
		// ISO-8859-1 turns each byte into one char, so the text compares exactly with CONTENT.
		return new String(((PDFStream) doc.getPage(0).getPageDict().getResolved("Contents")).getBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void opensRc4Files() throws Exception {
		// 128 with --use-aes=n gives 128-bit RC4; 40 alone gives 40-bit RC4.
		File rc4 = encrypted("rc4.pdf", "128", "--use-aes=n");
		// Either the user or the owner password opens the file.
		assertEquals(CONTENT, pageContent(new PDFDocument(rc4.getPath(), "user")));
		assertEquals(CONTENT, pageContent(new PDFDocument(rc4.getPath(), "owner")));
		File rc4Short = encrypted("rc4-40.pdf", "40");
		assertEquals(CONTENT, pageContent(new PDFDocument(rc4Short.getPath(), "user")));
		try {
			// A password matching neither must fail in the constructor with this message.
			new PDFDocument(rc4.getPath(), "wrong");
			fail("a wrong password opened the file");
		} catch (PDFException e) {
			assertEquals("The password is not valid for this document.", e.getMessage());
		}
	}

	@Test
	public void savedWithAUserPasswordOnlyNeedsIt() throws Exception {
		// no owner password: the user password stands for it (an empty one opens nothing)
		PDFDocument doc = new PDFDocument(TestPdfs.write(tmp.getRoot(), "plain.pdf", TestPdfs.onePage(CONTENT)).getPath(), null);
		// BigInteger.toByteArray may add a leading sign byte, so the last 16 bytes are taken as
		// the 16-byte file ID.
		byte[] id = new java.math.BigInteger("0123456789abcdef0123456789abcdef", 16).toByteArray();
		doc.getWriter().encrypt("user", null, new PDFPermissions(PDFPermissions.PRINT, false), Arrays.copyOfRange(id, id.length - 16, id.length), Encryption.RC4_128);
		File saved = new File(tmp.getRoot(), "saved.pdf");
		doc.saveCopy(saved.getPath());
		assertEquals(CONTENT, pageContent(new PDFDocument(saved.getPath(), "user")));
		// Without --password qpdf tries an empty password, so its report of an incorrect password
		// shows the copy won't open without the user password.
		String check = TestPdfs.run("qpdf", "--show-encryption", saved.getPath());
		assertTrue(check, check.contains("Incorrect password"));
	}

	@Test
	public void aStreamOfTheIdentityCryptFilterIsSavedUnencrypted() throws Exception {
		// reading leaves a /Crypt stream as it is, so saving must too
		PDFDocument doc = new PDFDocument(TestPdfs.write(tmp.getRoot(), "crypt.pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>", "<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>",
				TestPdfs.stream("/Filter /Crypt", CONTENT))).getPath(), null);
		byte[] id = new java.math.BigInteger("0123456789abcdef0123456789abcdef", 16).toByteArray();
		// AES_128 with both passwords set; the /Crypt stream must still read back as the plain
		// CONTENT.
		doc.getWriter().encrypt("user", "owner", new PDFPermissions(PDFPermissions.PRINT, false), Arrays.copyOfRange(id, id.length - 16, id.length), Encryption.AES_128);
		File saved = new File(tmp.getRoot(), "saved.pdf");
		doc.saveCopy(saved.getPath());
		assertEquals(CONTENT, pageContent(new PDFDocument(saved.getPath(), "user")));
	}

	@Test
	public void opensAesFileAndSavesItEncrypted() throws Exception {
		File aes = encrypted("aes.pdf", "128", "--use-aes=y");
		PDFDocument doc = new PDFDocument(aes.getPath(), "user");
		assertEquals(CONTENT, pageContent(doc));
		// Adds text after decryption, so saving must encrypt new content as well as the old.
		doc.getPage(0).createCanvas().drawText("Added (AES)", Color.BLACK, 10, 60,
				new PDFFontStandard(PDFFontStandard.PDFFontFamily.HELVETICA, PDFFont.Style.NORMAL, 10));
		File saved = new File(tmp.getRoot(), "saved.pdf");
		doc.saveCopy(saved.getPath());
		// AESv2 in qpdf's report shows the copy was saved with AES-128, the method the file
		// already had.
		assertTrue(TestPdfs.run("qpdf", "--show-encryption", "--password=user", saved.getPath()).contains("AESv2"));
		// pdftotext writes the text of the copy, opened with the user password, to standard output
		// ('-'); it must hold both the old and the new text.
		String text = TestPdfs.run("pdftotext", "-upw", "user", saved.getPath(), "-");
		assertTrue(text, text.contains("Secret text") && text.contains("Added (AES)"));
	}
}
