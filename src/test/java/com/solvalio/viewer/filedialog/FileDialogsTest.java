/*
 * Drives the file browser and the save dialog over a folder made in the emulated external storage.
 * folderWithPdf puts a hidden folder, a forms folder, a one-page PDF and a text file there. The
 * browser is checked for what it lists and returns as picked. Through the Host, which implements
 * SaveHandler, the save dialog is checked for where it writes, for asking before it overwrites and
 * for refusing a blank name.
 */
package com.solvalio.viewer.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.StringLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The file dialogs on a folder: browse and pick a PDF, save under a chosen name and folder, a blank name refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileDialogsTest {
	/**
	 * One page of 200 x 100 points; it is written as ISO-8859-1 so that each character becomes one
	 * byte.
	 */
	static final String PDF = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n"
			+ "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n";

	/** The host's side of the save dialog: it writes the open document where the dialog says. */
	static class Host implements SaveHandler {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PDFDocument doc;
		String saved;

		public Activity getActivity() {
			return activity;
		}

		/**
		 * doc must be set first; saved is recorded only after saveCopy returns, so it stays null
		 * if writing fails, and the failure is rethrown unchecked to fail the test.
		 */
		public void saveToPath(String path) {
			try {
				doc.saveCopy(path);
				saved = path;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static File folderWithPdf() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File forms = new File(root, "forms");
		new File(root, ".hidden").mkdirs();
		forms.mkdirs();
		Files.write(new File(forms, "a.pdf").toPath(), PDF.getBytes(StandardCharsets.ISO_8859_1));
		// A file that is not a PDF, which the listing of forms must leave out.
		Files.write(new File(forms, "notes.txt").toPath(), new byte[1]);
		return forms;
	}

	static String label(ListView lv, int position) {
		// Each row is built anew with no view to recycle, and its label is found by the id 1234.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(1234)).getText().toString();
	}

	@Test
	public void browseFoldersAndPickAPdf() throws Exception {
		File forms = folderWithPdf();
		Host host = new Host();
		FileBrowserDialog browser = new FileBrowserDialog(host.activity, null);
		browser.show();
		ListView lv = browser.lvFiles;
		// ".." first, then the folders (hidden ones left out), then the PDFs (other files left out)
		assertEquals(Environment.getExternalStorageDirectory().getPath(), browser.mCurrDir.getPath());
		assertEquals("..", label(lv, 0));
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("forms", label(lv, 1));
		assertNotNull(((ImageView) ((ViewGroup) lv.getAdapter().getView(1, null, lv)).getChildAt(0)).getDrawable());
		// A click on a folder row opens that folder and leaves the dialog showing.
		lv.performItemClick(null, 1, 1);
		assertEquals(forms, browser.mCurrDir);
		assertEquals("a.pdf", label(lv, 1));
		assertEquals(2, lv.getAdapter().getCount());
		// A click on a PDF row closes the dialog and makes its full path the selected file.
		lv.performItemClick(null, 1, 1);
		assertFalse(browser.isShowing());
		assertEquals(new File(forms, "a.pdf").getPath(), browser.getSelectedFile());
	}

	@Test
	public void saveUnderANameInAFolder() throws Exception {
		File forms = folderWithPdf();
		Host host = new Host();
		host.doc = new PDFDocument(new File(forms, "a.pdf").getPath(), null);
		FileSaveDialog dialog = new FileSaveDialog(host, forms.getParentFile(), "a.pdf");
		dialog.show();
		// The dialog starts in the parent of forms, where row 1 is forms.
		dialog.lvFiles.performItemClick(null, 1, 1);
		assertEquals(forms, dialog.mCurrDir);
		// The name is typed without an extension, and the path saved ends in copy.pdf.
		dialog.etSaveFileName.setText("copy");
		dialog.ibSave.performClick();
		assertEquals(new File(forms, "copy.pdf").getPath(), host.saved);
		assertFalse(dialog.isShowing());
		// Reopening the copy checks that it reads back as a PDF with the source's single page.
		assertEquals(1, new PDFDocument(host.saved, null).getPageCount());

		// a file that exists is only written over once the user says yes
		dialog = new FileSaveDialog(host, forms, "copy.pdf");
		dialog.show();
		// Cleared so the next check shows that pressing save alone wrote nothing.
		host.saved = null;
		dialog.ibSave.performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNull(host.saved);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the yes button left pending on the main looper before saved is read.
		ShadowLooper.idleMainLooper();
		assertEquals(new File(forms, "copy.pdf").getPath(), host.saved);
	}

	@Test
	public void aBlankNameIsRefused() throws Exception {
		File forms = folderWithPdf();
		Host host = new Host();
		FileSaveDialog dialog = new FileSaveDialog(host, forms, null);
		dialog.show();
		// A name of spaces alone is refused: the message shows, the save dialog stays open and
		// nothing is saved.
		dialog.etSaveFileName.setText("  ");
		dialog.ibSave.performClick();
		Dialog message = ShadowDialog.getLatestDialog();
		assertTrue(message.isShowing());
		assertEquals(StringLookup.get("filenamemaynotbeblank"), org.robolectric.Shadows.shadowOf((AlertDialog) message).getMessage());
		assertTrue(dialog.isShowing());
		assertNull(host.saved);
	}
}
