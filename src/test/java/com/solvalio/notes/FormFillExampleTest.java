/*
 * Walks, under Robolectric, through the few steps a host activity takes to open the library's
 * screens: the form-filling activity, the signature validation and certificate dialogs, and the
 * file browse and save dialogs. Each test writes its example PDF into a temporary folder and hands
 * it to the screen. It then checks only that the screen is showing, not what the screen does.
 */
package com.solvalio.notes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solvalio.android.pdf.PdfSignatureTest;
import com.solvalio.android.pdf.TestPdfs;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.solvalio.notes.dialogs.colors.CertificateDialog;
import com.solvalio.notes.dialogs.colors.SignatureValidationDialog;
import com.solvalio.viewer.filedialog.FileBrowserDialog;
import com.solvalio.viewer.filedialog.FileSaveDialog;
import com.solvalio.viewer.filedialog.SaveHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The start of the PDF library's screens (README, "The PDF library's screens"): what a host program does to
 * show them, and no more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormFillExampleTest {
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the example files never
	 * collide between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A plain activity taken through its lifecycle by setup(), acting as the host; the dialogs use
	 * it as their context.
	 */
	final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void fillAForm() throws Exception {
		File pdf = TestPdfs.write(tmp.getRoot(), "form.pdf", ExamplePdfs.form());
		PDFDocument doc = new PDFDocument(pdf.getPath(), null);
		doc.setActivity(host); // the form's JavaScript runs on the host's activity
		// The document reaches the activity through this static field, not through the intent, so
		// it has to be set before the activity is started.
		FormFillActivity.CURRENT_DOC = doc;
		host.startActivityForResult(new Intent(host, FormFillActivity.class), 1);

		// Robolectric starts the activity the host asked for
		FormFillActivity form = Robolectric.buildActivity(FormFillActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// isShown is true only when the view and every ancestor are visible and attached to a
		// window, so this shows the activity really came up.
		assertTrue(form.getWindow().getDecorView().isShown());
	}

	@Test
	public void signatureDialogs() throws Exception {
		StandardFontTF.mAssetMgr = host.getAssets(); // the standard fonts, for the signature's appearance
		File pdf = ExamplePdfs.signed(tmp.getRoot(), new PdfSignatureTest.Keys().info());
		PDFDocument doc = new PDFDocument(pdf.getPath(), null);
		// Checking first fills in the widget's validator, which both dialogs read from; without it
		// they would have no results or certificates to show.
		doc.checkSignatures();
		SignatureWidget signature = (SignatureWidget) doc.getAcroForm().getField("sign");
		SignatureValidationDialog validation = new SignatureValidationDialog(host, signature);
		validation.show();
		CertificateDialog certificates = new CertificateDialog(host, signature.getValidator().getCertificates());
		certificates.show();
		assertTrue(validation.isShowing() && certificates.isShowing());
	}

	@Test
	public void browseAndSave() throws Exception {
		final File folder = tmp.newFolder("forms");
		TestPdfs.write(folder, "form.pdf", ExamplePdfs.form());
		FileBrowserDialog browser = new FileBrowserDialog(host, null); // starts in ViewUtils.getDefaultDirectory()
		browser.show();
		assertTrue(browser.isShowing());

		// saveToPath is left empty because the test checks only that the dialog opens, so no file
		// is written.
		FileSaveDialog save = new FileSaveDialog(new SaveHandler() {
			public Activity getActivity() {
				return host;
			}

			public void saveToPath(String path) {
				// the host writes its document here: doc.saveCopy(path)
			}
		}, folder, "form.pdf");
		save.show();
		assertTrue(save.isShowing());
	}
}
