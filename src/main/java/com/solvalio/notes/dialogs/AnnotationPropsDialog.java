/*
 * Builds a two-tab dialog for one annotation component: editable colour, line width and
 * transparency (or a subclass's own pane), and the annotation's text. The constructor builds the
 * views, then initProps copies the annotation's current values into them and records each in an
 * init field. On OK, updateAnnot compares each field with its recorded value and writes only
 * changed ones into the annotation. If any changed, the component is laid out again and its page
 * view refreshed. updateAnnotDefaults then runs and the dialog closes. Widgets come from lazy
 * getters, so each is built once however often it is asked for.
 */
package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.BaseAnnotation;
import com.solvalio.android.pdf.annotations.markup.ContentsAnnotation;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.dialogs.colors.ColorPickerDialog;
import com.solvalio.notes.views.buttons.ColorButton;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The properties of an annotation in two tabs: its properties (by default colour, line width and
 * transparency; subclasses give their own pane) and its text. OK writes what changed into the
 * annotation, draws its page again and, for the settings of its kind, keeps the values as the
 * defaults of new ones.
 */
public abstract class AnnotationPropsDialog extends Dialog implements View.OnClickListener {
	/**
	 * Cast from the component's annotation, so the component must hold an ActionAnnotation.
	 */
	protected final ActionAnnotation m_Annot;
	protected final AnnotComponent m_Comp;
	protected final boolean mJustAdded;
	protected Button bOk;
	protected ViewGroup vgPropsPane;
	/**
	 * 8 dp converted to pixels once, used as the row padding.
	 */
	protected final int mTabPadding;
	protected EditText etContents, etBorderWidth, etTransparency;
	protected ColorButton bColor;
	/**
	 * The init fields hold the values shown when the dialog opened, the baseline updateAnnot
	 * compares against. mNewColor starts equal to initColor and changes only when the colour
	 * picker returns a colour.
	 */
	protected int initBorderWidth, initColor, mNewColor, initTransparency;
	protected String initContents;
	private TabHost tabs;

