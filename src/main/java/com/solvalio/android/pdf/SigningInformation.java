package com.solvalio.android.pdf;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Hashtable;

/**
 * Who signs and why: the signer's private key and certificate chain (signer first), the reason,
 * location and contact entered, extra entries of the signature dictionary, and how the signature
 * looks on the page.
 */
public class SigningInformation {
	private final PrivateKey privateKey;
	private final Certificate[] certificateChain;
	private String reason, location, contactInformation;
	private Hashtable customProperties;
	private SignatureAppearance appearance = new SignatureAppearance();

	public SigningInformation(PrivateKey privateKey, Certificate[] certificateChain) {
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public Certificate getSignerCertificate() {
		return certificateChain[0];
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getContactInformation() {
		return contactInformation;
	}

	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	/** Extra text entries (name → value) for the signature dictionary, or null. */
	public Hashtable getCustomProperties() {
		return customProperties;
	}

	public SignatureAppearance getAppearance() {
		return appearance;
	}

	public void setAppearance(SignatureAppearance appearance) {
		this.appearance = appearance;
	}
}
