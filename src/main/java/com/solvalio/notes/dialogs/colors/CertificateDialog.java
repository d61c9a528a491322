/*
 * Shows the contents of one or more certificates in a dialog whose content is built entirely in
 * the constructor. buildView picks the layout from the input. A null array gives a "not found"
 * message, and a single certificate gives one table. Any other length, including an empty array,
 * gives a tab host with one numbered tab per certificate. Certificates are first re-parsed as
 * X.509 by toX509Certificates and then put into chain order by orderX509CertChain. Each table
 * lists version, subject, issuer, serial, validity dates, key algorithm and size, signature
 * algorithm, and MD5 and SHA1 fingerprints.
 */
package com.solvalio.notes.dialogs.colors;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.viewer.tile.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.text.DateFormat;

public class CertificateDialog extends Dialog {
	/**
	 * Builds its table as soon as it is constructed and returns that same view for whatever tag
	 * the TabHost asks for.
	 */
	private class CertificateTabContent implements TabHost.TabContentFactory {
		View mContent;
		CertificateTabContent(final X509Certificate certificate) {
			mContent = buildCertificateView(certificate);
		}

		@Override
		public View createTabContent(String tag) {
			return mContent;
		}

	}

	public CertificateDialog(Context context, Certificate [] certificates) {
		super(context);
		this.setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(buildView(certificates));
	}

	/**
	 * Measures key strength as the bit length of the RSA modulus or of the DSA prime p, so a
	 * 2048-bit RSA modulus gives 2048; any other key type yields 0 and is shown as "(0 bits)".
	 */
	private int keySize(PublicKey key) {
		BigInteger bigInt = null;
		if (key instanceof RSAKey) {
			bigInt = ((RSAKey)key).getModulus();
		} else if (key instanceof DSAKey) {
			bigInt = ((DSAKey)key).getParams().getP();
		} else {
			return 0;
		}

		return bigInt.bitLength();
	}

	private View buildCertificateView(X509Certificate certificate) {

		// One formatter, medium date with long time, is shared by both validity dates.
		DateFormat df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.LONG);
		TableLayout tableLayout = new TableLayout(getContext());

		TextView lblVersion = new TextView(getContext());
		lblVersion.setTextColor(Color.LTGRAY);
		lblVersion.setText(StringLookup.getString("Version") + ": ");

		TextView lblValueVersion = new TextView(getContext());
		lblValueVersion.setTextColor(Color.LTGRAY);
		lblValueVersion.setText(certificate.getVersion() + "");
		TableRow trVersion = new TableRow(getContext());
		trVersion.addView(lblVersion);
		trVersion.addView(lblValueVersion);
		tableLayout.addView(trVersion);

		TextView lblSubject = new TextView(getContext());
		lblSubject.setText(StringLookup.getString("Subject") + ": ");
		lblSubject.setTextColor(Color.LTGRAY);

		TextView lblValueSubject = new TextView(getContext());
		lblValueSubject.setText(certificate.getSubjectDN().toString());
		lblValueSubject.setTextColor(Color.LTGRAY);

		TableRow trSubject = new TableRow(getContext());
		trSubject.addView(lblSubject);
		trSubject.addView(lblValueSubject);
		tableLayout.addView(trSubject);

		TextView lblIssuer = new TextView(getContext());
		lblIssuer.setText(StringLookup.getString("Issuer") + ": ");
		lblIssuer.setTextColor(Color.LTGRAY);

		TextView lblValueIssuer = new TextView(getContext());
		lblValueIssuer.setText(certificate.getIssuerDN().toString());
		lblValueIssuer.setTextColor(Color.LTGRAY);

		TableRow trIssuer = new TableRow(getContext());
		trIssuer.addView(lblIssuer);
		trIssuer.addView(lblValueIssuer);
		tableLayout.addView(trIssuer);

		TextView lblSN = new TextView(getContext());
		lblSN.setTextColor(Color.LTGRAY);
		lblSN.setText(StringLookup.getString("SerialNumber") + ": ");

