package com.solvalio.android.pdfProcess.signature;

import com.solvalio.android.pdf.SigningInformation;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Makes a CMS (PKCS#7) signature of the bytes written to it: the signer's key and certificate
 * chain come from the SigningInformation; the signature is detached unless encapsulate is set.
 */
public class Pkcs7Signer extends OutputStream {
	private final ByteArrayOutputStream signature = new ByteArrayOutputStream();
	private final OutputStream content;

	/**
	 * @param provider the JCA provider that signs, or null for the default
	 * @param digest   the digest algorithm, e.g. "SHA256"
	 */
	public Pkcs7Signer(SigningInformation info, String provider, String digest, boolean encapsulate) throws GeneralSecurityException {
		try {
			PrivateKey key = info.getPrivateKey();
			String keyAlgorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
			JcaContentSignerBuilder signer = new JcaContentSignerBuilder(digest + "with" + keyAlgorithm);
			if (provider != null)
				signer.setProvider(provider);
			CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(signer.build(key), (X509Certificate) info.getSignerCertificate()));
			generator.addCertificates(new JcaCertStore(Arrays.asList(info.getCertificateChain())));
			content = generator.open(signature, encapsulate);
		} catch (GeneralSecurityException e) {
			throw e;
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}

	@Override
	public void write(int b) throws IOException {
		content.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		content.write(b, off, len);
	}

	/** The DER-encoded signature of what was written. */
	public byte[] sign() throws GeneralSecurityException, IOException {
		content.close();
		try {
			return new CMSSignedData(signature.toByteArray()).getEncoded("DER");
		} catch (Exception e) {
			throw new GeneralSecurityException(e.getMessage(), e);
		}
	}
}
