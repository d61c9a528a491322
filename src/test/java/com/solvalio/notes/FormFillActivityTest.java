/*
 * Drives FormFillActivity under Robolectric on the two-page form from ExamplePdfs; each test sets
 * the static CURRENT_DOC before building the activity. Helpers walk the view tree to find widgets
 * and list the rows inside the ScrollView's first child. They also send a touch down and up
 * through the activity as its OnTouchListener, pick an option in the latest dialog, and read a
 * field's value by reflection. Tests edit rows, use page navigation and the pickers, and finish
 * through Back or the menu. They then check the result code and which values reached the document
 * and a saved copy.
 */
package com.solvalio.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvalio.android.pdf.TestPdfs;
import com.solvalio.android.pdf.form.field.AcroFormImpl;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.fields.CheckBoxField2;
import com.solvalio.notes.fields.ChoiceField2;
import com.solvalio.notes.fields.FormFieldRow;
import com.solvalio.notes.fields.TextField2;
import com.solvalio.viewer.dialogs.DateTimePickerDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Filling a form as a list of fields: rows, page navigation, editors, Back, Discard, Reset, and the host's save. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormFillActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Polls at most 250 times, 20 ms apart (about 5 s), running the main looper each round so
	 * posted work can complete. When time runs out it returns without throwing, and the assertion
	 * that follows reports the failure.
	 */
	static void settle(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 250 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Depth-first search that checks a view before its children and returns the first match, or
	 * null when none is found.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The rows and page headers of the screen, in order. */
	static List<View> rows(Activity a) {
		// Expects the first ScrollView found to hold one container whose direct children are the
		// page headers (TextView) and the field rows; other children are skipped.
		ViewGroup container = (ViewGroup) find(a.getWindow().getDecorView(), ScrollView.class).getChildAt(0);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof TextView || container.getChildAt(i) instanceof FormFieldRow)
				rows.add(container.getChildAt(i));
		return rows;
	}

	static String describe(List<View> rows) {
		StringBuilder s = new StringBuilder();
		// A header shows as its text, and a row as its class name plus the text of its first
		// child. Every item ends with ", ", so expected strings carry a trailing comma and space.
		for (View v : rows)
			s.append(v instanceof TextView ? ((TextView) v).getText() : v.getClass().getSimpleName() + ":" + ((TextView) ((ViewGroup) v).getChildAt(0)).getText())
					.append(", ");
		return s.toString();
	}

	/** A tap as a finger gives it: down and up at one point. */
	static void tap(Activity a, View v) {
		// Both events share down time t, and the up arrives 50 ms later at the same point (5, 5).
		// idle then runs whatever the touch posted, such as opening a dialog.
		long t = SystemClock.uptimeMillis();
		((View.OnTouchListener) a).onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		((View.OnTouchListener) a).onTouch(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an option in the choice dialog that is showing. */
	static void choose(String option) {
		// Clicks the option's adapter position in the most recently shown dialog; getPosition
		// gives -1 for an option that is not listed.
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		int i = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition(option);
		list.performItemClick(null, i, i);
	}

	static String value(AcroFormImpl form, String name) throws Exception {
		Object field = form.getField(name);
		// getValue is looked up on the runtime class of the field, and its result is cast to
		// String, which may be null.
		return (String) field.getClass().getMethod("getValue").invoke(field);
	}

	PDFDocument open(File f) throws Exception {
		PDFDocument doc = new PDFDocument(f.getPath(), null);
		// Attaches a fully set-up plain Activity to the document before the tests use its form.
		doc.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		return doc;
	}

	@Test
	public void backWritesTheRowsIntoTheDocument() throws Exception {
		PDFDocument doc = open(TestPdfs.write(tmp.getRoot(), "form.pdf", ExamplePdfs.form()));
		FormFillActivity.CURRENT_DOC = doc;
		final FormFillActivity a = Robolectric.buildActivity(FormFillActivity.class).setup().get();
		List<View> rows = rows(a);
		// The push button and signature field get no rows, and indices 0 and 6 are page headers.
		// Field rows are therefore 1 to 5 and 7 to 9, which the index-based casts below rely on.
		assertEquals("Page 1, TextField2:Your name, TextField2:price, TextField2:qty, DateTimeTextField:when, CheckBoxField2:agree, "
				+ "Page 2, ComboBoxField:color, ListBoxField:size, DateField:due, ", describe(rows));

		// page navigation: page 2 in the page list scrolls to it, scrolling back to the top selects page 1
		Spinner pages = find(a.getWindow().getDecorView(), Spinner.class);
		ScrollView scroller = find(a.getWindow().getDecorView(), ScrollView.class);
		// Picking page 2 must scroll down; scrolling back to the top must move the spinner back to
		// page 1 without any selection call.
		pages.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scroller.getScrollY() > 0);
		scroller.scrollTo(0, 0);
		assertEquals(0, pages.getSelectedItemPosition());

		((TextField2) rows.get(1)).getEtValue().setText("Ann");
		((TextField2) rows.get(2)).getEtValue().setText("12.5");
		((TextField2) rows.get(3)).getEtValue().setText("4");
		// Clicking the check box row toggles it from the file's Off to checked.
		rows.get(5).performClick();
		assertTrue(((CheckBoxField2) rows.get(5)).getCbValue().isChecked());
		tap(a, ((ChoiceField2) rows.get(7)).getEtValue());
		choose("Blue");
		tap(a, ((ChoiceField2) rows.get(8)).getEtValue());
		choose("S");
		// The radio group appears as a list-box row; after choosing S, both its selection and its
		// displayed first item are S.
		assertEquals("[S]", ((ChoiceField2) rows.get(8)).getSelectedValues().toString());
		assertEquals("S", ((ChoiceField2) rows.get(8)).getEtValue().getAdapter().getItem(0));

		// the date editor of the XFA date field, the date-and-time editor of the scripted field
		tap(a, ((ViewGroup) rows.get(9)).getChildAt(1));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 11 is December, shown as 12/24/2026.
		date.getDatePicker().updateDate(2026, 11, 24);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12/24/2026", ((TextView) ((ViewGroup) rows.get(9)).getChildAt(1)).getText().toString());
		tap(a, ((TextField2) rows.get(4)).getEtValue());
		DateTimePickerDialog when = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
		when.getDatePicker().updateDate(2026, 11, 24);
		// 24-hour 14:30 matches the HH:MM part of the field's date-and-time format.
		when.getTimePicker().setHour(14);
		when.getTimePicker().setMinute(30);
		when.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12/24/2026 14:30", ((TextField2) rows.get(4)).getEtValue().getText().toString());

		// settle waits for the finish, because it may come from work that Back posts.
		a.onBackPressed();
		settle(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		AcroFormImpl form = doc.getAcroForm();
		// total is calculated as price times qty, 12.5 * 4 = 50, and may settle after the activity
		// finishes, hence a second wait.
		settle(() -> "50".equals(value(form, "total")));

		// the host saves: the values are in the file
		File out = new File(tmp.getRoot(), "filled.pdf");
		doc.saveCopy(out.getPath());
		AcroFormImpl saved = open(out).getAcroForm();
		// The open form and the reopened saved copy must both hold every edited value; agree reads
		// Yes, the on-state name in its appearance.
		for (AcroFormImpl f : new AcroFormImpl[] { form, saved })
			assertEquals("Ann 12.5 4 50 12/24/2026 14:30 Yes Blue S 12/24/2026", value(f, "name") + " " + value(f, "price") + " " + value(f, "qty") + " "
					+ value(f, "total") + " " + value(f, "when") + " " + value(f, "agree") + " " + value(f, "color") + " " + value(f, "size") + " "
					+ value(f, "due"));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensListThePagesBeside() throws Exception {
		FormFillActivity.CURRENT_DOC = open(TestPdfs.write(tmp.getRoot(), "form.pdf", ExamplePdfs.form()));
		FormFillActivity a = Robolectric.buildActivity(FormFillActivity.class).setup().get();
		ListView pages = find(a.getWindow().getDecorView(), ListView.class);
		assertEquals(2, pages.getCount());
		// On a large screen the page list takes a quarter of the display width, rounded to whole
		// pixels.
		assertEquals(Math.round(a.getResources().getDisplayMetrics().widthPixels * 0.25f), pages.getLayoutParams().width);
		ScrollView scroller = find(a.getWindow().getDecorView(), ScrollView.class);
		// Clicking page 2 in the side list scrolls down and marks that row checked.
		pages.performItemClick(null, 1, 1);
		assertTrue(scroller.getScrollY() > 0);
		assertEquals(1, pages.getCheckedItemPosition());
	}

	@Test
	public void resetEmptiesTheRowsAndDiscardLeavesTheDocument() throws Exception {
		PDFDocument doc = open(TestPdfs.write(tmp.getRoot(), "form.pdf", ExamplePdfs.form()));
		FormFillActivity.CURRENT_DOC = doc;
		FormFillActivity a = Robolectric.buildActivity(FormFillActivity.class).setup().get();
		List<View> rows = rows(a);
		((TextField2) rows.get(1)).getEtValue().setText("Bob");
		rows.get(5).performClick();

		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The titles pin the menu order: item 0 is Discard changes and item 1 is Reset fields.
		assertEquals("Reset fields", menu.getItem(1).getTitle());
		a.onOptionsItemSelected(menu.getItem(1));
		assertEquals("", ((TextField2) rows.get(1)).getEtValue().getText().toString());
		// qty had the value 1 in the file and is still emptied, so Reset clears text rows instead
		// of restoring the file's values.
		assertEquals("", ((TextField2) rows.get(3)).getEtValue().getText().toString());
		assertFalse(((CheckBoxField2) rows.get(5)).getCbValue().isChecked());
		// the combo goes back to its default value, the radio group to none
		assertEquals("Red", ((ChoiceField2) rows.get(7)).getEtValue().getAdapter().getItem(0));
		assertEquals("<none selected>", ((ChoiceField2) rows.get(8)).getEtValue().getAdapter().getItem(0));

		assertEquals("Discard changes", menu.getItem(0).getTitle());
		// Discard finishes at once, without settle, and reports RESULT_CANCELED.
		a.onOptionsItemSelected(menu.getItem(0));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		AcroFormImpl form = doc.getAcroForm();
		// The document keeps the file's values: name unset, qty 1, agree Off, color Green, size M.
		// Neither the edits nor the reset reached it.
		assertNull(value(form, "name"));
		assertEquals("1 Off Green M", value(form, "qty") + " " + value(form, "agree") + " " + value(form, "color") + " " + value(form, "size"));
	}
}