		TextView lblValueSN = new TextView(getContext());
		lblValueSN.setTextColor(Color.LTGRAY);
		// The serial is re-read as an unsigned number from its two's-complement bytes before hex
		// formatting, so a serial of 255 (bytes 00 FF) shows as "FF", and a negative serial such
		// as -1 (byte FF) also shows as "FF" instead of a minus sign.
		lblValueSN.setText(new BigInteger(1, certificate.getSerialNumber().toByteArray()).toString(16).toUpperCase() + "");
		TableRow trSN = new TableRow(getContext());
		trSN.addView(lblSN);
		trSN.addView(lblValueSN);
		tableLayout.addView(trSN);

		TextView lblNotBefore = new TextView(getContext());
		lblNotBefore.setTextColor(Color.LTGRAY);
		lblNotBefore.setText(StringLookup.getString("ValidFrom") + ": ");

		TextView lblValueNotBefore = new TextView(getContext());
		lblValueNotBefore.setTextColor(Color.LTGRAY);
		lblValueNotBefore.setText(df.format(certificate.getNotBefore()));
		TableRow trNotBefore = new TableRow(getContext());
		trNotBefore.addView(lblNotBefore);
		trNotBefore.addView(lblValueNotBefore);
		tableLayout.addView(trNotBefore);

		TextView lblNotAfter = new TextView(getContext());
		lblNotAfter.setTextColor(Color.LTGRAY);
		lblNotAfter.setText(StringLookup.getString("ValidUntil") + ": ");

		TextView lblValueNotAfter = new TextView(getContext());
		lblValueNotAfter.setTextColor(Color.LTGRAY);
		lblValueNotAfter.setText(df.format(certificate.getNotAfter()));

		TableRow trNotAfter = new TableRow(getContext());
		trNotAfter.addView(lblNotAfter);
		trNotAfter.addView(lblValueNotAfter);
		tableLayout.addView(trNotAfter);

		//Key part
		TextView lblPublicKey = new TextView(getContext());
		lblPublicKey.setTextColor(Color.LTGRAY);
		lblPublicKey.setText(StringLookup.getString("PublicKey") + ": ");

		TextView lblValuePublicKey = new TextView(getContext());
		lblValuePublicKey.setTextColor(Color.LTGRAY);
		// Shows the algorithm name with the size from keySize, for example "RSA (2048 bits)".
		lblValuePublicKey.setText(certificate.getPublicKey().getAlgorithm() + " (" + keySize(certificate.getPublicKey()) + " bits)");
		TableRow trPublicKey = new TableRow(getContext());
		trPublicKey.addView(lblPublicKey);
		trPublicKey.addView(lblValuePublicKey);
		tableLayout.addView(trPublicKey);

		TextView lblSigDer = new TextView(getContext());
		lblSigDer.setTextColor(Color.LTGRAY);
		lblSigDer.setText(StringLookup.getString("SignatureAlgorithm") + ": ");

		TextView lblValueSigDer = new TextView(getContext());
		lblValueSigDer.setTextColor(Color.LTGRAY);
		lblValueSigDer.setText(certificate.getSigAlgName());
		TableRow trSigDer = new TableRow(getContext());
		trSigDer.addView(lblSigDer);
		trSigDer.addView(lblValueSigDer);
		tableLayout.addView(trSigDer);

		byte [] certBB = null;
		// If encoding fails, the catch block adds both fingerprint rows with the error message in
		// red and certBB stays null. Otherwise only the computed rows below are added, so exactly
		// one pair of fingerprint rows appears.
		try {
			certBB = certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			TextView lblMD5 = new TextView(getContext());
			lblMD5.setTextColor(Color.LTGRAY);
			lblMD5.setText(StringLookup.getString("MD5Fingerprint") + ": ");
			TextView lblValueMD5 = new TextView(getContext());
			lblValueMD5.setText(e.getMessage());
			lblValueMD5.setTextColor(Color.RED);
			TableRow trMD5= new TableRow(getContext());
			trMD5.addView(lblMD5);
			trMD5.addView(lblValueMD5);
			tableLayout.addView(trMD5);

			TextView lblSHA1 = new TextView(getContext());
			lblSHA1.setTextColor(Color.LTGRAY);
			lblSHA1.setText(StringLookup.getString("SHA1Fingerprint") + ": ");

			TextView lblValueSHA1 = new TextView(getContext());
			lblValueSHA1.setText(e.getMessage());
			lblValueSHA1.setTextColor(Color.RED);
			TableRow trSHA1= new TableRow(getContext());
			trSHA1.addView(lblSHA1);
			trSHA1.addView(lblValueSHA1);
			tableLayout.addView(trSHA1);
		}

