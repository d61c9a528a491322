/*
 * Checks what the signature dialogs show for a signed example PDF and that the signature save
 * dialog writes a valid signed copy. Before each test a test root certificate is trusted and the
 * standard fonts are made available; after each test the trust list is emptied again. Dialog text
 * is read by walking the view tree with texts and find, without touching any layout ids.
 */
package com.solvalio.notes.dialogs.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.solvalio.android.pdf.PdfSignatureTest;
import com.solvalio.android.pdf.SignatureSettings;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.ExamplePdfs;
import com.solvalio.viewer.filedialog.SignatureSaveDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/** A signed PDF's validation results and certificate details, and a signed copy saved from the signature save dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignatureDialogsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	PdfSignatureTest.Keys keys;

	@Before
	public void keys() throws Exception {
		// The fonts come from the application's assets and are set on a static field, which the
		// signature appearance needs when it is drawn.
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		keys = new PdfSignatureTest.Keys();
		// Trusting the root lets the signer's chain be judged as trusted in every test.
		SignatureSettings.addTrustedCertificate(keys.root);
	}

	@After
	public void forgetRoots() {
		// The trust list is reached through static calls, so it outlives this object; clearing it
		// keeps this root from leaking into later tests.
		SignatureSettings.getTrustedCertificates().clear();
	}

	/**
	 * Walks depth first. A TextView gives its text followed by "|", a group joins its children's
	 * results in order, and any other view gives "". For example, a row holding "Subject: " and
	 * "CN=Test Root" yields "Subject: |CN=Test Root|", which is the form the assertions below
	 * match.
	 */
	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder s = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	/**
	 * Opens a fresh document from the file each time and checks signatures before the "sign"
	 * widget is read, so its validity is filled in. Calling it twice therefore gives two separate
	 * documents.
	 */
	static SignatureWidget checked(File f) throws Exception {
		PDFDocument doc = new PDFDocument(f.getPath(), null);
		doc.checkSignatures();
		return (SignatureWidget) doc.getAcroForm().getField("sign");
	}

	@Test
	public void validationResultsAndCertificateDetails() throws Exception {
		File signed = ExamplePdfs.signed(tmp.getRoot(), keys.info());
		SignatureValidationDialog dialog = new SignatureValidationDialog(host, checked(signed));
		dialog.show();
		String shown = texts(dialog.getWindow().getDecorView());
		// The shown text is passed as the failure message, so a failed match prints what the
		// dialog actually displayed.
		assertTrue(shown, shown.contains(checked(signed).getSignatureValidity().getValidityText()));
		assertTrue(shown, shown.contains("Signer:\tJane Signer\n") && shown.contains("Reason:\tApproved\n") && shown.contains("Location:\t<Not available>"));

		// Clicking the text found opens the certificate dialog, which then becomes the latest
		// dialog for the shadow to return.
		find(dialog.getWindow().getDecorView(), "Certificate details").performClick();
		Dialog certificates = ShadowDialog.getLatestDialog();
		TabHost tabs = (TabHost) find(certificates.getWindow().getDecorView(), null);
		assertTrue(shadowOf(tabs).getSpecByTag("tab1") != null && shadowOf(tabs).getSpecByTag("tab2") == null); // two tabs
		// the signer's certificate first, then the root that issued it
		String signer = texts(tabs.getCurrentView());
		// Builds the fingerprint as colon-separated two-digit uppercase hex bytes; for example,
		// bytes 0x0A and 0xFF give "0A:FF".
		StringBuilder sha1 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA1").digest(keys.signer.getEncoded()))
			sha1.append(sha1.length() > 0 ? ":" : "").append(String.format("%02X", b));
		assertTrue(signer, signer.contains("Subject: |" + keys.signer.getSubjectDN() + "|") && signer.contains("Issuer: |CN=Test Root|")
				&& signer.contains("SHA-1 fingerprint: |" + sha1 + "|"));
		// Switches to the second tab, which holds the issuing root.
		tabs.setCurrentTab(1);
		assertTrue(texts(tabs.getCurrentView()).contains("Subject: |CN=Test Root|"));

		// a byte of the signed part changed: the dialog says so
		byte[] data = Files.readAllBytes(signed.toPath());
		// ISO-8859-1 maps each byte to one char, so indexOf returns a byte offset. Its first byte
		// is overwritten, which changes exactly one byte of the file.
		data[new String(data, "ISO-8859-1").indexOf("0 0 300 200")] = '1';
		SignatureWidget changed = checked(com.solvalio.android.pdf.TestPdfs.write(tmp.getRoot(), "changed.pdf", data));
		assertTrue(changed.getSignatureValidity().isNotValid());
		// The dialog's decor view is read without calling show(); its content is built by the time
		// it is constructed.
		assertTrue(texts(new SignatureValidationDialog(host, changed).getWindow().getDecorView()).contains("changed since it was signed"));
	}

	/** The first view showing the text, or the first TabHost when text is null. */
	static View find(View v, String text) {
		// A null text selects the TabHost match rule; otherwise only a TextView whose whole text
		// equals the given text matches. The search is depth-first pre-order and returns null when
		// nothing matches.
		if (text == null ? v instanceof TabHost : v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void signedCopySavedFromTheSignatureSaveDialog() throws Exception {
		File folder = tmp.newFolder("forms");
		File open = com.solvalio.android.pdf.TestPdfs.write(folder, "form.pdf", ExamplePdfs.form());
		final PDFDocument doc = new PDFDocument(open.getPath(), null);
		final SigningInformation info = keys.info();
		SignatureSaveDialog.SignHandler handler = new SignatureSaveDialog.SignHandler() {
			public Activity getActivity() {
				return host;
			}

			public void saveToPath(String path) {
			}

			public void signAndSave(SigningInformation signingInfo, SignatureField field, String path) {
				try {
					doc.signDocument(field, signingInfo, path);
				} catch (Exception e) {
					// Rethrown unchecked so that a signing failure surfaces as an exception
					// instead of passing silently.
					throw new IllegalStateException(e);
				}
			}
		};
		SignatureField field = (SignatureField) doc.getAcroForm().getField("sign");

		// the open file itself is refused
		SignatureSaveDialog dialog = new SignatureSaveDialog(field, info, handler, folder, "form_signed.pdf", open);
		dialog.show();
		// Clicks list position 1 directly, with no real list or row views.
		dialog.onItemClick(null, null, 1, 1);
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(StringLookup.get("CannotSaveSignedDocument"), shadowOf(refused).getMessage());
		// The refusal leaves no file behind under the offered name.
		assertFalse(new File(folder, "form_signed.pdf").exists());

		// the offered name: a signed copy beside it
		android.widget.ImageButton save = (android.widget.ImageButton) ((ViewGroup) find(dialog.getWindow().getDecorView(), "form_signed.pdf").getParent()).getChildAt(1);
		save.performClick();
		// Runs the work the click posted to the main looper, so the copy is signed and the dialog
		// closed before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(checked(new File(folder, "form_signed.pdf")).getSignatureValidity().isAllValid());
	}
}
