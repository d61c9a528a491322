package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.solvalio.android.pdf.AwtCanvas;
import com.solvalio.android.pdf.SignatureSettings;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.CalloutAnnotation;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.annotations.markup.MarkupAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolylineAnnotation;
import com.solvalio.android.pdf.annotations.markup.RubberStampAnnotation;
import com.solvalio.android.pdf.annotations.markup.SquareAnnotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.notes.dialogs.AnnotContextMenuDialog;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.dialogs.annotation.SquareAnnotDialog;
import com.solvalio.notes.views.ToolbarNotes;

import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.support.PdfValues;
import com.solvalio.android.pdf.form.field.SignatureWidget;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.views.annotcomps.fields.TextFieldComponent;
import com.solvalio.viewer.gesture.DocumentController;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/** The annotator's jobs through its own views, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotesJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private QPDFNotesView view;
	private DocumentController c;

	private void open(File pdf) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = ViewerPdfs.show(activity, new QPDFNotesView(activity));
		c = view.getDocumentController();
		ViewerPdfs.watch(c.getPageRenderer());
		c.openDocumentFromPath(pdf.getPath());
		ViewerPdfs.settle(() -> view.getDocument() != null);
	}

	/** Where a point of page 1 (points from its top left) is on the screen. */
	private float x(float x) {
		return x * c.getZoomScale();
	}

	private float y(float y) {
		return 8 + y * c.getZoomScale();
	}

	private String value(String field) {
		Object f = view.getDocument().getAcroForm().getField(field);
		return f instanceof TextField ? ((TextField) f).getValue() : f instanceof CheckBoxField ? ((CheckBoxField) f).getValue() : ((ChoiceField) f).getValue();
	}

	@Test
	public void fillsFieldsInPlaceWithTheirJavaScript() throws Exception {
		open(ViewerPdfs.form(tmp.getRoot()));
		// a tap on qty puts an editor over it; 3 typed and Done: the calculate script makes total 2 x 3
		ViewerPdfs.tap(view, x(60), y(50));
		TextFieldComponent qty = (TextFieldComponent) view.getSelectedAnnotation().get(0);
		EditText editor = qty.getEditor();
		assertEquals("1", editor.getText().toString());
		editor.setText("3");
		editor.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		// and the field's appearance, which its tile is drawn from, shows the new value
		ViewerPdfs.settle(() -> "6".equals(value("total")) && appearance(qty.getWidget()).contains("(3) Tj"));
		assertEquals("3", value("qty"));

		// a tap ticks the check box; a tap on the combo shows its options, and Blue is picked
		ViewerPdfs.tap(view, x(157), y(52));
		ViewerPdfs.settle(() -> "Yes".equals(value("agree")));
		ViewerPdfs.tap(view, x(200), y(80));
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ViewerPdfs.settle(() -> "Blue".equals(value("color")));

		// total is read only: a tap opens no editor
		ViewerPdfs.tap(view, x(60), y(110));
		assertEquals(null, ((TextFieldComponent) view.getSelectedAnnotation().get(0)).getEditor());
	}

	private static String appearance(ActionAnnotation a) {
		try {
			PdfDictionary ap = (PdfDictionary) a.getDictionary().getResolved("AP");
			return ap == null ? "" : new String(((PDFStream) ap.getResolved("N")).getBytes(), "ISO-8859-1");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private List<Annotation> annots() throws Exception {
		return view.getDocument().getPage(0).getAnnotations();
	}

	private Annotation last() throws Exception {
		return annots().get(annots().size() - 1);
	}

	private void drag(float x, float y, float x2, float y2) {
		ViewerPdfs.drag(view, x(x), y(y), x(x2), y(y2));
		ViewerPdfs.settle(() -> true);
	}

	/** Types the text into the properties dialog just opened and presses its OK (Add) button. */
	private void type(String text) {
		AnnotationPropsDialog d = (AnnotationPropsDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getEtContents().setText(text);
		d.getBOk().performClick();
		ViewerPdfs.settle(() -> true);
	}

	@Test
	public void createsEachKindOfAnnotationWithItsTool() throws Exception {
		open(ViewerPdfs.threePages(tmp.getRoot()));
		ToolbarNotes t = (ToolbarNotes) c.getToolbar2().getToolbar();
		t.getIbToolSquare().performClick();
		assertTrue(t.getIbToolSquare().isSelected());
		drag(20, 110, 80, 150);
		assertFalse(t.getIbToolSquare().isSelected());
		assertEquals("Square", last().getSubtype());
		assertEquals(new RectF(20, 110, 80, 150), rounded(last().getRectangle()));
		t.getIbToolCircle().performClick();
		drag(100, 110, 160, 150);
		assertEquals("Circle", last().getSubtype());
		t.getIbToolLine().performClick();
		drag(180, 110, 280, 110);
		assertEquals("Line", last().getSubtype());
		t.getIbToolArrow().performClick();
		drag(180, 130, 280, 150);
		assertEquals("ClosedArrow", ((LineAnnotation) last()).getEndStyleName());
		t.getIbToolPolygon().performClick();
		ViewerPdfs.tap(view, x(20), y(170));
		ViewerPdfs.tap(view, x(70), y(170));
		ViewerPdfs.doubleTap(view, x(45), y(200));
		assertEquals("Polygon", last().getSubtype());
		assertEquals(3, ((PolylineAnnotation) last()).getVertices().getVertexCount());
		t.getIbToolPolyline().performClick();
		ViewerPdfs.tap(view, x(100), y(170));
		ViewerPdfs.doubleTap(view, x(150), y(200));
		assertEquals("PolyLine", last().getSubtype());
		assertEquals(new RectF(100, 170, 151, 201), rounded(last().getRectangle()));
		t.getIbToolInk().performClick();
		drag(180, 170, 240, 200);
		drag(180, 200, 240, 170);
		// the double tap that ends it is no stroke
		ViewerPdfs.doubleTap(view, x(260), y(230));
		assertEquals(2, ((InkAnnotation) last()).getGestures().getGestureCount());
		t.getIbToolFreeHighlight().performClick();
		drag(20, 220, 120, 220);
		ViewerPdfs.doubleTap(view, x(120), y(220));
		assertTrue(((InkAnnotation) last()).isFreehandIntent());
		t.getIbToolSignature().performClick();
		drag(150, 215, 210, 235);
		ViewerPdfs.doubleTap(view, x(210), y(235));
		assertEquals("Signature", ((InkAnnotation) last()).getSubject());

		// a note, a text box, typewriter text and a callout: their text is typed at once
		t.getIbToolNote().performClick();
		ViewerPdfs.tap(view, x(270), y(20));
		type("A note");
		assertEquals("Text", last().getSubtype());
		assertEquals("A note", last().getContents());
		t.getIbToolFreetext().performClick();
		drag(20, 250, 120, 280);
		type("Boxed");
		assertEquals("Boxed", last().getContents());
		t.getIbToolTypewriter().performClick();
		ViewerPdfs.tap(view, x(150), y(250));
		type("Typed");
		assertTrue(last() instanceof TypewriterAnnotation);
		t.getIbToolCallout().performClick();
		drag(290, 230, 200, 270);
		type("Look");
		assertTrue(last() instanceof CalloutAnnotation);

		// text marked: Hello World highlighted up to the l under the finger (its end at 150.7), drawn yellow;
		// the second line underlined to its end (220.1) by a drag past it; Hello struck out
		t.getIbToolHighlight().performClick();
		drag(45, 30, 150, 30);
		assertEquals("Highlight", ((MarkupAnnotation) last()).getMarkupType());
		assertEquals(150.7, last().getRectangle().right, 0.1);
		AwtCanvas page = new AwtCanvas(300, 400);
		view.getDocument().getPage(0).draw(page, 300, 400, true);
		assertEquals(0xFFFFFF00, page.pixel(120, 43));
		t.getIbToolUnderline().performClick();
		drag(45, 80, 260, 80);
		assertEquals("Underline", ((MarkupAnnotation) last()).getMarkupType());
		assertEquals(220.1, last().getRectangle().right, 0.1);
		t.getIbToolStrikethrough().performClick();
		drag(45, 30, 100, 30);
		assertEquals("StrikeOut", ((MarkupAnnotation) last()).getMarkupType());

		// a stamp chosen from the list, put where the page is tapped
		t.getIbToolStamp().performClick();
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ViewerPdfs.tap(view, x(200), y(290));
		assertEquals("Approved", ((RubberStampAnnotation) last()).getStampName());
		// its saved /Rect on the page too: 50 to 110 points from its foot
		RectF saved = PdfValues.toRectF((PdfArray) ((ActionAnnotation) last()).getDictionary().getResolved("Rect"));
		assertEquals(new RectF(200, 50, last().getRectangle().right, 110), rounded(saved));
		StringBuilder kinds = new StringBuilder();
		for (Annotation a : annots()) {
			kinds.append(a.getSubtype()).append(' ');
			// each one added is drawn with the page from its appearance stream, which paints
			assertTrue(a.getSubtype(), a.getSubtype().equals("Link") || appearance((ActionAnnotation) a).matches("(?s).*\\b([SsfFBb]\\*?|Tj|Do)\\s.*"));
		}
		assertEquals("Link Square Circle Line Line Polygon PolyLine Ink Ink Ink Text FreeText FreeText FreeText Highlight Underline StrikeOut Stamp", kinds.toString().trim());
	}

	@Test
	public void selectsMovesChangesCopiesPastesAndDeletes() throws Exception {
		open(ViewerPdfs.threePages(tmp.getRoot()));
		ToolbarNotes t = (ToolbarNotes) c.getToolbar2().getToolbar();
		t.getIbToolSquare().performClick();
		drag(20, 110, 80, 150);
		final SquareAnnotation square = (SquareAnnotation) last();
		view.clearAnnotationSelection();

		// a tap selects it; a drag from inside moves it 30 points to the right
		ViewerPdfs.tap(view, x(50), y(130));
		assertEquals(square, view.getSelectedAnnotation().get(0).getAnnot());
		drag(50, 130, 80, 130);
		assertEquals(new RectF(50, 110, 110, 150), rounded(square.getRectangle()));
		// a drag by its corner makes it 20 points wider and taller
		drag(110, 150, 130, 170);
		assertEquals(new RectF(50, 110, 130, 170), rounded(square.getRectangle()));

		// a long press opens its menu: properties, where the border gets 5 points wide
		ViewerPdfs.longPress(view, x(90), y(140));
		menu().getListView().performItemClick(null, AnnotContextMenuDialog.PROPERTIES, 0);
		AnnotationPropsDialog props = (AnnotationPropsDialog) ShadowDialog.getLatestDialog();
		assertTrue(props instanceof SquareAnnotDialog);
		props.getEtBorderWidth().setText("5");
		props.getBOk().performClick();
		assertEquals(5, square.getBorderWidth(), 0);

		// copy, then a long press on an empty place of the page pastes it there
		ViewerPdfs.longPress(view, x(90), y(140));
		menu().getListView().performItemClick(null, AnnotContextMenuDialog.COPY, 0);
		ViewerPdfs.longPress(view, x(200), y(250));
		PageContextMenuDialog pageMenu = (PageContextMenuDialog) ShadowDialog.getLatestDialog();
		assertTrue(pageMenu.getTvPaste().isEnabled());
		pageMenu.onItemClick(null, pageMenu.getTvPaste(), 0, 0);
		ViewerPdfs.settle(() -> true);
		assertEquals(3, annots().size());
		Annotation pasted = last();
		assertEquals("Square", pasted.getSubtype());
		assertEquals(200, pasted.getRectangle().left, 1);
		assertEquals(5, pasted.getBorderWidth(), 0);
		assertEquals(pasted, view.getSelectedAnnotation().get(0).getAnnot());

		// delete from the menu of the pasted one
		ViewerPdfs.longPress(view, x(220), y(270));
		menu().getListView().performItemClick(null, AnnotContextMenuDialog.DELETE, 0);
		ViewerPdfs.settle(() -> true);
		assertEquals(2, annots().size());
		assertTrue(view.getSelectedAnnotation().isEmpty());
	}

	private static <T extends View> T find(View root, Class<T> kind) {
		if (kind.isInstance(root))
			return kind.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), kind);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types the name into the save dialog just opened and presses Done. */
	private static void saveUnder(String name) {
		EditText field = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
		field.setText(name);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private void settleSaved(final File file) {
		ViewerPdfs.settle(() -> file.exists() && view.getDocument() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
	}

	@Test
	public void savesSavesAsAddsAPageAndSigns() throws Exception {
		File pdf = ViewerPdfs.threePages(tmp.getRoot());
		open(pdf);
		ToolbarNotes t = (ToolbarNotes) c.getToolbar2().getToolbar();
		t.getIbToolSquare().performClick();
		drag(20, 110, 80, 150);

		// save: the toolbar asks save or save as; save writes the file over
		t.getIbSave().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ViewerPdfs.settle(() -> "Saved as: three.pdf".equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("Square", new PDFDocument(pdf.getPath(), null).getPage(0).getAnnotations().get(1).getSubtype());

		// save as a new name in the same folder: the viewer goes on with the copy
		c.saveAs();
		saveUnder("copy");
		File copy = new File(tmp.getRoot(), "copy.pdf");
		settleSaved(copy);
		assertEquals(copy.getPath(), view.getDocument().getPDFSource().getPath());
		assertEquals(2, new PDFDocument(copy.getPath(), null).getPage(0).getAnnotations().size());

		// a page added at the end, of the size of the last, is shown
		view.addNewPage();
		assertEquals(4, view.getDocument().getPageCount());
		assertEquals(4, c.getDocumentView().getPageCount());
		assertEquals("4 / 4", c.getToolbar2().getTvPages().getText().toString());

		// signing: without a key the view says so; with one, a tap on the field signs a copy
		open(ViewerPdfs.form(tmp.getRoot()));
		ViewerPdfs.tap(view, x(60), y(180));
		assertEquals(StringLookup.getString("nosigningkey"), String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		SigningInformation key = signingKey();
		view.setSigningInformation(key);
		view.clearAnnotationSelection();
		ViewerPdfs.tap(view, x(60), y(180));
		saveUnder("form_signed.pdf");
		File signed = new File(tmp.getRoot(), "form_signed.pdf");
		settleSaved(signed);
		ViewerPdfs.settle(() -> signed.getPath().equals(view.getDocument().getPDFSource().getPath()));
		PDFDocument read = new PDFDocument(signed.getPath(), null);
		read.checkSignatures();
		SignatureWidget field = (SignatureWidget) read.getAcroForm().getField("sign");
		assertTrue(field.hasBeenSigned());
		assertEquals("Test Signer", field.getSignName());

		// a tap on the signed field checks its signature: intact, and the signer trusted
		SignatureSettings.addTrustedCertificate((X509Certificate) key.getSignerCertificate());
		ViewerPdfs.tap(view, x(60), y(180));
		String said = find(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), TextView.class).getText().toString();
		SignatureSettings.getTrustedCertificates().clear();
		assertTrue(said, said.startsWith(StringLookup.getString("SignatureIntact") + "\n" + StringLookup.getString("SignerTrusted")));
	}

	/** A key and a certificate made for the test (signed by itself, valid for a day). */
	private static SigningInformation signingKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		KeyPair keys = g.generateKeyPair();
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=Test Signer");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 3600000),
				new Date(now + 86400000), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
		return new SigningInformation(keys.getPrivate(), new Certificate[] { cert });
	}

	private static AnnotContextMenuDialog menu() {
		return (AnnotContextMenuDialog) ShadowDialog.getLatestDialog();
	}

	private static RectF rounded(RectF r) {
		return new RectF(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
}
