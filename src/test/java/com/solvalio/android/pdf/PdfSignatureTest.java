package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.signature.ByteRange;
import com.solvalio.android.pdf.signature.GenericSignatureValidator;
import com.solvalio.android.pdf.signature.Pkcs7SignatureValidator;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.signature.Pkcs7Signer;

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
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/** Signatures: a signed PDF made here is checked (valid, changed after signing, untrusted root). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PdfSignatureTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A root CA and a signer it certifies, made for the test (EC keys, valid for a day). */
	static final class Keys {
		final KeyPair rootKeys = pair(), signerKeys = pair();
		final X509Certificate root, signer;

		Keys() throws Exception {
			root = certificate("CN=Test Root", rootKeys, "CN=Test Root", rootKeys.getPrivate(), true);
			signer = certificate("CN=Jane Signer, O=Qualavik", signerKeys, "CN=Test Root", rootKeys.getPrivate(), false);
		}

		SigningInformation info() {
			return new SigningInformation(signerKeys.getPrivate(), new Certificate[] { signer, root });
		}

		private static KeyPair pair() {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
				g.initialize(256);
				return g.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static X509Certificate certificate(String subject, KeyPair keys, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
			long now = System.currentTimeMillis();
			JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
					new Date(now - 3600000), new Date(now + 86400000), new X500Name(subject), keys.getPublic());
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
		}
	}

	@After
	public void forgetRoots() {
		SignatureSettings.getTrustedCertificates().clear();
	}

	/** A one-page PDF with a signature field whose value is signed over its byte range. */
	private File signedPdf(Keys keys) throws Exception {
		String zeros = new String(new char[4096]).replace('\0', '0');
		byte[] pdf = TestPdfs.build("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] /SigFlags 3 >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>",
				"<< /FT /Sig /T (Signature1) /Type /Annot /Subtype /Widget /Rect [0 0 0 0] /P 3 0 R /V 5 0 R >>",
				"<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached /Name (Jane Signer)"
						+ " /ByteRange [0 0000000000 0000000000 0000000000] /Contents <" + zeros + "> >>");
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		int lt = text.indexOf("/Contents <") + 10, gt = lt + zeros.length() + 1, range = text.indexOf("/ByteRange [") + 11;
		PDFContent content = new PDFContent(pdf);
		content.setBytes(String.format("[0 %010d %010d %010d]", lt, gt + 1, pdf.length - gt - 1).getBytes(StandardCharsets.ISO_8859_1), range);
		Pkcs7Signer signer = new Pkcs7Signer(keys.info(), null, "SHA256", false);
		content.writeContents(signer, 0, lt);
		content.writeContents(signer, gt + 1, pdf.length - gt - 1);
		StringBuilder hex = new StringBuilder();
		for (byte b : signer.sign())
			hex.append(String.format("%02x", b));
		content.setBytes(hex.toString().getBytes(StandardCharsets.ISO_8859_1), lt + 1);
		return TestPdfs.write(tmp.getRoot(), "signed.pdf", pdf);
	}

	/** Reads the field's signature value and feeds the file to its validator, as the form does. */
	private static SignatureValidity check(File file) throws Exception {
		PDFDocument doc = new PDFDocument(file.getPath(), null);
		PdfDictionary field = (PdfDictionary) ((PdfArray) ((PdfDictionary) doc.getCatalog().getResolved("AcroForm")).getResolved("Fields")).resolveElement(0);
		PdfDictionary value = (PdfDictionary) field.getResolved("V");
		PdfArray a = (PdfArray) value.getResolved("ByteRange");
		Vector<ByteRange> ranges = new Vector<ByteRange>();
		for (int i = 0; i < a.size(); i += 2)
			ranges.add(new ByteRange(a.resolveElement(i).intValue(), a.resolveElement(i + 1).intValue()));
		SignatureValidator v = new Pkcs7SignatureValidator(((PdfString) value.getResolved("Contents")).getBytes(), ranges);
		v.start();
		byte[] data = Files.readAllBytes(file.toPath());
		for (int pos = 0; pos < data.length; pos += 1000) {
			int n = Math.min(1000, data.length - pos);
			byte[] chunk = new byte[n];
			System.arraycopy(data, pos, chunk, 0, n);
			v.update(chunk, pos, n);
		}
		v.finish();
		assertTrue(((X509Certificate) v.getCertificates()[0]).getSubjectX500Principal().getName().contains("CN=Jane Signer"));
		return v.getValidity();
	}

	@Test
	public void signedPdfChecked() throws Exception {
		Keys keys = new Keys();
		File signed = signedPdf(keys);
		assertTrue(TestPdfs.run("pdfsig", signed.getPath()).contains("Signature is Valid"));

		// untrusted root: intact, but who signed is not known
		SignatureValidity untrusted = check(signed);
		assertFalse(untrusted.isAllValid());
		assertFalse(untrusted.isNotValid());
		assertTrue(untrusted.getValidityText(), untrusted.getValidityText().contains("identity is not known"));

		SignatureSettings.addTrustedCertificate(keys.root);
		SignatureValidity valid = check(signed);
		assertTrue(valid.getValidityText(), valid.isAllValid());

		// one byte of the signed part changed: the page's MediaBox
		byte[] data = Files.readAllBytes(signed.toPath());
		String text = new String(data, StandardCharsets.ISO_8859_1);
		data[text.indexOf("0 0 200 100")] = '1';
		SignatureValidity tampered = check(TestPdfs.write(tmp.getRoot(), "changed.pdf", data));
		assertTrue(tampered.isNotValid());
		assertTrue(tampered.getValidityText().contains("changed since it was signed"));
	}

	@Test
	public void unsupportedKindIsNotChecked() {
		SignatureValidity v = new GenericSignatureValidator("Adobe.PPKMS", "ETSI.RFC3161").getValidity();
		assertFalse(v.isAllValid() || v.isNotValid());
		assertTrue(v.getValidityText().contains("not supported"));
	}
}
