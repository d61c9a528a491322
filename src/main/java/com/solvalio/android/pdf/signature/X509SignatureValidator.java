package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Checks an adbe.x509.rsa_sha1 signature: /Cert holds the signer's certificate (or an array of
 * certificates, the signer's first) and /Contents the RSA signature over SHA-1 of the byte ranges,
 * as a DER octet string.
 */
public class X509SignatureValidator extends SignatureValidator {
	private final Signature signature;
	private final byte[] signatureBytes;

	public X509SignatureValidator(PdfObject cert, byte[] contents, Vector byteRanges) throws Exception {
		super(byteRanges);
		PdfArray array = cert instanceof PdfArray ? (PdfArray) cert : null;
		if (array == null && !(cert instanceof PdfString))
			throw new PDFException("The signature has no certificate.");
		certificates = new X509Certificate[array != null ? array.size() : 1];
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (int i = 0; i < certificates.length; i++) {
			PdfString s = (PdfString) (array != null ? array.resolveElement(i) : cert);
			certificates[i] = factory.generateCertificate(new ByteArrayInputStream(s.getBytes()));
		}
		signatureBytes = ASN1OctetString.getInstance(new ASN1InputStream(contents).readObject()).getOctets();
		signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(certificates[0].getPublicKey());
	}

	@Override
	protected void consume(byte[] data, int off, int len) {
		try {
			signature.update(data, off, len);
		} catch (Exception e) {
			validity.setException(e, e.getMessage());
		}
	}

	@Override
	public void finish() {
		try {
			validity.setValidSignature(signature.verify(signatureBytes));
		} catch (Exception e) {
			validity.setValidSignature(false);
		}
		checkChain((X509Certificate) certificates[0]);
	}
}
