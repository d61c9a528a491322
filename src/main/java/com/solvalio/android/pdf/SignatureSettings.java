package com.solvalio.android.pdf;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * The certificates a host trusts as roots of signers' chains: a signature's chain is trusted
 * when it meets one of them (pdf.encryption.CertificateChainValidator). None are trusted at first.
 */
public final class SignatureSettings {
	private static final Hashtable<String, X509Certificate> trusted = new Hashtable<String, X509Certificate>();

	private SignatureSettings() {
	}

	/** The trusted certificates, by getUniqueIdentifier. */
	public static Hashtable getTrustedCertificates() {
		return trusted;
	}

	public static void addTrustedCertificate(X509Certificate certificate) {
		trusted.put(getUniqueIdentifier(certificate), certificate);
	}

	public static void removeTrustedCertificate(X509Certificate certificate) {
		trusted.remove(getUniqueIdentifier(certificate));
	}

	/** Subject and serial number: what names one certificate among the trusted ones. */
	public static String getUniqueIdentifier(X509Certificate certificate) {
		return certificate.getSubjectX500Principal().getName() + "#" + certificate.getSerialNumber().toString(16);
	}
}
