package com.solvalio.android.pdf.signature;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.encryption.CertificateChainValidator;

import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

/**
 * Checks one signature. The whole file is fed through update() in order after start(); the bytes
 * inside the signature's byte ranges go to consume(); finish() then decides. The result is read
 * from getValidity().
 */
public abstract class SignatureValidator {
	protected final SignatureValidity validity = new SignatureValidity();
	private final Vector byteRanges;
	protected Certificate[] certificates = new Certificate[0];

	protected SignatureValidator(Vector byteRanges) {
		this.byteRanges = byteRanges;
	}

	public void start() {
	}

	/** Bytes of the file: len bytes of data, the first at position pos of the file. */
	public void update(byte[] data, int pos, int len) {
		if (byteRanges == null || validity.getException() != null)
			return;
		for (Object o : byteRanges) {
			ByteRange range = (ByteRange) o;
			long from = Math.max(pos, range.getOffset());
			long to = Math.min((long) pos + len, (long) range.getOffset() + range.getLength());
			if (from < to)
				consume(data, (int) (from - pos), (int) (to - from));
		}
	}

	protected void consume(byte[] data, int off, int len) {
	}

	public void finish() {
	}

	public SignatureValidity getResult() {
		return validity;
	}

	public SignatureValidity getValidity() {
		return validity;
	}

	/** The certificates the signature carries, the signer's first. */
	public Certificate[] getCertificates() {
		return certificates;
	}

	/** Checks the signer's chain built from the carried certificates against the trusted ones. */
	protected void checkChain(X509Certificate signer) {
		try {
			CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(certificates)));
			CertificateChainValidator.validateChain(CertificateChainValidator.buildCertificateChain(signer, store), store, null, validity);
		} catch (Exception e) {
			validity.setValidCertificateChain(false);
			validity.setException(e, e.getMessage());
		}
	}
}
