/*
 * Starts a host activity from an ACTION_VIEW intent that names a PDF file, and checks that the
 * embedded view opens it. The intent's readOnly extra decides whether the activity builds the
 * plain viewer or the annotating view. start hands the view's page renderer to ViewerPdfs.watch
 * before waiting, so ViewerPdfs.settle returns only once the document is loaded and no rendering
 * is busy.
 */
package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.solvalio.notes.QPDFNotesView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The start: a host activity that embeds the annotating view (or the viewer) and opens a PDF, as the README shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewerStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The README's example: the annotating view filling the activity, opening the PDF the intent names. */
	public static class PdfActivity extends Activity {
		QPDFViewerView view;

		@Override
		protected void onCreate(Bundle b) {
			super.onCreate(b);
			// The readOnly extra defaults to false when it is absent, so an intent without it gets
			// the annotating view.
			view = getIntent().getBooleanExtra("readOnly", false) ? new QPDFViewerView(this) : new QPDFNotesView(this);
			setContentView(view);
			// Only the path of the intent's data is passed on, which is why start builds the URI
			// with Uri.fromFile.
			view.getDocumentController().openDocumentFromPath(getIntent().getData().getPath());
		}

		@Override
		public void onConfigurationChanged(Configuration c) {
			super.onConfigurationChanged(c);
			view.getDocumentController().onConfigurationChanged(c);
		}
	}

	private QPDFViewerView start(File pdf, boolean readOnly) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)).putExtra("readOnly", readOnly);
		final PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
		// watch must come before settle, since settle's busy check reads the static renderer that
		// watch stores; the last activity started is the one waited on.
		ViewerPdfs.watch(activity.view.getDocumentController().getPageRenderer());
		ViewerPdfs.settle(() -> activity.view.getDocument() != null);
		return activity.view;
	}

	@Test
	public void notesViewOpensAPdf() throws Exception {
		QPDFViewerView view = start(ViewerPdfs.threePages(tmp.getRoot()), false);
		assertTrue(view instanceof QPDFNotesView);
		assertEquals(3, view.getDocument().getPageCount());
		// Once the document is open, the toolbar's page label reads the current page over the page
		// count.
		assertEquals("1 / 3", view.getDocumentController().getToolbar2().getTvPages().getText().toString());
	}

	@Test
	public void viewerOpensAPdf() throws Exception {
		QPDFViewerView view = start(ViewerPdfs.threePages(tmp.getRoot()), true);
		assertEquals(3, view.getDocumentController().getDocumentView().getPageCount());
	}
}
