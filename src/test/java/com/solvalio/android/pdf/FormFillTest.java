/*
 * Runs the form code end to end under Robolectric on files built by FormPdfs and TestPdfs. Each
 * test opens a document with an Activity attached, changes fields, then waits with settle for the
 * form's JavaScript and appearance work before asserting. The first test follows a filled form
 * through saveCopy, reopens it and draws its page on an AwtCanvas. The second checks util.printf,
 * a script reading a list with nothing chosen, and a date format. The third resets the form,
 * round-trips XFDF and posts the form to a local HttpServer.
 */
package com.solvalio.android.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;

import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.field.AcroFormImpl;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.android.pdf.form.field.RadioButtonField;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

/** The forms job: fields listed, filled (with the form's JavaScript), saved, reset, exchanged as XFDF and submitted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormFillTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main looper until the condition holds (scripts and appearances run on other threads). */
	static void settle(Callable<Boolean> done) throws Exception {
		// 500 rounds of at least 20 ms allow some ten seconds.
		settle(done, 500);
	}

	static void settle(Callable<Boolean> done, int rounds) throws Exception {
		// The condition is checked before each sleep, so a condition already met returns at once;
		// after the last round settle returns without failing, leaving the assertions that follow
		// to report a timeout.
		for (int i = 0; i < rounds && !done.call(); i++) {
			Thread.sleep(20);
			// Runs whatever has been queued on the main looper so far.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private PDFDocument open(File f) throws Exception {
		PDFDocument doc = new PDFDocument(f.getPath(), null);
		// Every opened document gets a fresh Activity built and set up by Robolectric.
		doc.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		return doc;
	}

	/** The first widget's normal appearance ("" while it has none). */
	private static String appearance(FormField field) throws Exception {
		PDFStream ap = ((WidgetAnnotation) field.getWidgets().get(0)).findAppearanceStream();
		// ISO-8859-1 maps each byte to one char, so content operators such as (12.50) Tj can be
		// searched as text.
		return ap == null ? "" : new String(ap.getBytes(), "ISO-8859-1");
	}

	@Test
	public void fillsCalculatesAndSaves() throws Exception {
		// The submit address is never contacted in this test, since the send button isn't pressed.
		PDFDocument doc = open(TestPdfs.write(tmp.getRoot(), "form.pdf", FormPdfs.form("http://127.0.0.1:1/")));
		AcroFormImpl form = doc.getAcroForm();
		StringBuilder kinds = new StringBuilder();
		for (Object f : form.getFieldList())
			kinds.append(((FormField) f).getFullFieldName()).append(':').append(((FormField) f).getFieldTypeDesc()).append(' ');
		// Fields come in the order of the AcroForm's /Fields array; the radio group appears once,
		// through its parent, not through its two widgets.
		assertEquals("price:TextField qty:TextField total:TextField agree:CheckBox size:RadioButtonGroup color:ComboBox fruit:List reset:PushButton sign:Signature send:PushButton ", kinds.toString());
		TextField price = (TextField) form.getField("price"), qty = (TextField) form.getField("qty"), total = (TextField) form.getField("total");
		ChoiceField color = (ChoiceField) form.getField("color"), fruit = (ChoiceField) form.getField("fruit");
		assertEquals("1", qty.getValue());
		assertEquals("M", ((RadioButtonGroupField) form.getField("size")).getValue());
		// The same size field, read as a radio-button field, gives its on states S and M, the
		// appearance names of its two widgets in kid order.
		assertEquals(Arrays.asList("S", "M"), ((RadioButtonField) form.getField("size")).getOnValues());
		assertEquals(Arrays.asList("Red", "Green", "Blue"), color.getDisplayOptions());
		assertEquals("Green", color.getValue());
		assertEquals(Arrays.asList("Apple", "Banana"), fruit.getDisplayOptions());
		// fruit's /Opt pairs export values with display text, so its value is the export value b,
		// not Banana.
		assertEquals(Arrays.asList("a", "b"), fruit.getExportOptions());
		assertEquals("b", fruit.getValue());

		// the calculate script (AFSimple_Calculate) sets total when price or qty change
		price.setValue("12.5");
		qty.setValue("4");
		// PRD multiplies the listed fields: 12.5 * 4 = 50. Waiting on the price appearance as well
		// ensures the format script has run.
		settle(() -> "50".equals(total.getValue()) && appearance(price).contains("(12.50) Tj"));
		assertEquals("50", total.getValue());
		// the format script (AFNumber_Format) shows the price with two decimals
		assertTrue(appearance(price).contains("(12.50) Tj"));
		// a value the keystroke script (AFNumber_Keystroke) refuses leaves the field as it was
		price.setValue("abc");
		// The condition waits for the value to leave 12.5, which must not happen, so this only
		// lets 25 rounds, about half a second, pass for the keystroke script to act.
		settle(() -> false == "12.5".equals(price.getValue()), 25);
		assertEquals("12.5", price.getValue());

		((CheckBoxField) form.getField("agree")).setValue("Yes");
		((RadioButtonField) form.getField("size")).setValue("S");
		// Kept so the wait below can tell when the list's appearance has been redrawn.
		String fruitLook = appearance(fruit);
		color.setValue("Blue");
		// Selects Apple by its export value a.
		fruit.setValues(new Vector<String>(Arrays.asList("a")));
		// with scripts in the form a choice is committed on a worker thread, its appearance last
		settle(() -> appearance(color).contains("(Blue) Tj") && !appearance(fruit).equals(fruitLook));
		File out = new File(tmp.getRoot(), "filled.pdf");
		doc.saveCopy(out.getPath());

		AcroFormImpl saved = open(out).getAcroForm();
		assertEquals("12.5", ((TextField) saved.getField("price")).getValue());
		assertEquals("50", ((TextField) saved.getField("total")).getValue());
		assertEquals("Yes", ((CheckBoxField) saved.getField("agree")).getValue());
		assertEquals("S", ((RadioButtonGroupField) saved.getField("size")).getValue());
		assertEquals("Blue", ((ChoiceField) saved.getField("color")).getValue());
		assertEquals("a", ((ChoiceField) saved.getField("fruit")).getValue());
		// total has no format script, so either spelling is accepted.
		assertTrue(appearance(saved.getField("total")).contains("(50.00) Tj") || appearance(saved.getField("total")).contains("(50) Tj"));
		// the chosen option (Apple) stands white on its highlight band
		StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
		AwtCanvas page = new AwtCanvas(300, 200);
		// The page is 300 by 200, so it is drawn at one pixel per unit; the fruit list's rect, 60
		// to 100 in PDF y, lands on pixel rows 100 to 140, and row 105 crosses its first option.
		open(out).getPage(0).draw(page, 300, 200, true);
		StringBuilder band = new StringBuilder();
		for (int x = 151; x < 249; x++)
			band.append(page.pixel(x, 105) == Color.WHITE ? '.' : 'b');
		// A dark pixel directly followed by a white one shows white text on a darker band.
		assertTrue(band.toString(), band.indexOf("b.") >= 0);
	}

	@Test
	public void scriptsPrintNumbersAndDatesAndReadAnEmptyList() throws Exception {
		String w = "<< /Type /Annot /Subtype /Widget /P 3 0 R /DA (/Helv 10 Tf 0 g) ";
		// As the references number them: page 3, AcroForm 4, fields n 6, fruit 7, shown 8 and d
		// 10; shown is the only entry in the calculation order /CO.
		PDFDocument doc = open(TestPdfs.write(tmp.getRoot(), "scripts.pdf", TestPdfs.build("<< /Type /Catalog /Pages 2 0 R /AcroForm 4 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>",
				"<< /Type /Page /Parent 2 0 R /Resources << >> /Contents 5 0 R /Annots [6 0 R 7 0 R 8 0 R 10 0 R] >>",
				"<< /Fields [6 0 R 7 0 R 8 0 R 10 0 R] /DA (/Helv 0 Tf 0 g) /DR << /Font << /Helv 9 0 R >> >> /CO [8 0 R] >>",
				TestPdfs.stream("", ""),
				w + "/Rect [10 170 110 190] /FT /Tx /T (n) /AA << /F " + FormPdfs.js("event.value = util.printf(\"%+06d\", event.value);") + " >> >>",
				w + "/Rect [150 60 250 100] /FT /Ch /T (fruit) /Opt [(Apple) (Banana)] >>",
				w + "/Rect [10 110 110 130] /FT /Tx /T (shown) /AA << /C " + FormPdfs.js("var f = this.getField(\"fruit\"); event.value = \"[\" + f.value + \"|\" + f.valueAsString + \"]\";") + " >> >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				w + "/Rect [10 140 110 160] /FT /Tx /T (d) /AA << /F " + FormPdfs.js("AFDate_FormatEx(\"mmddyyyy\");") + " >> >>")));
		AcroFormImpl form = doc.getAcroForm();
		TextField n = (TextField) form.getField("n"), shown = (TextField) form.getField("shown"), d = (TextField) form.getField("d");
		// the sign comes before the zeros and counts in the width; a list with nothing chosen reads as empty
		n.setValue("-42");
		settle(() -> appearance(n).contains("(-00042) Tj") && "[|]".equals(shown.getValue()));
		assertTrue(appearance(n), appearance(n).contains("(-00042) Tj"));
		assertEquals("[|]", shown.getValue());
		// a date typed in the field's own format keeps its month, day and year
		d.setValue("12252020");
		settle(() -> appearance(d).contains("(12252020) Tj"));
		assertTrue(appearance(d), appearance(d).contains("(12252020) Tj"));
	}

	@Test
	public void resetsExchangesXfdfAndSubmits() throws Exception {
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port, read back below for the submit URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/submit", exchange -> {
			// Keeps the posted body for the assertions at the end.
			exchange.getRequestBody().transferTo(received);
			// The length 2 matches the OK body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
		});
		server.start();
		try {
			final PDFDocument doc = open(TestPdfs.write(tmp.getRoot(), "form.pdf", FormPdfs.form("http://127.0.0.1:" + server.getAddress().getPort() + "/submit")));
			final AcroFormImpl form = doc.getAcroForm();
			final TextField qty = (TextField) form.getField("qty");
			qty.setValue("3");
			settle(() -> "3".equals(qty.getValue()));
			ByteArrayOutputStream xfdf = new ByteArrayOutputStream();
			form.exportAsXFDF(xfdf, null, false);
			assertTrue(xfdf.toString("UTF-8"), xfdf.toString("UTF-8").contains("<field name=\"qty\"><value>3</value></field>"));
			// the file's IDs (TestPdfs writes them) as hex text
			String id = "0123456789abcdef0123456789abcdef";
			assertTrue(xfdf.toString("UTF-8"), xfdf.toString("UTF-8").contains("<ids original=\"" + id + "\" modified=\"" + id + "\"/>"));

			// A one-element array lets the anonymous callback record the status code where the
			// test thread can read it.
			final int[] response = new int[1];
			Action.Host host = new Action.Host() {
				public void show(Action action) {
				}

				public Activity getActivity() {
					return Robolectric.buildActivity(Activity.class).setup().get();
				}

				public FormSubmitter.SubmitCallback getSubmitCallback() {
					return new FormSubmitter.SubmitCallback() {
						public void writeRequestBody(OutputStream stream) {
						}

						// Only the status code is kept; settle below waits for it to become 200.
						public void handleResponse(int code, String type, InputStream stream) {
							response[0] = code;
						}

						public boolean isAvailable() {
							return false;
						}
					};
				}
			};
			// the reset button's ResetForm action gives the fields their default values
			for (Object a : ((WidgetAnnotation) form.getField("reset").getWidgets().get(0)).getActions(doc.getPage(0)))
				((Action) a).perform(doc, host);
			// qty has no /DV, so the reset leaves it without a value, while color returns to its
			// /DV, Red.
			settle(() -> qty.getValue() == null && "Red".equals(((ChoiceField) form.getField("color")).getValue()));
			assertNull(qty.getValue());
			assertEquals("Red", ((ChoiceField) form.getField("color")).getValue());

			// The XFDF exported above, taken with qty at 3, puts that value back.
			form.importXFDF(new ByteArrayInputStream(xfdf.toByteArray()));
			settle(() -> "3".equals(qty.getValue()));
			assertEquals("3", qty.getValue());

			// the send button's SubmitForm action posts the fields as XFDF (its flags) to the server
			for (Object a : ((WidgetAnnotation) form.getField("send").getWidgets().get(0)).getActions(doc.getPage(0)))
				((Action) a).perform(doc, host);
			settle(() -> response[0] == 200);
			assertEquals(200, response[0]);
			// Both checks read the body the handler stored.
			assertTrue(received.toString("UTF-8"), received.toString("UTF-8").contains("<field name=\"qty\"><value>3</value></field>"));
			// price never got a value in this test and must not appear among the posted fields.
			assertFalse(received.toString("UTF-8").contains("name=\"price\""));
		} finally {
			// Stops the server even when an assertion fails, so its port is released.
			server.stop(0);
		}
	}
}
