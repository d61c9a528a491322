package com.solvalio.android.pdf.signature;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Checks a detached CMS (PKCS#7) signature (adbe.pkcs7.detached, adbe.pkcs7.sha1) over the
 * signature's byte ranges: the digest of those bytes must be the one signed, the signature must
 * verify with the signer's certificate, and that certificate's chain is checked.
 */
public class Pkcs7SignatureValidator extends SignatureValidator {
	private final byte[] contents;
	private ContentInfo signature;
	private SignerInformation signer;
	private DigestCalculator digest;
	private X509Certificate signerCertificate;

	public Pkcs7SignatureValidator(byte[] contents, Vector byteRanges) {
		super(byteRanges);
		this.contents = contents;
	}

	@Override
	public void start() {
		try {
			// the reserved space after the DER object is padded with zeros
			signature = ContentInfo.getInstance(new ASN1InputStream(contents).readObject());
			CMSSignedData signed = new CMSSignedData(signature);
			signer = signed.getSignerInfos().getSigners().iterator().next();
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			for (Object holder : signed.getCertificates().getMatches(signer.getSID()))
				certs.add(signerCertificate = converter.getCertificate((X509CertificateHolder) holder));
			for (Object holder : signed.getCertificates().getMatches(null)) {
				X509Certificate c = converter.getCertificate((X509CertificateHolder) holder);
				if (!c.equals(signerCertificate))
					certs.add(c);
			}
			if (signerCertificate == null)
				throw new IOException("The signature does not carry the signer's certificate.");
			certificates = certs.toArray(new X509Certificate[0]);
			digest = new JcaDigestCalculatorProviderBuilder().build().get(signer.getDigestAlgorithmID());
		} catch (Exception e) {
			validity.setValidSignature(false);
			validity.setException(e, "The signature cannot be read.");
		}
	}

	@Override
	protected void consume(byte[] data, int off, int len) {
		try {
			digest.getOutputStream().write(data, off, len);
		} catch (IOException e) {
			validity.setException(e, e.getMessage());
		}
	}

	@Override
	public void finish() {
		if (validity.getException() != null)
			return;
		try {
			byte[] hash = digest.getDigest();
			CMSSignedData withDigest = new CMSSignedData(signature);
			Object content = withDigest.getSignedContent() != null ? withDigest.getSignedContent().getContent() : null;
			if (content == null)
				withDigest = new CMSSignedData(Collections.singletonMap(signer.getDigestAlgOID(), hash), signature);
			else if (!(content instanceof byte[]) || !Arrays.equals((byte[]) content, hash))
				throw new IOException("The digest signed is not the one of the bytes.");
			SignerInformation si = withDigest.getSignerInfos().get(signer.getSID());
			validity.setValidSignature(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate)));
		} catch (Exception e) {
			// the digest signed is not the one of the bytes, or the signature does not verify
			validity.setValidSignature(false);
		}
		checkChain(signerCertificate);
	}
}
