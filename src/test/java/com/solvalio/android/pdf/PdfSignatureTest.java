/*
 * Makes a throwaway EC root CA and a signer certificate it issues, then signs a form's signature
 * field with PDFDocument.signDocument. Each test reopens the saved file and reads the field's
 * SignatureValidity. The identity is unknown while the root is missing from SignatureSettings'
 * trusted list, the signature is all valid once the root is added, and it is not valid after one
 * signed byte changes. Other tests drive Pkcs7Signer and Pkcs7SignatureValidator directly over
 * byte ranges, check how an image is fitted into the appearance stream, and check that an
 * unsupported signature kind is reported as unchecked. The trusted list is shared static state, so
 * it is emptied after every test.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.signature.ByteRange;
import com.solvalio.android.pdf.signature.GenericSignatureValidator;
import com.solvalio.android.pdf.signature.Pkcs7SignatureValidator;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdfProcess.signature.Pkcs7Signer;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.android.util.StringLookup;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/** Signatures: a form field signed, and the signature checked (untrusted root, trusted, changed after signing). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfSignatureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A root CA and a signer it certifies, made for the test (EC keys, valid for a day). */
	public static final class Keys {
		final KeyPair rootKeys = pair(), signerKeys = pair();
		/** Issuer + serial names one certificate (the CMS signer id): millisecond serials made root and signer alike. */
		private static final java.util.concurrent.atomic.AtomicLong serials = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());
		public final X509Certificate root, signer;

		/**
		 * The root is self-signed: subject and issuer are the same and it is signed with its own
		 * key, with the CA flag set. The signer is issued by the root with the CA flag clear.
		 */
		public Keys() throws Exception {
			root = certificate("CN=Test Root", rootKeys, "CN=Test Root", rootKeys.getPrivate(), true);
			signer = certificate("CN=Jane Signer, O=Qualavik", signerKeys, "CN=Test Root", rootKeys.getPrivate(), false);
		}

		public SigningInformation info() {
			// The chain is given leaf first, signer then root, together with the signer's private
			// key.
			return new SigningInformation(signerKeys.getPrivate(), new Certificate[] { signer, root });
		}

		private static KeyPair pair() {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
				// 256-bit EC keys, to match the SHA256withECDSA signatures below.
				g.initialize(256);
				return g.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
			long now = System.currentTimeMillis();
			// The validity window runs from one hour (3600000 ms) before creation to one day
			// (86400000 ms) after it.
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serials.incrementAndGet()),
					new Date(now - 3600000), new Date(now + 86400000), new X500Name(subject), keys.getPublic());
			// The basicConstraints extension is marked critical. Its CA flag is what separates the
			// root from the end-entity signer.
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
		}
	}

	/**
	 * addTrustedCertificate adds to a static list. Without clearing it, a root trusted in one test
	 * would make another test's signature trusted.
	 */
	@After
	public void forgetRoots() {
		SignatureSettings.getTrustedCertificates().clear();
	}

	/** Opens the file, checks its signatures and returns the field's. */
	private static SignatureWidget checked(File file) throws Exception {
		// checkSignatures runs before the field is returned, so callers can read
		// getSignatureValidity straight away.
		PDFDocument doc = new PDFDocument(file.getPath(), null);
		doc.checkSignatures();
		return (SignatureWidget) doc.getAcroForm().getField("Signature1");
	}

	@Test
	public void signedAndChecked() throws Exception {
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		File unsigned = TestPdfs.write(tmp.getRoot(), "form.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>",
				"<< /FT /Sig /T (Signature1) /Type /Annot /Subtype /Widget /F 4 /Rect [10 10 190 60] /P 3 0 R >>"));
		Keys keys = new Keys();
		SigningInformation info = keys.info();
		info.setReason("Approved");
		PDFDocument doc = new PDFDocument(unsigned.getPath(), null);
		SignatureWidget field = (SignatureWidget) doc.getAcroForm().getField("Signature1");
		assertFalse(field.hasBeenSigned());
		// Signing onto the same path the document was read from must fail with the
		// CannotSaveSignedDocument message. It must not overwrite the source.
		try {
			doc.signDocument(field, info, unsigned.getPath());
			fail("signed over its own file");
		} catch (PDFException e) {
			assertEquals(StringLookup.getString("CannotSaveSignedDocument"), e.getMessage());
		}
		File signed = new File(tmp.getRoot(), "signed.pdf");
		doc.signDocument(field, info, signed.getPath());
		// An external verifier run through TestPdfs.run must also accept the saved file and name
		// the signer.
		String pdfsig = TestPdfs.run("pdfsig", signed.getPath());
		assertTrue(pdfsig, pdfsig.contains("Signature is Valid") && pdfsig.contains("Jane Signer"));

		// untrusted root: intact, but who signed is not known
		SignatureWidget read = checked(signed);
		assertEquals("Jane Signer", read.getSignName());
		assertEquals("Approved", read.getSignReason());
		// The normal appearance stream of the signed widget has to contain the signer's name as
		// drawn text.
		assertTrue(new String(((PDFStream) ((PdfDictionary) read.getDict().getResolved("AP")).getResolved("N")).getBytes(), "ISO-8859-1").contains("Jane"));
		SignatureValidity untrusted = read.getSignatureValidity();
		// Without a trusted root the result is in between: neither all valid nor not valid, with a
		// text saying the identity is unknown.
		assertFalse(untrusted.isAllValid() || untrusted.isNotValid());
		assertTrue(untrusted.getValidityText(), untrusted.getValidityText().contains("identity is not known"));
		assertTrue(((X509Certificate) read.getValidator().getCertificates()[0]).getSubjectX500Principal().getName().contains("CN=Jane Signer"));

		SignatureSettings.addTrustedCertificate(keys.root);
		SignatureValidity valid = checked(signed).getSignatureValidity();
		assertTrue(valid.getValidityText(), valid.isAllValid());

		// one byte of the signed part changed: the page's MediaBox
		byte[] data = Files.readAllBytes(signed.toPath());
		// Only the first '0' of "0 0 200 100" becomes '1'. The file length and every offset stay
		// the same, so the signature's byte ranges still line up and only the digest differs.
		data[new String(data, StandardCharsets.ISO_8859_1).indexOf("0 0 200 100")] = '1';
		SignatureValidity tampered = checked(TestPdfs.write(tmp.getRoot(), "changed.pdf", data)).getSignatureValidity();
		assertTrue(tampered.isNotValid());
		assertTrue(tampered.getValidityText().contains("changed since it was signed"));
	}

	@Test
	public void imageFitsNarrowField() throws Exception {
		// a 60 x 80 image in a 40 x 100 field: fitted to the width, 40 x 53
		File unsigned = TestPdfs.write(tmp.getRoot(), "narrow.pdf", TestPdfs.build(
				"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 200] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>",
				"<< /FT /Sig /T (Signature1) /Type /Annot /Subtype /Widget /F 4 /Rect [10 10 50 110] /P 3 0 R >>"));
		SigningInformation info = new Keys().info();
		info.getAppearance().setImage(android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888),
				SignatureAppearance.Position.CENTER, 1);
		PDFDocument doc = new PDFDocument(unsigned.getPath(), null);
		File signed = new File(tmp.getRoot(), "signed.pdf");
		doc.signDocument((SignatureWidget) doc.getAcroForm().getField("Signature1"), info, signed.getPath());
		PdfDictionary ap = (PdfDictionary) checked(signed).getDict().getResolved("AP");
		String content = new String(((PDFStream) ap.getResolved("N")).getBytes(), "ISO-8859-1");
		// The scale is min(40 / 60, 100 / 80) = 0.667, so 60 x 80 becomes 40 x 53.33, written as
		// 40.00 and -53.00. The negative d entry of the matrix mirrors the image vertically.
		assertTrue(content, content.contains("40.00  0.00  0.00  -53.00 "));
	}

	@Test
	public void onlyRangesCountAndRootFoundByIssuer() throws Exception {
		// the signature carries the signer's certificate only: the trusted root is its issuer
		Keys keys = new Keys();
		// The final false and the data written below make the signature cover the bytes
		// themselves. Only the signer certificate is embedded, so validation has to find the
		// trusted root by the signer's issuer.
		Pkcs7Signer signer = new Pkcs7Signer(new SigningInformation(keys.signerKeys.getPrivate(), new Certificate[] { keys.signer }), null, "SHA256", false);
		signer.write("signed".getBytes(StandardCharsets.ISO_8859_1));
		Vector<ByteRange> ranges = new Vector<ByteRange>();
		// In "..sig<XX>ned..", range (2, 3) covers "sig" and range (9, 3) covers "ned". Together
		// they make the "signed" that was signed; the placeholder and the dots lie outside both
		// ranges.
		ranges.add(new ByteRange(2, 3));
		ranges.add(new ByteRange(9, 3));
		SignatureValidator v = new Pkcs7SignatureValidator(signer.sign(), ranges);
		SignatureSettings.addTrustedCertificate(keys.root);
		v.start();
		byte[] file = "..sig<XX>ned..".getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < file.length; i++)
			v.update(new byte[] { file[i] }, i, 1);
		v.finish();
		assertTrue(v.getValidity().getValidityText(), v.getValidity().isAllValid());
	}

	@Test
	public void sha1KindSignsTheDigestOfTheRanges() throws Exception {
		// adbe.pkcs7.sha1: the signature encapsulates the SHA-1 digest of the ranges
		Keys keys = new Keys();
		// With the final true, the SHA-1 digest of "signed" is written as the content, as the sha1
		// kind encapsulates it.
		Pkcs7Signer signer = new Pkcs7Signer(keys.info(), null, "SHA1", true);
		signer.write(MessageDigest.getInstance("SHA-1").digest("signed".getBytes(StandardCharsets.ISO_8859_1)));
		Vector<ByteRange> ranges = new Vector<ByteRange>();
		ranges.add(new ByteRange(0, 3));
		// In "sig<XX>ned", range (0, 3) covers "sig" and range (7, 3) covers "ned"; here the whole
		// buffer is given in a single update.
		ranges.add(new ByteRange(7, 3));
		SignatureValidator v = new Pkcs7SignatureValidator(signer.sign(), ranges);
		SignatureSettings.addTrustedCertificate(keys.root);
		v.start();
		byte[] file = "sig<XX>ned".getBytes(StandardCharsets.ISO_8859_1);
		v.update(file, 0, file.length);
		v.finish();
		assertTrue(v.getValidity().getValidityText(), v.getValidity().isAllValid());
	}

	@Test
	public void unsupportedKindIsNotChecked() {
		// Neither of the two given kind names is handled, so the validity stays in between and its
		// text reports the kind as not supported.
		SignatureValidity v = new GenericSignatureValidator("Adobe.PPKMS", "ETSI.RFC3161").getValidity();
		assertFalse(v.isAllValid() || v.isNotValid());
		assertTrue(v.getValidityText().contains("not supported"));
	}
}
