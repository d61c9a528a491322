/*
 * Builds an editing screen for the form fields of the document in the static CURRENT_DOC, with one
 * row per editable field grouped under a header for each page. onCreate walks each page's widget
 * annotations, puts them in the page's tabbing order through the AcroForm, and adds a row view
 * chosen by field type, with page headers and separators, into one vertical container inside a
 * scroll view. Pages are navigated with a side list on large screens at API 11 or later, otherwise
 * with a spinner; both index the same cached header offsets, and updatePageNumber maps the scroll
 * position back to a page. Taps on rows open choice, date, time or date-time pickers whose results
 * go back to the remembered DateField. Back sets RESULT_OK, pushes every row's value on a worker
 * thread, then runs calculations on the UI thread and finishes.
 */
package com.solvalio.notes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdf.form.TextField.FormatType;
import com.solvalio.android.pdf.form.field.CheckBoxFormField;
import com.solvalio.android.pdf.form.field.TextFieldImpl;
import com.solvalio.android.pdf.form.field.RadioButtonField;
import com.solvalio.android.pdf.form.field.BaseFormField;
import com.solvalio.android.pdf.form.field.AcroFormImpl;
import com.solvalio.android.pdf.form.field.ComboBoxFormField;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.fields.ChoiceField2;
import com.solvalio.notes.fields.DateTimeTextField;
import com.solvalio.notes.fields.TextField2;
import com.solvalio.notes.fields.FormScrollView;
import com.solvalio.notes.fields.CustomChoiceDialog;
import com.solvalio.notes.fields.CheckBoxField2;
import com.solvalio.notes.fields.FormFieldRow;
import com.solvalio.notes.fields.DateField;
import com.solvalio.notes.fields.ChoiceDialog;
import com.solvalio.notes.fields.ComboBoxField;
import com.solvalio.notes.fields.ListBoxField;
import com.solvalio.notes.javascript.DateTimeField.JSFormatType;
import com.solvalio.notes.javascript.dialogs.DateTimePickerListener;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.dialogs.DateTimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class FormFillActivity extends Activity implements DialogInterface.OnDismissListener, View.OnTouchListener, GestureDetector.OnGestureListener, View.OnKeyListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DateTimePickerDialog.DateTimeSetListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{
	/**
	 * Must be set before the activity starts: onCreate dereferences it at once, and
	 * recalculateFields copies it into a local for the worker thread.
	 */
	public static PDFDocument CURRENT_DOC;

	private GestureDetector gestureDetector;
	private LinearLayout fieldContainer;

	private ScrollView scrollView;
	private Spinner pageSpinner;
	/**
	 * Scroll position taken when a choice dialog opens and restored in onDismiss.
	 */
	private int savedScrollY;

	/**
	 * The DateField whose picker was opened last; onDateSet, onTimeSet and onDateTimeChanged write
	 * into it, so showDatePicker must run before any of those callbacks.
	 */
	private DateField dateWidget;
	/**
	 * Set by onTouch and read by onSingleTapUp, so it holds whichever view this activity last
	 * received a touch for.
	 */
	private View touchedView;
	private MenuItem discardItem;
	private MenuItem resetItem;
	private ListView pageList;
	/**
	 * Index of the highlighted row in the side list; -1 until populatePageList selects row 0, and
	 * read by the adapter's getView to paint that row.
	 */
	private int selectedPage = -1;
	/**
	 * Top of each page header in fieldContainer, built once by cachePageOffsets; index i lines up
	 * with pageTitles and the list or spinner position i.
	 */
	private List<Integer> pageOffsets;
	/**
	 * One-shot flag that makes the next selection reaction skip its work, so a programmatic or
	 * clicked selection is not immediately overridden by the other path.
	 */
	private boolean ignoreSelection;
	/**
	 * One title per page header, appended in the same order the headers are added to
	 * fieldContainer.
	 */
	private List<CharSequence> pageTitles;

	private static final int spinnerBackgroundColor = android.graphics.Color.parseColor("#AAAAAA");
	private static final int listBackgroundColor = android.graphics.Color.parseColor("#dbdbdb");

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity is its own gesture listener; only onSingleTapUp does any work.
		gestureDetector = new GestureDetector(this);
		if (isListLayoutSupported())
		{
			setContentView(buildListLayout());
			pageList = getPageList();
			pageList.setOnItemClickListener(this);
			// Sizes the list against the window; onConfigurationChanged repeats this.
			sizePageList();
		} else
			setContentView(buildSpinnerLayout());
		pageTitles = new ArrayList<CharSequence>();
		((FormScrollView)scrollView).setFormFillActivity(this);

		AcroFormImpl acroForm = CURRENT_DOC.getAcroForm();

		try
		{
			for (int ip = 0; ip < CURRENT_DOC.getPageCount(); ip++)
			{
				Vector<BaseFormField> fields = new Vector<BaseFormField>();
				Vector<WidgetAnnotation> widg = new Vector<WidgetAnnotation>();
				Vector<Annotation> annots = CURRENT_DOC.getPage(ip).getAnnotations();
				for (Annotation a : annots)
					if (a instanceof WidgetAnnotation)
						widg.add((WidgetAnnotation) a);

				if (widg.size() > 0)
				{
					// Several widgets can belong to one field, so the contains check keeps each
					// field once, in the order of its first widget.
					Vector<WidgetAnnotation> fil = acroForm.filterWidgets(widg, CURRENT_DOC.getPage(ip).getTabbingOrder());
					for (WidgetAnnotation w : fil)
						if (!fields.contains(w.getField()))
							fields.add((BaseFormField) w.getField());
				}

				if (fields.size() > 0)
				{
					// The header is added lazily before the first editable field, so a page whose
					// fields are all read-only gets no header and no title.
					boolean addedPageHeader = false;
					boolean firstPageHeader = true;
					for (int j = 0; j < fields.size(); j++)
					{
						if (fields.get(j).isReadOnly())
							continue;

						if (!addedPageHeader)
						{
							addPageHeader(ip, firstPageHeader);
							addedPageHeader = true;
							firstPageHeader = false;
						}

						// add field to gui
						addFieldWidget(fields.get(j), j == fields.size() - 1);
					}
				}
			}

			// Runs after every page is processed so the list adapter sees all titles.
			populatePageList();
		} catch (PDFException e)
		{
			// A PDFException stops the remaining pages; rows already added stay on screen, but
			// populatePageList is skipped.
			ViewUtils.showError(this, e);
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (pageList == null)
		{
			// Spinner mode only: pageTitles was filled in onCreate, so the adapter is attached
			// here with all titles present.
			ArrayAdapter<CharSequence> adp = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, pageTitles);
			adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			pageSpinner.setAdapter(adp);
			pageSpinner.setOnItemSelectedListener(this);
		}
	}

	@SuppressLint("NewApi")
	private void populatePageList()
	{
		if (isListLayoutSupported())
		{
			// The activated layout used for rows needs API 11, which isListLayoutSupported
			// guarantees.
			pageList.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_activated_1, pageTitles)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View v = super.getView(position, convertView, parent);
					// Rows are recycled, so unselected rows must be reset to 0, which is
					// transparent, or they would keep an old highlight.
					v.setBackgroundColor(selectedPage == position ? 0xa0FF8000 : 0);
					return v;
				}
			});
			if (pageTitles.size() > 0)
			{
				pageList.setItemChecked(0, true);
				selectedPage = 0;
			}
		}
	}

	private void addFieldWidget(BaseFormField field, boolean last)
	{
		// Field types not matched below leave ffr null, and such fields get no row at all.
		FormFieldRow ffr = null;
		if (field instanceof TextFieldImpl)
		{
			TextFieldImpl tf = (TextFieldImpl) field;

			FormatType ft = tf.getFormatType();
			// Fields with a PDF date or time format get a DateField; other text fields with a
			// date-time script format get a DateTimeTextField.
			if (ft == FormatType.DATE || ft == FormatType.DATETIME || ft == FormatType.TIME)
				ffr = new DateField(getApplicationContext());
			else if (tf.isDateTimeFormat())
				ffr = new DateTimeTextField(getApplicationContext());
			else
				ffr = new TextField2(getApplicationContext());
		} else if (field instanceof CheckBoxFormField)
			ffr = new CheckBoxField2(getApplicationContext());
		else if (field instanceof ComboBoxFormField)
			ffr = new ComboBoxField(getApplicationContext());
		else if (field instanceof RadioButtonField)
			ffr = new ListBoxField(getApplicationContext());

		if (ffr != null)
		{
			ffr.setField(field, this);
			fieldContainer.addView(ffr);
			if (!last)
				fieldContainer.addView(new SeparatorView(this));

			// Numeric text fields route touches to this activity so a tap can install a
			// digits-only key listener in onSingleTapUp.
			if (field instanceof TextFieldImpl && ((TextFieldImpl)field).getJSFormat() == JSFormatType.NUMERIC)
				((TextField2)ffr).getEtValue().setOnTouchListener(this);
		}
	}

	private class SeparatorView extends View
	{
		public SeparatorView(Context context)
		{
			super(context);
			setBackgroundColor(android.graphics.Color.LTGRAY);
			// A 1-pixel light grey line with a 4dp top margin.
			int tm = ViewUtils.dpToPx(4, FormFillActivity.this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			lp.setMargins(0, tm, 0, 0);
			setLayoutParams(lp);
		}
	}

	private void addPageHeader(int pageIndex, boolean first)
	{
		// Page numbers are shown 1-based, e.g. index 0 gives the looked-up "page" label followed
		// by " 1".
		String title = StringLookup.get("page") + " " + (pageIndex + 1);
		CheckedTextView tv = new CheckedTextView(getApplicationContext());
		tv.setBackgroundColor(android.graphics.Color.parseColor("#CCCCCC"));
		tv.setTextColor(android.graphics.Color.parseColor("#000000"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		tv.setPadding(ViewUtils.dpToPx(20, this), ViewUtils.dpToPx(1, this), 0, ViewUtils.dpToPx(1, this));
		tv.setText(title);

		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.bottomMargin = ViewUtils.dpToPx(10, this);
		// Every header except the first gets a 10dp top margin matching its bottom margin.
		if (!first)
			ll.topMargin = ll.bottomMargin;
		tv.setLayoutParams(ll);
		fieldContainer.addView(tv);
		pageTitles.add(title);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Enter released in an EditText opens the choice editor for its parent row; this assumes
		// the parent is a FormFieldRow, and showEditor casts it to ChoiceField2. Returning false
		// keeps default key handling.
		if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER && v instanceof EditText)
			showEditor((FormFieldRow) v.getParent());
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items are added without ids, so onOptionsItemSelected matches them by reference.
		discardItem = menu.add(getDiscardChangesLabel());
		discardItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		resetItem = menu.add(getResetFieldsLabel());
		resetItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if ( item == discardItem )
			cancelForm();
		else if ( item == resetItem )
			resetFields();
		else if ( item.getItemId() == android.R.id.home)
		    onBackPressed();

		// Reports every item as handled, including ones not matched above.
		return true;
	}

	private ScrollView getScrollView()
	{
		// The view getters each create their view once, so onCreate and the layout builders share
		// the same instances.
		if (scrollView == null)
		{
			scrollView = new FormScrollView(this, null);
			scrollView.setFillViewport(true);
			scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			scrollView.addView(getFieldContainer());
		}
		return scrollView;
	}

	private ListView getPageList()
	{
		if (pageList == null)
		{
			pageList = new ListView(this);
			pageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			pageList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pageList.setBackgroundDrawable(createBackground());
		}
		return pageList;
	}

	private Drawable createBackground()
	{
		return new PaintDrawable(listBackgroundColor);
	}
	
	private Spinner getPageSpinner()
	{
		if (pageSpinner == null)
		{
			pageSpinner = new Spinner(this);
			// Fixed at 150dp wide.
			pageSpinner.setLayoutParams(new RelativeLayout.LayoutParams(ViewUtils.dpToPx(150, this), ViewGroup.LayoutParams.MATCH_PARENT));
			pageSpinner.setBackgroundColor(spinnerBackgroundColor);
		}
		return pageSpinner;
	}

	private LinearLayout getFieldContainer()
	{
		if (fieldContainer == null)
		{
			fieldContainer = new LinearLayout(this);
			fieldContainer.setOrientation(LinearLayout.VERTICAL);
			fieldContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return fieldContainer;
	}

	private View buildSpinnerLayout()
	{
		LinearLayout l = new LinearLayout(this);

		LinearLayout lp = new LinearLayout(this);
		lp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lp.setBackgroundColor(spinnerBackgroundColor);
		lp.addView(getPageSpinner());

		l.addView(lp);
		l.addView(getScrollView());
		l.setOrientation(LinearLayout.VERTICAL);
		return l;
	}

	private LinearLayout buildListLayout()
	{
		LinearLayout l = new LinearLayout(this);
		l.addView(getPageList());
		l.addView(getScrollView());
		return l;
	}

	protected String getDiscardChangesLabel()
	{
		return StringLookup.get("discardchanges");
	}
	
	protected String getResetFieldsLabel()
	{
		return StringLookup.get("resetfields");
	}

	private boolean isListLayoutSupported()
	{
		// The side list depends on API 11 list features such as the activated row layout.
		if (Build.VERSION.SDK_INT < 11)
			return false;

		return ViewUtils.isLargeScreen(this);
	}

	private void cancelForm()
	{
		// Leaves without the recalculation that onBackPressed runs.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private void resetFields()
	{
		try
		{
			// The first row that throws stops the loop; later rows keep their values and the error
			// is shown.
			for (int i = 0; i < fieldContainer.getChildCount(); i++)
				if (fieldContainer.getChildAt(i) instanceof FormFieldRow)
					((FormFieldRow)fieldContainer.getChildAt(i)).reset();
		} catch (Exception e)
		{
			ViewUtils.showError(this, e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Checks run in order: choice rows, date rows, script date-time rows, then numeric text
		// rows.
		if (touchedView.getParent() instanceof FormFieldRow)
		{
			FormFieldRow ffr = (FormFieldRow) touchedView.getParent();
			// Tells the container this row now holds focus.
			ffr.getParent().requestChildFocus(ffr, ffr);
			if (ffr instanceof ChoiceField2)
				showEditor((ChoiceField2) ffr);
			else if (ffr instanceof DateField)
				showDatePicker((DateField) ffr);
			else if (ffr instanceof DateTimeTextField)
			{
				DateTimeTextField dtf = (DateTimeTextField) ffr;
				TextFieldImpl tf = (TextFieldImpl) dtf.getField();
				// The date-time picker is shown only when the document has a script handler and
				// the field has a date-time format.
				if (tf.getDocument().getDocument().getJSHandler() != null && tf.isDateTimeFormat())
					new DateTimePickerListener(dtf, this).showDateTimePickerDialog(dtf.getCachedCalendar());
			} else if (hasNumericJsHandler(ffr))
				((TextField2)ffr).getEtValue().setKeyListener(new DigitsKeyListener(true, true));
		}
		// Returns false so the tap is not consumed.
		return false;
	}

	private boolean hasNumericJsHandler(FormFieldRow ffr)
	{
		return ffr instanceof TextField2 && ((TextFieldImpl)ffr.getField()).getDocument().getDocument().getJSHandler() != null && ((TextFieldImpl)ffr.getField()).getJSFormat() == JSFormatType.NUMERIC;
	}

	private void showEditor(FormFieldRow ffr)
	{
		Dialog dialog;
		// Editable combo boxes get CustomChoiceDialog and all others get ChoiceDialog; both
		// require the row to be a ChoiceField2.
		if (ffr.getField() instanceof ComboBoxFormField && ((ComboBoxFormField) ffr.getField()).isEditable())
			dialog = new CustomChoiceDialog(this, (ChoiceField2) ffr);
		else
			dialog = new ChoiceDialog(this, (ChoiceField2) ffr);

		savedScrollY = scrollView.getScrollY();
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	private void showDatePicker(DateField dateField)
	{
		dateWidget = dateField;
		Calendar c = dateField.getDate();
		FormatType ft = dateField.getField().getFormatType();

		// Calendar.HOUR runs 0 to 11, so 12 is added for PM, e.g. 3 PM gives 3 + 12 = 15 for the
		// picker.
		int hour = c.get(Calendar.HOUR);
		if (c.get(Calendar.AM_PM) == Calendar.PM)
			hour = hour + 12;

		// Format types other than these three open no dialog.
		if (ft == FormatType.DATE)
			new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
		else if (ft == FormatType.TIME)
		{
			TimePickerDialog dlg = new TimePickerDialog(this, this, hour, c.get(Calendar.MINUTE), false);
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		} else if (ft == FormatType.DATETIME)
			new DateTimePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hour, c.get(Calendar.MINUTE)).show();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		scrollView.scrollTo(0, savedScrollY);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		touchedView = v;
		// The detector's onDown returns false, so this mostly returns false and the touched view
		// still handles the event itself.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		try
		{
			// The date picker gives only a date, so the time parts are passed as 0; the month is
			// 0-based as DatePicker reports it.
			dateWidget.setDate(year, monthOfYear, dayOfMonth, 0, 0);
		} catch (PDFException e)
		{
			ViewUtils.showError(this, e);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		try
		{
			// Only the time is picked here, so the date parts are passed as 0.
			dateWidget.setDate(0, 0, 0, hourOfDay, minute);
		} catch (PDFException e)
		{
			ViewUtils.showError(this, e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Set even when the page is unchanged, so the next selectPage call keeps the clicked row
		// checked instead of recomputing it from the scroll midpoint.
		ignoreSelection = true;
		if (position != selectedPage)
		{
			cachePageOffsets();
			selectedPage = position;
			scrollView.scrollTo(0, pageOffsets.get(position));
			((ArrayAdapter<?>) pageList.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// A flag set by selectPage for a programmatic change is used up here without scrolling, so
		// the view does not jump back to the header.
		cachePageOffsets();
		if (ignoreSelection)
			ignoreSelection = false;
		else
			scrollView.scrollTo(0, pageOffsets.get(position));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	public void updatePageNumber()
	{
		cachePageOffsets();
		// The page is the last header whose top is at or above the viewport's midpoint, e.g.
		// offsets 0, 800, 1600 with scrollY 500 and height 800 give midpoint 900 and page 1.
		int midPoint = scrollView.getScrollY() + scrollView.getHeight() / 2;
		int ip = 0;
		for (int i = 1; i < pageOffsets.size() && pageOffsets.get(i) <= midPoint; i++)
			ip = i;
		selectPage(ip);
	}

	@SuppressLint("NewApi")
	private void selectPage(int position)
	{
		if (pageList == null)
		{
			// The flag is set only when the position changes, because Spinner does not report
			// reselecting its current item and the flag would never be used up.
			if (pageSpinner.getSelectedItemPosition() != position)
			{
				ignoreSelection = true;
				pageSpinner.setSelection(position);
			}
		} else
		{
			// In list mode, a click has already chosen the page, so one scroll-driven update is
			// skipped.
			if (ignoreSelection)
				ignoreSelection = false;
			else
			{
					int curSel = pageList.getCheckedItemPosition();
					if (curSel != position)
					{
						// The list is single-choice; the old row is unchecked first, and -1 means
						// nothing is checked yet.
						if (curSel >= 0)
							pageList.setItemChecked(curSel, false);
						selectedPage = position;
						pageList.setItemChecked(position, true);
					}
			}
		}
	}

	private void cachePageOffsets()
	{
		// Tops are read once and kept, so this relies on the container having been laid out before
		// the first call.
		if (pageOffsets == null)
		{
			pageOffsets = new ArrayList<Integer>();
			for (int i = 0; i < fieldContainer.getChildCount(); i++)
				if (fieldContainer.getChildAt(i) instanceof TextView)
					pageOffsets.add(fieldContainer.getChildAt(i).getTop());
		}
	}

	private void recalculateFields()
	{
		final PDFDocument doc = CURRENT_DOC;
		Runnable theRunnable = new Runnable()
		{
			public void run()
			{
				// One-element arrays let the inner classes share mutable values: state is the
				// handshake passed to updateWidget, and failure keeps the last PDFException.
				final Integer state[] = new Integer[] { 0 };
				final PDFException failure[] = new PDFException[1];

				// update fields
				for (int i = 0; i < fieldContainer.getChildCount(); i++)
				{
					View v = fieldContainer.getChildAt(i);
					if (v instanceof FormFieldRow)
					{
						// Reset for each row so the wait below watches only this row's update.
						state[0] = 0;

						try
						{
							((FormFieldRow)v).updateWidget(state);

							long t0 = System.currentTimeMillis();

							// Polls every 25ms for state[0] to become 1, giving up after 3000ms or
							// on interrupt and moving to the next row.
							while (state[0] != 1)
							{
								if (System.currentTimeMillis() - t0 < 3000)
								{
									try
									{
										Thread.sleep(25);
									} catch (InterruptedException e)
									{
										break;
									}
								} else
									break;
							}
						} catch (PDFException e)
						{
							e.printStackTrace();
							// The loop keeps going after a failure, so later rows are still
							// updated and only the last error is kept.
							failure[0] = e;
						}
					}
				}

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Calculations run on the UI thread once every row has been processed; on
						// error the activity stays open and shows it, otherwise it finishes.
						doc.calculateNow(null);
						if (failure[0] != null)
							ViewUtils.showError(FormFillActivity.this, failure[0]);
						else
							finish();
					}
				});
			}
		};

		// Without a field container there is nothing to write back, so the activity finishes at
		// once.
		if (fieldContainer != null)
		{
			Thread t = new Thread(theRunnable);
			t.start();
		} else
			finish();
	}

	@Override
	public void onDateTimeChanged(int year, int months, int days, int hour, int minutes)
	{
		try
		{
			dateWidget.setDate(year, months, days, hour, minutes);
		} catch (PDFException e)
		{
			ViewUtils.showError(this, e);
		}
	}

	@Override
	public void onBackPressed()
	{
		// finishes once every value is written and the calculations have run
		setResult(Activity.RESULT_OK);
		// super.onBackPressed is not called, so recalculateFields is what finishes the activity.
		recalculateFields();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (pageList != null)
			sizePageList();
	}

	private void sizePageList()
	{
		// Fits the page list to the window using a fraction of 0.25.
		ViewUtils.fitToWindow(pageList, getWindow(), 0.25f);
	}
}