		if(certBB != null) {
			TextView lblMD5 = new TextView(getContext());
			lblMD5.setTextColor(Color.LTGRAY);
			lblMD5.setText(StringLookup.getString("MD5Fingerprint") + ": ");

			TextView lblValueMD5 = new TextView(getContext());
			lblValueMD5.setTextColor(Color.LTGRAY);
			lblValueMD5.setText(fingerprint(certBB, "MD5"));
			TableRow trMD5= new TableRow(getContext());
			trMD5.addView(lblMD5);
			trMD5.addView(lblValueMD5);
			tableLayout.addView(trMD5);

			TextView lblSHA1 = new TextView(getContext());
			lblSHA1.setTextColor(Color.LTGRAY);
			lblSHA1.setText(StringLookup.getString("SHA1Fingerprint") + ": ");
			TextView lblValueSHA1 = new TextView(getContext());
			lblValueSHA1.setTextColor(Color.LTGRAY);
			lblValueSHA1.setText(fingerprint(certBB, "SHA1"));
			TableRow trSHA1= new TableRow(getContext());
			trSHA1.addView(lblSHA1);
			trSHA1.addView(lblValueSHA1);
			tableLayout.addView(trSHA1);
		}

		// The table is wrapped in a horizontal scroll view so that long subject and issuer names
		// can be scrolled sideways instead of widening the dialog.
		tableLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT));
		HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
		int padding = ViewUtils.dpToPx(5, getContext());
		scrollView.setPadding(padding, 0, padding, padding);
		scrollView.addView(tableLayout);
		return scrollView;
	}

	/**
	 * TabHost.setup finds its tab strip and content area by the ids android.R.id.tabs and
	 * android.R.id.tabcontent, so both views must carry those ids and be attached under the host
	 * before setup runs.
	 */
	private TabHost buildTabs (Certificate [] certificates) {

		TabWidget widget = new TabWidget(getContext());
		widget.setId(android.R.id.tabs);
		widget.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		FrameLayout fl = new FrameLayout(getContext());
		fl.setId(android.R.id.tabcontent);
		fl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		layout.addView(widget);
		layout.addView(fl);

		TabHost tabHost = new TabHost(getContext(), null);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		tabHost.setId(android.R.id.tabhost);
		tabHost.addView(layout);

		// setup must come after the layout is added and before any addTab call, or adding tabs
		// fails.
		tabHost.setup();

		if (certificates != null) {
			try {
				// If conversion throws, an error is shown and the host is returned with no tabs.
				X509Certificate [] x509Certs = orderX509CertChain(toX509Certificates(certificates));
				if (x509Certs != null && x509Certs.length > 0) {
					for (int i = 0; i < x509Certs.length; i++) {
						TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab" + i);
						// Tabs are labelled 1, 2, 3 and so on in the chain order returned by
						// orderX509CertChain.
						tabSpec.setIndicator("" + (i + 1));
						tabSpec.setContent(new CertificateTabContent(x509Certs[i]));
						tabHost.addTab(tabSpec);
					}
				}
			} catch (CertificateException e) {
				ViewUtils.showError(getOwnerActivity(), e);
			}
		}

		// Halves the height of each tab indicator that has a fixed positive height; WRAP_CONTENT
		// and FILL_PARENT are negative constants and are left as they are.
		for (int i = 0; i < widget.getChildCount(); i++) {
			if (widget.getChildAt(i).getLayoutParams().height > 0) widget.getChildAt(i).getLayoutParams().height /= 2;
		}

		return tabHost;
	}

	/**
	 * Hashes the bytes with the named digest and renders the result as colon-separated uppercase
	 * hex pairs; an unknown algorithm returns null.
	 */
	private String fingerprint(byte[] bb, String digestAlgorithm) {
		byte[] digestBytes;
		try {
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
			digestBytes = md.digest(bb);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		StringBuffer hexBuffer = new StringBuffer(new BigInteger(1, digestBytes).toString(16).toUpperCase());
		// BigInteger drops leading zero digits, so the string is padded back to two characters per
		// digest byte: bytes 0A BC give "ABC", which becomes "0ABC".
		while (hexBuffer.length() < digestBytes.length * 2) {
			hexBuffer.insert(0, '0');
		}

		if (hexBuffer.length() > 2) {
			// Each inserted colon shifts the text right by one, so stepping by 3 puts a colon
			// after every pair: "0ABC" becomes "0A:BC", and the loop ends when i reaches the new
			// length of 5.
			for (int i = 2; i < hexBuffer.length(); i+=3 ) {
				hexBuffer.insert(i, ':');
			}

		}
		return hexBuffer.toString();
	}

	private View buildView(Certificate [] certificates) {

		if (certificates == null) {
			TextView tv = new TextView(getContext());
			tv.setText(StringLookup.getString("nocertificatefound"));
			return tv;
		} else if (certificates.length == 1) {
			try {
				// A one-element array comes back from orderX509CertChain still holding one
				// element, either as the self-signed start or unchanged, so index 0 is always
				// present. On a conversion failure the error is shown and null is returned as the
				// content view.
				return buildCertificateView(orderX509CertChain(toX509Certificates(certificates))[0]);
			} catch (CertificateException e) {
				ViewUtils.showError(getOwnerActivity(), e);
				return null;
			}
		} else {
			return buildTabs(certificates);
		}
	}

	/**
	 * Rebuilds each certificate from its encoded bytes through an X.509 factory so the rest of the
	 * class can use the X509Certificate accessors; any encoding or parsing error is passed to the
	 * caller.
	 */
	private X509Certificate[] toX509Certificates(Certificate[] certificates) throws CertificateException {
		X509Certificate[] x509Certs = new X509Certificate[certificates.length];
		for (int i = 0; i < certificates.length; i++) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream is = new ByteArrayInputStream(certificates[i].getEncoded());
			x509Certs[i] = (X509Certificate) cf.generateCertificate(is);
		}
		return x509Certs;
	}

	/**
	 * Puts certificates in order from leaf to root. First, every self-signed certificate (issuer
	 * DN equals subject DN) is placed at the front. If there is none, the input array is returned
	 * unchanged. Starting from the last self-signed one found, the first other certificate issued
	 * by the current subject is appended, and this repeats until none matches. The result is
	 * trimmed and reversed. For example, [leaf, root, intermediate] is collected as [root,
	 * intermediate, leaf] and returned as [leaf, intermediate, root]. Certificates that are not
	 * linked to the chain are left out.
	 */
	public X509Certificate [] orderX509CertChain (X509Certificate [] unsortedCertificates) {
		X509Certificate certs[] = unsortedCertificates.clone();
		X509Certificate[] orderedCert = new X509Certificate[unsortedCertificates.length];
		X509Certificate cert = null;
		int insertPosition = 0;
		for (int i = 0; i < certs.length; i++) {
			// Self-signed status is decided by comparing distinguished names only; no signature is
			// checked here.
			if (certs[i].getIssuerDN().equals(certs[i].getSubjectDN())) {
				cert = certs[i];
				orderedCert[insertPosition] = cert;
				++insertPosition;
			}
		}

		if (cert == null)
			return unsortedCertificates;

		boolean stop = false;
		while(!stop) {
			boolean b = false;
			for (int i = 0; i < certs.length; i++) {
				if (certs[i].getIssuerDN().equals(cert.getSubjectDN())) {
					// The reference check stops a self-signed certificate from matching itself,
					// since its issuer equals its own subject.
					if (certs[i] != cert) {
						b = true;
						cert = certs[i];
						orderedCert[insertPosition] = cert;
						++insertPosition;
						break;
					}
				}

			}
			if (b) {
				continue;
			} else {
				stop = true;
				break;
			}

		}
		// Only the insertPosition slots that were filled are kept, dropping unused trailing nulls.
		X509Certificate [] returnCerts = new X509Certificate[insertPosition];
		System.arraycopy(orderedCert, 0, returnCerts, 0, insertPosition);
		X509Certificate [] sorted = new X509Certificate[insertPosition];
		// Reverses the root-first collection order so the leaf comes first and the root last.
		for (int i = 0; i < insertPosition; i++) {
			sorted[i] = returnCerts[returnCerts.length - 1 - i];
		}


		return sorted;
	}

}
