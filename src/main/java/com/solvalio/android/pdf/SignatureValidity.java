package com.solvalio.android.pdf;

import com.solvalio.android.util.StringLookup;

/**
 * What checking a signature found: whether the signed bytes are unchanged and the signature over
 * them verifies, and what was found of the signer's certificate chain (expiry, the chain's own
 * signatures, revocation, a trusted root).
 */
public class SignatureValidity {
	private boolean checked;
	private boolean validSignature;
	private boolean validExpiration = true;
	private boolean validCertificateChain = true;
	private boolean validRevocationList = true;
	private boolean trustedChain;
	private Throwable exception;
	private String exceptionText;

	/** The signed bytes are unchanged and the signature over them verifies with the signer's key. */
	public void setValidSignature(boolean valid) {
		validSignature = valid;
		checked = true;
	}

	public void setValidExpiration(boolean valid) {
		validExpiration = valid;
	}

	public void setValidCertificateChain(boolean valid) {
		validCertificateChain = valid;
	}

	public void setValidRevocationList(boolean valid) {
		validRevocationList = valid;
	}

	public void setTrustedChain(boolean trusted) {
		trustedChain = trusted;
	}

	public boolean isTrustedChain() {
		return trustedChain;
	}

	/** Why the signature could not be checked (or where checking it failed). */
	public void setException(Throwable e, String text) {
		exception = e;
		exceptionText = text;
	}

	public Throwable getException() {
		return exception;
	}

	/** Checked, unchanged, and signed by a certificate chain that is intact, current and trusted. */
	public boolean isAllValid() {
		return checked && validSignature && validExpiration && validCertificateChain && validRevocationList && trustedChain;
	}

	/** Proven wrong: changed since signing, a signature that does not verify, or a revoked certificate. */
	public boolean isNotValid() {
		return checked && (!validSignature || !validCertificateChain || !validRevocationList);
	}

	public String getValidityText() {
		StringBuilder text = new StringBuilder();
		if (!checked)
			return StringLookup.getString("SignatureNotChecked") + (exceptionText != null ? " " + exceptionText : "");
		text.append(StringLookup.getString(validSignature ? "SignatureIntact" : "SignatureBroken"));
		text.append('\n').append(StringLookup.getString(trustedChain ? "SignerTrusted" : "SignerUnknown"));
		if (!validExpiration)
			text.append('\n').append(StringLookup.getString("CertificateExpired"));
		if (!validCertificateChain)
			text.append('\n').append(StringLookup.getString("CertificateChainBroken"));
		if (!validRevocationList)
			text.append('\n').append(StringLookup.getString("CertificateRevoked"));
		return text.toString();
	}
}
