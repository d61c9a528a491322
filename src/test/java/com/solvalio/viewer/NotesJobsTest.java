package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.CalloutAnnotation;
import com.solvalio.android.pdf.annotations.markup.InkAnnotation;
import com.solvalio.android.pdf.annotations.markup.LineAnnotation;
import com.solvalio.android.pdf.annotations.markup.MarkupAnnotation;
import com.solvalio.android.pdf.annotations.markup.PolylineAnnotation;
import com.solvalio.android.pdf.annotations.markup.RubberStampAnnotation;
import com.solvalio.android.pdf.annotations.markup.TypewriterAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.views.ToolbarNotes;

import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.views.annotcomps.fields.ChoiceFieldComponent;
import com.solvalio.notes.views.annotcomps.fields.TextFieldComponent;
import com.solvalio.viewer.gesture.DocumentController;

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
		ViewerPdfs.settle(() -> "6".equals(value("total")));
		assertEquals("3", value("qty"));
		// the field's appearance, which its tile is drawn from, shows the new value
		PDFStream ap = (PDFStream) ((PdfDictionary) qty.getWidget().getDictionary().getResolved("AP")).getResolved("N");
		assertTrue(new String(ap.getBytes(), "ISO-8859-1").contains("(3) Tj"));

		// a tap ticks the check box; a tap on the combo shows its options, and Blue is picked
		ViewerPdfs.tap(view, x(157), y(52));
		ViewerPdfs.settle(() -> "Yes".equals(value("agree")));
		ViewerPdfs.tap(view, x(200), y(80));
		ChoiceFieldComponent color = (ChoiceFieldComponent) view.getSelectedAnnotation().get(0);
		org.robolectric.Shadows.shadowOf(color.getDialog()).clickOnItem(2);
		ViewerPdfs.settle(() -> "Blue".equals(value("color")));

		// total is read only: a tap opens no editor
		ViewerPdfs.tap(view, x(60), y(110));
		assertEquals(null, ((TextFieldComponent) view.getSelectedAnnotation().get(0)).getEditor());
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
		t.getIbToolInk().performClick();
		drag(180, 170, 240, 200);
		drag(180, 200, 240, 170);
		t.getIbToolInk().performClick();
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

		// text marked: Hello World highlighted and struck out, the second line underlined
		t.getIbToolHighlight().performClick();
		drag(45, 30, 150, 30);
		assertEquals("Highlight", ((MarkupAnnotation) last()).getMarkupType());
		t.getIbToolUnderline().performClick();
		drag(45, 80, 200, 80);
		assertEquals("Underline", ((MarkupAnnotation) last()).getMarkupType());
		t.getIbToolStrikethrough().performClick();
		drag(45, 30, 100, 30);
		assertEquals("StrikeOut", ((MarkupAnnotation) last()).getMarkupType());

		// a stamp chosen from the list, put where the page is tapped
		t.getIbToolStamp().performClick();
		org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ViewerPdfs.tap(view, x(200), y(290));
		assertEquals("Approved", ((RubberStampAnnotation) last()).getStampName());
		StringBuilder kinds = new StringBuilder();
		for (Annotation a : annots()) {
			kinds.append(a.getSubtype()).append(' ');
			// each one added is drawn with the page from its appearance stream
			assertTrue(a.getSubtype(), a.getSubtype().equals("Link") || ((ActionAnnotation) a).getDictionary().getResolved("AP") != null);
		}
		assertEquals("Link Square Circle Line Line Polygon PolyLine Ink Ink Ink Text FreeText FreeText FreeText Highlight Underline StrikeOut Stamp", kinds.toString().trim());
	}

	private static RectF rounded(RectF r) {
		return new RectF(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
}
