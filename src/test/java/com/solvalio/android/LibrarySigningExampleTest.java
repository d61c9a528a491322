/*
 * Builds a two-page PDF with two optional-content layers, one outline item and an unsigned
 * signature field. It turns a layer on, adds a bookmark to the second page, signs the field into a
 * separate file, and checks that signing onto the open file's own path is refused. The signed copy
 * is then reopened and its signatures are checked while the self-signed certificate is trusted.
 * The certificate is removed right afterwards because the trust list is class-wide. All assertions
 * come at the end, after every step.
 */
package com.solvalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.Bookmark;
import com.solvalio.android.pdf.Layer;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureSettings;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.TestPdfs;
import com.solvalio.android.pdf.bookmarks.BookmarkItem;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/** The library's start, as the README shows it: layers, bookmarks, signing and checking a signature. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibrarySigningExampleTest {
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards, so example.pdf and
	 * signed.pdf do not outlive the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two pages, layers Roads and Rivers, one bookmark, an empty signature field. */
	private File examplePdf() throws Exception {
		// Objects are numbered in argument order: catalog 1, page tree 2, pages 3 and 4, signature
		// widget 5, layers 6 (Roads) and 7 (Rivers), outline 8 and its single item 9. The default
		// /OFF array starts Rivers hidden.
		return TestPdfs.write(tmp.getRoot(), "example.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [5 0 R] >> /Outlines 8 0 R"
						+ " /OCProperties << /OCGs [6 0 R 7 0 R] /D << /OFF [7 0 R] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 300 200] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [5 0 R] >>", "<< /Type /Page /Parent 2 0 R >>",
				"<< /FT /Sig /T (Approval) /Type /Annot /Subtype /Widget /F 4 /Rect [10 10 210 60] /P 3 0 R >>",
				"<< /Type /OCG /Name (Roads) >>", "<< /Type /OCG /Name (Rivers) >>",
				"<< /Type /Outlines /First 9 0 R /Last 9 0 R /Count 1 >>",
				"<< /Title (Cover) /Parent 8 0 R /Dest [3 0 R /Fit] >>"));
	}

	/** A self-signed certificate made for the example. */
	private static X509Certificate selfSigned(KeyPair keys) throws Exception {
		// The certificate is valid from one minute before now to one day (86400000 ms) after, so
		// it covers the signature check made a moment later.
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=Ada Lovelace");
		// Subject and issuer are the same name, and the certificate is signed with its own private
		// key, which makes it self-signed. Its serial number is 1.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60000),
				new Date(now + 86400000), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
	}

	@Test
	public void layersBookmarksSignatures() throws Exception {
		// Fills StandardFontTF's static asset manager from the Robolectric application before the
		// document is opened and signed.
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		PDFDocument doc = new PDFDocument(examplePdf().getPath(), null);

		// layers: listed, and switched on or off
		LayerManager layers = doc.getLayerManager();
		// Index 1 is Rivers, the second OCG listed, which starts hidden through /OFF.
		Layer rivers = layers.getLayer(1);
		rivers.setVisible(true);

		// bookmarks: read, added (going to a page)
		BookmarkItem outline = doc.getBookmarks(true);
		// The outline already holds Cover, so the new bookmark becomes child 1, and the final
		// assertion reads it back from the signed copy.
		Bookmark back = outline.addChildBookmark("Back page");
		// Page index 1 is the second page.
		back.addAction(new GotoPageAction(doc.getPage(1)));

		// signatures: a field signed with the signer's key and certificate; the copy is written elsewhere
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// A 256-bit EC key, which suits the SHA256withECDSA signer used for the certificate.
		generator.initialize(256);
		KeyPair keys = generator.generateKeyPair();
		X509Certificate certificate = selfSigned(keys);
		// The chain holds only the self-signed certificate.
		SigningInformation signer = new SigningInformation(keys.getPrivate(), new Certificate[] { certificate });
		signer.setReason("Approved");
		SignatureWidget field = (SignatureWidget) doc.getAcroForm().getField("Approval");
		File signed = new File(tmp.getRoot(), "signed.pdf");
		// The third argument is the path the signed document is written to.
		doc.signDocument(field, signer, signed.getPath());

		// a mistake the library checks for: a signed copy cannot replace the open file
		String refused = null;
		try {
			// This call is expected to throw a PDFException whose message contains "own name". If
			// nothing is thrown, refused stays null and the final contains call throws a
			// NullPointerException.
			doc.signDocument(field, signer, doc.getFile().getPath());
		} catch (PDFException e) {
			refused = e.getMessage();
		}

		// the signature checked against the roots the program trusts
		SignatureSettings.addTrustedCertificate(certificate);
		// The certificate is trusted before the copy is checked, because a self-signed certificate
		// has no other root to chain to.
		PDFDocument opened = new PDFDocument(signed.getPath(), null);
		// This must run before getSignatureValidity is read on the next line.
		opened.checkSignatures();
		SignatureValidity validity = ((SignatureWidget) opened.getAcroForm().getField("Approval")).getSignatureValidity();
		// The certificate is removed again because SignatureSettings holds the trust list in
		// static state that outlives this test.
		SignatureSettings.removeTrustedCertificate(certificate);

		// Layer 0 is Roads, the first OCG listed in the catalog.
		assertEquals("Roads", layers.getLayer(0).getName());
		assertTrue(rivers.isVisible());
		assertEquals("Back page", opened.getBookmarks(false).getChildBookmarkAt(1).getTitle());
		// The validity text is the failure message, so a failing check shows why the signature was
		// rejected.
		assertTrue(validity.getValidityText(), validity.isAllValid());
		assertTrue(refused, refused.contains("own name"));
	}
}