	public AnnotationPropsDialog(Activity activity, AnnotComponent comp, boolean bJustAdded) {
		super(activity);
		setOwnerActivity(activity);
		m_Comp = comp;
		m_Annot = (ActionAnnotation) comp.getAnnot();
		mJustAdded = bJustAdded;
		mTabPadding = ViewUtils.dpToPx(8, activity);
		// Falls back to the subtype when the annotation has no subject.
		setTitle(m_Annot.getSubject() != null ? m_Annot.getSubject() : m_Annot.getSubtype());
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setMinimumWidth(getMinWidth());
		// getPropsPane is called here, during this constructor. A subclass override therefore runs
		// before the subclass's own field initializers and constructor body.
		root.addView(buildTabs());
		// an annotation just drawn opens on its text, to be typed
		if (mJustAdded)
			tabs.setCurrentTab(1);
		root.addView(getBOk(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
		// Runs only after the views exist, since it fills them.
		initProps();
	}

	private TabHost buildTabs() {
		TabWidget widget = new TabWidget(getContext());
		// TabHost.setup finds the tab widget and the content frame by these framework ids, so both
		// ids are required.
		widget.setId(android.R.id.tabs);
		FrameLayout content = new FrameLayout(getContext());
		content.setId(android.R.id.tabcontent);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(widget);
		layout.addView(content);
		tabs = new TabHost(getContext(), null);
		tabs.setId(android.R.id.tabhost);
		tabs.addView(layout);
		// Must come after the layout is added and before any addTab.
		tabs.setup();
		// both panes lie in the tab content; the tabs show one at a time
		View props = getPropsPane();
		// setContent(int) finds a tab's view by its id inside the content frame, so each pane
		// needs its own id.
		props.setId(View.generateViewId());
		getEtContents().setId(View.generateViewId());
		content.addView(props);
		content.addView(getEtContents());
		tabs.addTab(tabs.newTabSpec("properties").setIndicator(StringLookup.getString("properties")).setContent(props.getId()));
		tabs.addTab(tabs.newTabSpec("contents").setIndicator(StringLookup.getString("contents")).setContent(getEtContents().getId()));
		return tabs;
	}

	protected int getMinWidth() {
		return ViewUtils.dpToPx(200, getContext());
	}

	public TabHost getTabs() {
		return tabs;
	}

	/**
	 * The lazy getters let the pane builder and initProps share one widget instance. A subclass
	 * pane that calls these getters gets the same views initProps fills.
	 */
	public Button getBOk() {
		if (bOk == null) {
			bOk = new Button(getContext());
			bOk.setText(android.R.string.ok);
			bOk.setOnClickListener(this);
		}
		return bOk;
	}

	public EditText getEtContents() {
		if (etContents == null) {
			etContents = new EditText(getContext());
			etContents.setMinLines(3);
		}
		return etContents;
	}

	public ColorButton getBColor() {
		if (bColor == null) {
			bColor = new ColorButton(getContext());
			bColor.setOnClickListener(this);
		}
		return bColor;
	}

	public EditText getEtBorderWidth() {
		if (etBorderWidth == null)
			etBorderWidth = numberField();
		return etBorderWidth;
	}

	public EditText getEtTransparency() {
		if (etTransparency == null)
			etTransparency = numberField();
		return etTransparency;
	}

	private EditText numberField() {
		EditText e = new EditText(getContext());
		e.setInputType(InputType.TYPE_CLASS_NUMBER);
		e.setSingleLine(true);
		return e;
	}

	private LinearLayout row(String label, View value) {
		LinearLayout row = new LinearLayout(getContext());
		row.setPadding(mTabPadding, mTabPadding / 2, mTabPadding, 0);
		TextView tv = new TextView(getContext());
		tv.setText(StringLookup.getString(label));
		tv.setTextColor(Color.LTGRAY);
		row.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.addView(value, new LinearLayout.LayoutParams(ViewUtils.dpToPx(ViewUtils.BUTTON_WIDTH + 22, getContext()), LinearLayout.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/** The properties pane: colour, line width, transparency. */
	protected ViewGroup getPropsPane() {
		if (vgPropsPane == null) {
			LinearLayout pane = new LinearLayout(getContext());
			pane.setOrientation(LinearLayout.VERTICAL);
			pane.addView(row("color", getBColor()));
			pane.addView(row("width", getEtBorderWidth()));
			pane.addView(row("transparencypercent", getEtTransparency()));
			vgPropsPane = pane;
		}
		return vgPropsPane;
	}

	/** Shows the annotation's values. */
	protected void initProps() {
		// Keeps only red, green and blue, dropping the alpha channel, so a half-transparent red is
		// shown and compared as opaque red.
		initColor = Color.rgb(Color.red(m_Annot.getColor()), Color.green(m_Annot.getColor()), Color.blue(m_Annot.getColor()));
		mNewColor = initColor;
		getBColor().setColor(initColor);
		initBorderWidth = Math.round(m_Annot.getBorderWidth());
		getEtBorderWidth().setText(String.valueOf(initBorderWidth));
		// Maps alpha 0..255 to transparency 100..0 percent. Alpha 255 gives 0; alpha 128 gives 100
		// - 50.2 = 49.8, rounded to 50.
		initTransparency = Math.round(100 - m_Annot.getAlpha() / 2.55f);
		getEtTransparency().setText(String.valueOf(initTransparency));
		initContents = m_Annot.getContents() != null ? m_Annot.getContents() : "";
		getEtContents().setText(initContents);
	}

	/**
	 * Empty or non-integer text yields the fallback value, so updateAnnot then sees no change.
	 */
	private static int number(EditText e, int otherwise) {
		try {
			return Integer.parseInt(e.getText().toString().trim());
		} catch (NumberFormatException ex) {
			return otherwise;
		}
	}

	/** Writes the values changed into the annotation; true when one changed. */
	protected boolean updateAnnot() {
		boolean updated = false;
		if (mNewColor != initColor) {
			m_Annot.setColor(mNewColor);
			updated = true;
		}
		int width = number(getEtBorderWidth(), initBorderWidth);
		// A negative width is ignored, as is an unchanged one.
		if (width != initBorderWidth && width >= 0) {
			m_Annot.setBorderWidth(width);
			updated = true;
		}
		// Clamped to 0..100 before the comparison, so an entry of 150 is taken as 100.
		int transparency = Math.max(0, Math.min(100, number(getEtTransparency(), initTransparency)));
		if (transparency != initTransparency) {
			// The inverse of initProps: 50 percent gives 50 × 2.55 = 127.5, rounded to alpha 128.
			m_Annot.setAlpha(Math.round((100 - transparency) * 2.55f));
			updated = true;
		}
		String contents = getEtContents().getText().toString();
		// Compared exactly, spaces included. An annotation without text started from the empty
		// string, so leaving the field empty is no change.
		if (!contents.equals(initContents)) {
			setContents(contents);
			updated = true;
		}
		return updated;
	}

	/**
	 * Uses the annotation type's own setter where it has one; otherwise the text goes into the
	 * dictionary's Contents entry as a PDF string.
	 */
	protected void setContents(String text) {
		if (m_Annot instanceof BaseAnnotation)
			((BaseAnnotation) m_Annot).setContents(text);
		else if (m_Annot instanceof ContentsAnnotation)
			((ContentsAnnotation) m_Annot).setContents(text);
		else
			m_Annot.getDictionary().put("Contents", new PdfString(text));
	}

	/** Keeps the values as the defaults of new annotations of the kind (when its settings say so). */
	protected void updateAnnotDefaults() {
	}

	@Override
	public void onClick(View v) {
		if (v == bOk) {
			// Layout and refresh happen only when a value changed and there is a component;
			// updateAnnotDefaults runs either way.
			if (updateAnnot() && m_Comp != null) {
				m_Comp.updateLayout();
				m_Comp.getPageView().getViewer().getDocumentController().refreshPageView(m_Comp.getPageView());
			}
			updateAnnotDefaults();
			dismiss();
		} else if (v == bColor) {
			// The colour is taken when the picker closes, and only if it reports a new, non-null
			// selection; cancelling leaves mNewColor unchanged.
			final ColorPickerDialog picker = new ColorPickerDialog(getContext(), false);
			picker.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (picker.isNewColorSelected() && picker.getSelectedColor() != null) {
						mNewColor = picker.getSelectedColor();
						bColor.setColor(mNewColor);
					}
				}
			});
			picker.show();
		}
	}
}
