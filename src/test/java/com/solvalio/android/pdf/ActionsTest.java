/*
 * Builds a two-page PDF whose first page carries a text-field widget followed by eleven links, one
 * for each action kind, plus a destination that points nowhere. The first test reads each link's
 * actions and performs them through a Host that records the actions it is asked to show. It then
 * checks their parsed fields and their effects on the form and the layer, and saves one changed
 * link. The second test gives one link a two-item action list and checks that both actions survive
 * a save and reload.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.NamedAction;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The actions job: link actions of every kind parsed, carried out, and written back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionsTest {
	/**
	 * Each test gets a fresh directory, so both tests can write links.pdf and saved.pdf without
	 * clashing.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each link's rectangle sits 15 units above the previous one, so the links never overlap. For
	 * example, i=0 gives [10 10 100 20] and i=10 gives [10 160 100 170].
	 */
	private static String link(int i, String action) {
		return "<< /Type /Annot /Subtype /Link /P 3 0 R /Rect [10 " + (10 + 15 * i) + " 100 " + (20 + 15 * i) + "] /A " + action + " >>";
	}

	/**
	 * Objects are numbered in argument order: catalog 1, page tree 2, pages 3 and 4, OCG Notes 5,
	 * the qty widget 6, and links 7 to 17. The first link chains a Named NextPage action through
	 * /Next, and /Dests maps the name "chapter" to the second page (object 4).
	 */
	private static byte[] pdf() {
		return TestPdfs.build("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [6 0 R] /DA (/Helv 10 Tf 0 g) >> /Dests << /chapter [4 0 R /Fit] >> /OCProperties << /OCGs [5 0 R] /D << /ON [5 0 R] /Order [5 0 R] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 300 400] >>",
				"<< /Type /Page /Parent 2 0 R /Annots [6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 11 0 R 12 0 R 13 0 R 14 0 R 15 0 R 16 0 R 17 0 R] >>",
				"<< /Type /Page /Parent 2 0 R >>",
				"<< /Type /OCG /Name (Notes) >>",
				"<< /Type /Annot /Subtype /Widget /FT /Tx /T (qty) /V (1) /P 3 0 R /Rect [150 10 250 30] >>",
				link(0, "<< /S /GoTo /D [4 0 R /XYZ 50 300 2] /Next << /S /Named /N /NextPage >> >>"),
				link(1, "<< /S /GoTo /D (chapter) >>"),
				link(2, "<< /S /GoToR /F (other.pdf) /D [2 /Fit] >>"),
				link(3, "<< /S /Launch /F (readme.txt) >>"),
				link(4, "<< /S /URI /URI (https://example.org/) >>"),
				link(5, FormPdfs.js("getField(\"qty\").value = 7;")),
				link(6, "<< /S /Hide /T (qty) /H true >>"),
				link(7, "<< /S /ResetForm >>"),
				link(8, "<< /S /SubmitForm /F (https://example.org/submit) /Flags 4 >>"),
				link(9, "<< /S /SetOCGState /State [/OFF 5 0 R] >>"),
				// a destination on a page the document does not have: the link does nothing
				link(10, "<< /S /GoTo /D [99 /Fit] >>"));
	}

	@Test
	public void parsesPerformsAndWritesActions() throws Exception {
		PDFDocument doc = new PDFDocument(TestPdfs.write(tmp.getRoot(), "links.pdf", pdf()).getPath(), null);
		// The document needs an activity to run the JavaScript link's script.
		doc.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		PDFPage page = doc.getPage(0);
		final List<Action> shown = new ArrayList<Action>();
		// show collects the actions the library hands back to the program, in the order they are
		// performed.
		Action.Host host = new Action.Host() {
			public void show(Action action) {
				shown.add(action);
			}

			public Activity getActivity() {
				return null;
			}

			public FormSubmitter.SubmitCallback getSubmitCallback() {
				return null;
			}
		};
		StringBuilder kinds = new StringBuilder();
		String[] jsResult = new String[1];
		// Index 0 is the qty widget, and subList's end is exclusive, so the list holds indices 1
		// to 11: the eleven links in order.
		List<Annotation> links = page.getAnnotations().subList(1, 12);
		for (Annotation link : links)
			for (Action a : link.getActions(page)) {
				// The first link gives two actions (GoTo, then its /Next Named action) and the
				// last gives a Null action, so twelve kinds are recorded.
				kinds.append(a.getActionType()).append(' ');
				// SubmitForm is not performed here; only its parsed URL and flags are checked
				// below.
				if (!(a instanceof SubmitFormAction))
					a.perform(doc, host);
				if (a instanceof JSAction)
				{
					// The script can finish after perform returns, so the test waits until qty
					// reads 7. The value is captured now because the later ResetForm clears the
					// field.
					FormFillTest.settle(() -> "7".equals(((TextField) doc.getAcroForm().getField("qty")).getValue()));
					jsResult[0] = ((TextField) doc.getAcroForm().getField("qty")).getValue();
				}
			}
		assertEquals("GoTo Named GoTo GoToR Launch URI JavaScript Hide ResetForm SubmitForm SetOCGState Null ", kinds.toString());
		assertEquals("7", jsResult[0]);

		// Shown actions follow link order: GoTo, Named, GoTo chapter, GoToR, Launch, URI. That
		// makes six, because the other kinds act on the document and the out-of-range destination
		// gives a Null action.
		GotoPageAction go = (GotoPageAction) shown.get(0);
		assertEquals(1, go.getPage().getPageIndex());
		// The /XYZ destination is read as zoom mode 4.
		assertEquals(4, go.getZoomMode());
		assertEquals(50, go.getX());
		// The destination's top of 300 becomes 100 because y is measured from the top of the
		// 400-high page.
		assertEquals(400 - 300, go.getY());
		assertEquals(2, go.getScale(), 0);
		assertEquals("NextPage", ((NamedAction) shown.get(1)).getActionName());
		// The named destination's /Fit is read as zoom mode 1.
		assertEquals(1, ((GotoPageAction) shown.get(2)).getZoomMode());
		// The remote destination's page 2 is reported as 3 by getPageNumber.
		assertEquals(3, ((GotoPageRemoteAction) shown.get(3)).getPageNumber());
		assertEquals("readme.txt", ((LaunchAction) shown.get(4)).getFileName());
		assertEquals("https://example.org/", ((URLAction) shown.get(5)).getURL());
		assertEquals(6, shown.size());
		// links.get(8) is the SubmitForm link, and its actions are read again to inspect the
		// action that was not performed.
		SubmitFormAction submit = (SubmitFormAction) links.get(8).getActions(page).get(0);
		assertEquals("https://example.org/submit", submit.getSubmitURL());
		assertEquals(4, submit.getFlags());
		// the script set qty to 7 (checked above), Hide hid its widget, ResetForm cleared it, SetOCGState turned the layer off
		assertTrue(((WidgetAnnotation) doc.getAcroForm().getField("qty").getWidgets().get(0)).isHidden());
		// ResetForm may also take effect later, so the test waits until qty has no value.
		FormFillTest.settle(() -> ((TextField) doc.getAcroForm().getField("qty")).getValue() == null);
		assertEquals(null, ((TextField) doc.getAcroForm().getField("qty")).getValue());
		// Notes started ON through /D /ON, and SetOCGState turned it off.
		assertFalse(doc.getLayerManager().getLayer(0).isVisible());

		// actions are written back to the link's dictionary
		ActionAnnotation uri = (ActionAnnotation) links.get(4);
		// links.get(4) is the URI link, and its action is replaced with a jump to the second page.
		uri.setActions(Collections.<Action>singletonList(new GotoPageAction(doc.getPage(1))), page);
		File out = new File(tmp.getRoot(), "saved.pdf");
		doc.saveCopy(out.getPath());
		PDFDocument saved = new PDFDocument(out.getPath(), null);
		// After reload this is page annotation index 5, the same URI link, because index 0 is the
		// widget.
		Action back = saved.getPage(0).getAnnotations().get(5).getActions(saved.getPage(0)).get(0);
		assertEquals(1, ((GotoPageAction) back).getPage().getPageIndex());
	}

	@Test
	public void writesEveryActionOfAList() throws Exception {
		PDFDocument doc = new PDFDocument(TestPdfs.write(tmp.getRoot(), "links.pdf", pdf()).getPath(), null);
		PDFPage page = doc.getPage(0);
		// Annotation 5 is the URI link. Setting two actions checks that the whole list is written
		// back, not only the first action.
		page.getAnnotations().get(5).setActions(Arrays.<Action>asList(new GotoPageAction(doc.getPage(1)), new URLAction("https://example.org/next")), page);
		File out = new File(tmp.getRoot(), "saved.pdf");
		doc.saveCopy(out.getPath());
		PDFDocument saved = new PDFDocument(out.getPath(), null);
		// Both actions come back in the order they were set.
		List<Action> back = saved.getPage(0).getAnnotations().get(5).getActions(saved.getPage(0));
		assertEquals(2, back.size());
		assertEquals(1, ((GotoPageAction) back.get(0)).getPage().getPageIndex());
		assertEquals("https://example.org/next", ((URLAction) back.get(1)).getURL());
	}
}
