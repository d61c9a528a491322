package com.solvalio.android.pdf.encryption;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureSettings;
import com.solvalio.android.pdf.SignatureValidity;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class CertificateChainValidator {

	/**
	 * This method will index all of the given the certificates that exist in the given cert store.
	 * 
	 * @param certStore
	 *            - The certstore that will be used to retrieve the certificates.
	 * @return - The collection of certificates indexed by their subject.
	 * @throws CertStoreException
	 */
	private static Hashtable indexCertificatesBySubject(CertStore certStore) throws CertStoreException {
		Hashtable certificateIndex = new Hashtable();
		Collection certificates = certStore.getCertificates(null);

		if (certificates == null) {
			return certificateIndex;
		}

		for (Iterator iterator = certificates.iterator(); iterator.hasNext();) {
			X509Certificate certificate = (X509Certificate) iterator.next();
			certificateIndex.put(certificate.getSubjectX500Principal(), certificate);
		}

		return certificateIndex;
	}

	/**
	 * This method will construct the certificate chain for the given certificate.
	 * 
	 * @param certificate
	 *            - The certificate whose chain you wish to build.
	 * @param certStore
	 *            - The certstore that will be used to retrieve other certificates.
	 * @return - The constructed certificate chain. The certificate with index X should be the issuer of the certificate with index X
	 *         - 1.
	 * @throws CertStoreException
	 *             - When errors occur retrieving the certificates from the certstore.
	 * @throws PDFException 
	 */
	public static Vector buildCertificateChain(X509Certificate certificate, CertStore certStore) throws CertStoreException, PDFException {
		Vector chain = new Vector();
		chain.add(certificate);

		Hashtable certificateIndex = indexCertificatesBySubject(certStore);

		while (certificate != null) {
			if (certificate.getIssuerX500Principal() == null || certificate.getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
				break;
			}

			certificate = (X509Certificate) certificateIndex.get(certificate.getIssuerX500Principal());
			if (certificate == null || chain.contains(certificate)) {
				break;
			}

			chain.add(certificate);
		}

		return chain;
	}

	/**
	 * This method will validate a certificate chain, looking for several things - namely that the certificate is valid, that the chain is
	 * intact, that none of the certificates have been revoked by the CRLs present in the signature, and that the root of the certificate is
	 * trusted.
	 * 
	 * @param chain
	 *            - The certificate chain in a linear order, (see buildCertificateChain).
	 * @param certStore
	 *            - The certstore. If provided, this method will use the CRLs from this store.
	 * @param revocations
	 *            - The CRLs to look at in addition to the ones in the cert store.
	 * @param validity
	 *            - The SignatureValidity object that will tell what we've found.
	 */
	public static void validateChain(Vector chain, CertStore certStore, Vector revocations, SignatureValidity validity) {
		Hashtable trustedCertificates = SignatureSettings.getTrustedCertificates();
		validity.setValidExpiration(true);
		validity.setValidCertificateChain(true);
		validity.setValidRevocationList(true);
		validity.setTrustedChain(false);

		boolean selfSigned = false;

		for (int i = 0; i < chain.size(); i++) {
			X509Certificate certificate = (X509Certificate) chain.get(i);

			/*
			 * Check the expiration.
			 */
			try {
				certificate.checkValidity();
			} catch (CertificateException cexp) {
				validity.setValidExpiration(false);
			}

			/*
			 * Check the chain.
			 */
			try {
				if (i + 1 < chain.size()) {
					X509Certificate issuer = (X509Certificate) chain.get(i + 1);
					certificate.verify(issuer.getPublicKey());
				} else {
					if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
						certificate.verify(certificate.getPublicKey());
						selfSigned = true;
					}
				}
			} catch (GeneralSecurityException e2) {
				validity.setValidCertificateChain(false);
				validity.setException(e2, "Error Verifying Certificate."); //$NON-NLS-1$
			}

			/*
			 * check against revocations.
			 */
			try {

				if (certStore != null) {
					Collection crls = certStore.getCRLs(null);

					if (crls != null && crls.size() > 0) {
						for (Iterator iterator = crls.iterator(); iterator.hasNext();) {
							CRL sigCrl = (CRL) iterator.next();
							if (sigCrl.isRevoked(certificate)) {
								validity.setValidRevocationList(false);
							}
						}
					}
				}

				if (revocations != null) {
					for (int j = 0; j < revocations.size(); j++) {
						CRL sigCrl = (CRL) revocations.get(j);
						if (sigCrl.isRevoked(certificate)) {
							validity.setValidRevocationList(false);
						}
					}
				}
			} catch (CertStoreException cse) {
				validity.setValidCertificateChain(false);
				validity.setException(cse, "Error Reading CRL for Signature."); //$NON-NLS-1$
			}

			/*
			 * Check to see if the certificate, if encountered in the trusted certificates, matches.
			 */
			X509Certificate subjectTrust = (X509Certificate) trustedCertificates.get(SignatureSettings.getUniqueIdentifier(certificate));
			if (subjectTrust != null && subjectTrust.getSerialNumber().equals(certificate.getSerialNumber())
					&& Arrays.equals(subjectTrust.getSignature(), certificate.getSignature())) {
				validity.setTrustedChain(true);
			}
		}

		if (validity.isTrustedChain() || selfSigned) {
			return;
		}

		/*
		 * Check to see if the root of the chain or any matching certificate chain is a trusted root cert.
		 */

		/*
		 * Check the root of the chain.
		 */
		X509Certificate root = (X509Certificate) chain.get(chain.size() - 1);
		X509Certificate trust = (X509Certificate) trustedCertificates.get(SignatureSettings.getUniqueIdentifier(root));

		if (trust != null && trust.getSerialNumber().equals(root.getSerialNumber()) && Arrays.equals(trust.getSignature(), root.getSignature())) {
			validity.setTrustedChain(true);
		}

		if (validity.isTrustedChain()) {
			return;
		}

		/*
		 * Check to see if a subject of the trusted certs matches the root of the chain.
		 */
		X509Certificate rootCert = (X509Certificate) chain.get(chain.size() - 1);
		try {
			if (isTrustedByAnchor(rootCert, trustedCertificates.values())) {
				validity.setTrustedChain(true);
			}
		} catch (GeneralSecurityException e1) {
		}

	}

	private static boolean isTrustedByAnchor(X509Certificate rootCert, Collection trustedCerts) throws NoSuchAlgorithmException,
			NoSuchProviderException, CertificateException, InvalidAlgorithmParameterException {

		Iterator certit = trustedCerts.iterator();
		boolean valid = false;

		CertPathValidator validator = CertPathValidator.getInstance("PKIX", "BC");
		CertPath path = CertificateFactory.getInstance("X.509", "BC").generateCertPath(Arrays.asList(new Certificate[] { rootCert }));

		while (certit.hasNext()) {
			X509Certificate trustedCert = (X509Certificate) certit.next();

			if (rootCert.getIssuerX500Principal().equals(trustedCert.getSubjectX500Principal())) {
				Set anchor = Collections.singleton(new TrustAnchor(trustedCert, null));
				PKIXParameters params = new PKIXParameters(anchor);
				params.setRevocationEnabled(false);

				try {
					PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(path, params);
					if (result.getTrustAnchor().getTrustedCert() != null)
						return true;
				} catch (CertPathValidatorException e) {
					continue;
				}
			}
		}
		return valid;
	}
}
