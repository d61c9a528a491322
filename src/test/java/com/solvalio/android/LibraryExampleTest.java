package com.solvalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.TestPdfs;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.field.AcroFormImpl;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The library's start, as the README shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryExampleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A page with a text field "name" and a link to a web page. */
	private File formPdf() throws Exception {
		return TestPdfs.write(tmp.getRoot(), "example.pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R] >>",
				"<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /Rect [10 150 150 170] /DA (/Helv 10 Tf 0 g) >>",
				"<< /Type /Annot /Subtype /Link /Rect [10 10 100 30] /A << /S /URI /URI (https://example.org/) >> >>"));
	}

	@Test
	public void formsAnnotationsAndActions() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// open a document; its form's scripts (if any) run on the activity
		PDFDocument doc = new PDFDocument(formPdf().getPath(), null);
		doc.setActivity(activity);

		// forms: fields by name, values set and kept in the document
		AcroFormImpl form = doc.getAcroForm();
		TextField name = (TextField) form.getField("name");
		name.setValue("Ada Lovelace");

		// annotations: read, added (with an appearance stream), and saved with the document
		PDFPage page = doc.getPage(0);
		SquareAnnotation box = new SquareAnnotation(page.getMediaBox().bottom);
		box.setRectangle(new RectF(200, 20, 280, 60));
		box.setColor(Color.RED);
		box.setBorderWidth(2);
		page.addAnnotation(box);

		// actions: a link's actions, carried out by the library or handed to the program
		final List<Action> toShow = new ArrayList<Action>();
		Action.Host host = new Action.Host() {
			public void show(Action action) {
				toShow.add(action); // e.g. open the URI in a browser
			}

			public Activity getActivity() {
				return activity;
			}

			public FormSubmitter.SubmitCallback getSubmitCallback() {
				return null;
			}
		};
		Annotation link = page.getAnnotations().get(1);
		for (Action action : link.getActions(page))
			action.perform(doc, host);

		// a mistake the library checks for: it does not submit a form by FTP
		String refused = null;
		try {
			new SubmitFormAction("ftp://example.org/", 0).perform(doc, host);
		} catch (PDFException e) {
			refused = e.getMessage();
		}

		File out = new File(tmp.getRoot(), "filled.pdf");
		doc.saveCopy(out.getPath());

		PDFDocument saved = new PDFDocument(out.getPath(), null);
		assertEquals("Ada Lovelace", ((TextField) saved.getAcroForm().getField("name")).getValue());
		assertEquals("Square", saved.getPage(0).getAnnotations().get(2).getSubtype());
		assertEquals("https://example.org/", ((URLAction) toShow.get(0)).getURL());
		assertTrue(refused, refused.contains("FTP"));
	}
}
