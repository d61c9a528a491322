/*
 * Builds the viewer's toolbar and its text search bar, adds both to the document controller's root
 * layout, and acts as the single listener for their buttons, the search field and document events.
 * The constructor runs init, which creates the toolbar (the notes variant when notes are enabled),
 * wraps it in a horizontal scroller pinned to the bottom, places the search bar above it and then
 * wires the listeners. Clicks go through onClick: viewer buttons first, then the search
 * next/previous buttons, then the drawing tool buttons when notes are enabled. Shared state is the
 * selected tool button, the active text search and the toolbar location, which setToolbarLocation
 * can change at run time by rebuilding the scroller.
 */
package com.solvalio.viewer.gesture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.actions.DocumentHost;
import com.solvalio.notes.views.ToolbarNotes;
import com.solvalio.notes.views.annotcomps.drawingtools.CalloutDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.CircleDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeHighlightDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeTextDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.LineDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.MarkupDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.NoteDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.PolygonDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SignatureDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SquareDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.StampDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.TypeWriterDrawingTool;
import com.solvalio.viewer.Location;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.tile.PageTextSearch;
import com.solvalio.viewer.tile.TextSearch;
import com.solvalio.viewer.tile.TextSearch.Direction;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.widgets.SearchButton;

/**
 * Handles the toolbar
 */
public class ToolbarController implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener, DocumentListener, TextWatcher {
	/**
	 * The list of stamps
	 */
	private CharSequence[] getStampLabels() {
		// Labels are looked up again on each call, in a fixed order; handleStampTool indexes this
		// same array with the dialog's position, so the localized text of the chosen label is what
		// the stamp tool receives.
		return new CharSequence[] {
			StringLookup.getString("asis"),
			StringLookup.getString("approved"),
			StringLookup.getString("completed"),
			StringLookup.getString("departmental"),
			StringLookup.getString("draft"),
			StringLookup.getString("experimental"),
			StringLookup.getString("expired"),
			StringLookup.getString("final"),
			StringLookup.getString("forcomment"),
			StringLookup.getString("forpublicrelease"),
			StringLookup.getString("informationonly"),
			StringLookup.getString("notapproved"),
			StringLookup.getString("notforpublicrelease"),
			StringLookup.getString("preliminaryresults"),
			StringLookup.getString("sold"),
			StringLookup.getString("topsecret"),
			StringLookup.getString("void")
		};
	}

	/**
	 * the controller for the document
	 */
	protected DocumentController m_QPDFHandler;

	/**
	 * The current tool
	 */
	protected View m_CurrentTool;

	/**
	 * The main toolbar
	 */
	protected Toolbar llToolbar;
	/**
	 * the scroller for the toolbar (used for scrolling over really large
	 * toolbar)
	 */
	protected FrameLayout scrollerToolbar;
	/**
	 * Textsearch layout
	 */
	protected LinearLayout rlTextSearch;

	/**
	 * Next button for the text search
	 */
	private SearchButton searchNextButton;

	/**
	 * Previous button for the text search
	 */
	private SearchButton searchPrevButton;

	/**
	 * the text search object
	 */
	private TextSearch activeSearch;

	/**
	 * the textfield for the text search
	 */
	private EditText searchField;

	/**
	 * The current postion of the tool bar
	 */
	private Location toolbarLocation = Location.BOTTOM;

	/**
	 * Constructor for the {@link ToolbarController}
	 * 
	 * @param qpdfHandler
	 */
	public ToolbarController(DocumentController qpdfHandler) {
		// The handler is stored before init because init and every builder it calls read the
		// viewer context, the root layout and the notes flag from it.
		m_QPDFHandler = qpdfHandler;
		// After init returns, the toolbar, scroller, search bar, search field and both search
		// buttons exist and have their listeners attached.
		init();
	}

	/**
	 * Called for the stamp tool: the stamp is chosen from the list, then placed with a tap
	 * 
	 * @param v
	 */
	private void handleStampTool(final View v) {
		// Fetched once so the click callback indexes the very array the dialog displays.
		final CharSequence[] stamps = getStampLabels();
		// No tool is started when the dialog opens; the tool starts only when the user picks an
		// item, so dismissing the dialog leaves no tool active, since the caller has already
		// cleared the previous one.
		new AlertDialog.Builder(m_QPDFHandler.getActivity()).setItems(stamps, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Recording the button lets clearToolSelection deselect it later, and marking it
				// selected routes the next tap on it to the deselect branch of
				// handleDrawingToolButtons.
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new StampDrawingTool(m_QPDFHandler.getActivity(), stamps[which].toString()));
			}
		}).show();
	}

	/**
	 * Start or re-starts the search
	 * 
	 * @param direction
	 *            the direction to search
	 */
	private void startTextSearch(TextSearch.Direction direction) {
		// Without an open document nothing happens, and any earlier search stays in place.
		if (m_QPDFHandler.getDocument2() != null) {

			// Results of the previous search are cleared before it is replaced, so two searches
			// never show results at once.
			if (activeSearch != null)
				activeSearch.clearSearch();

			// The keyboard is hidden so that it does not cover the results.
			InputMethodManager imm = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getSearchField().getWindowToken(), 0);

			// Each call builds a fresh search from the current field text, even when the text has
			// not changed, so pressing search again restarts from the beginning in the given
			// direction.
			activeSearch = new PageTextSearch(m_QPDFHandler, getSearchField().getText().toString(), direction, rlTextSearch);
			activeSearch.search();
		}
	}

	/**
	 * Create toolbar wrapped in horizontal scroller
	 */
	private HorizontalScrollView createHorizontalScroller() {

		// The scroller is created with the viewer's context, like every other view in this
		// controller.
		HorizontalScrollView scroller = new HorizontalScrollView(m_QPDFHandler.getViewer().getContext());

		// Fill viewport stretches a toolbar that is narrower than the screen to the full width.
		scroller.setFillViewport(true);
		// Translucent black, alpha 90 of 255; the search bar and the vertical scroller use the
		// same color.
		scroller.setBackgroundColor(Color.argb(90, 0, 0, 0));
		scroller.setHorizontalScrollBarEnabled(false);
		// The toolbar must have no parent here; setToolbarLocation detaches it from the old
		// scroller before calling this.
		scroller.addView(llToolbar);
		// set the length of the fading edges
		scroller.setFadingEdgeLength(ViewUtils.dpToPx(50, m_QPDFHandler.getViewer().getContext()));
		return scroller;
	}

	/**
	 * Create toolbar wrapped in vertical scroller
	 */
	private ScrollView createVerticalScroller() {
	
		ScrollView scroller = new ScrollView(m_QPDFHandler.getViewer().getContext());
	
		// Fill viewport stretches a toolbar that is shorter than the screen to the full height.
		scroller.setFillViewport(true);
		scroller.setBackgroundColor(Color.argb(90, 0, 0, 0));
		scroller.setVerticalScrollBarEnabled(false);
		// The same single-parent rule as the horizontal scroller applies: the toolbar must already
		// be detached.
		scroller.addView(llToolbar);
		// set the length of the fading edges
		scroller.setFadingEdgeLength(ViewUtils.dpToPx(50, m_QPDFHandler.getViewer().getContext()));
		return scroller;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Only an exactly empty field disables the buttons, so a field holding only spaces still
		// enables them. Programmatic setText("") calls also pass through here.
		if (s.toString().equals("")) {
			searchNextButton.setEnabled(false);
			searchPrevButton.setEnabled(false);
		} else {
			searchNextButton.setEnabled(true);
			searchPrevButton.setEnabled(true);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeDocumentLoad() {
		// A running search is cancelled and dropped before another document loads, so it cannot
		// keep working on the document being replaced.
		if (activeSearch != null) {
			activeSearch.cancel();
			activeSearch = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * reset doc controls
	 */
	public void clearDoc() {
		// Both zoom buttons are made clickable again for the next document.
		getToolbar().getIbZoomIn().setEnabled(true);
		getToolbar().getIbZoomOut().setEnabled(true);
	}

	/**
	 * Clears the text search
	 */
	public void clearTextSearch() {

		// Results are cleared only when the search belongs to the document that is open now,
		// compared by reference; a search left over from an earlier document is simply dropped.
		if (activeSearch != null && activeSearch.getDocument() == m_QPDFHandler.getDocument2())
			activeSearch.clearSearch();
		activeSearch = null;

		// These null checks let the method run even when the search bar has not been built.
		if (getSearchField() != null)
			getSearchField().setText("");
		// Only the next button is checked because both buttons are created together in
		// initTextSearchLayout.
		if (searchNextButton != null) {
			searchNextButton.setEnabled(false);
			searchPrevButton.setEnabled(false);
		}
	}

	/**
	 * Deselect the current tool
	 */
	public void clearToolSelection() {
		// The field is reset to null after deselecting, so repeated calls do nothing.
		if (m_CurrentTool != null) {
			m_CurrentTool.setSelected(false);
			m_CurrentTool = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void documentOpened() {
		// Every newly opened document starts with an empty search field and no results.
		clearTextSearch();
		// Close the search interface if open
		if (isSearchVisible()) {
			// The toggle also flips the search button's selected state, keeping it in step with
			// the closed bar.
			showHideSearch();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void documentSaved(String path) {

	}

	/**
	 * Null until initTextSearchLayout has run; init relies on it being set by then.
	 */
	protected EditText getSearchField() {

		return searchField;
	}

	/**
	 * The search bar layout, hidden until showHideSearch makes it visible.
	 */
	public LinearLayout getSearchToolbar() {
		return rlTextSearch;
	}

	/**
	 * returns the toolbar
	 */
	public Toolbar getToolbar() {
		return llToolbar;
	}

	/**
	 * Retrieve the current position of the toolbar
	 */
	public Location getToolbarLocation() {
		return toolbarLocation;
	}

	/**
	 * The page label also acts as a button: handleSdkOnlyClicks sends a tap on it to the viewer's
	 * page input.
	 */
	public TextView getTvPages() {
		return getToolbar().getTvPages();
	}

	/**
	 * Respond to the drawing tool buttons
	 * 
	 * @param v
	 * @return true if the button was one of the drawing tool buttons
	 */
	protected boolean handleDrawingToolButtons(View v) {
		// Any ImageButton counts as handled unless it falls through to the final branch; only
		// non-ImageButton views return false straight away.
		boolean used = false;

		if (v instanceof ImageButton) {
			used = true;

			// A tap on the selected tool button turns the tool off in the viewer and deselects the
			// button, whichever button it is.
			if (v.isSelected()) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				((ImageButton) v).setSelected(false);

			} else if (!ViewUtils.canEditAnnotations(m_QPDFHandler.getDocument2())) {
				// The edit permission check comes before any tool matching, so every unselected
				// ImageButton that reaches this point shows the message and is reported as
				// handled.
				ViewUtils.showCannotEditMessage(m_QPDFHandler.getActivity());
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolSquare())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				// Every tool branch follows the same order: clear the viewer's current tool,
				// record and select the button, then start a new tool instance.
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new SquareDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolCircle())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new CircleDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolLine())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new LineDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolArrow())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				// The arrow reuses the line tool, and the extra true argument is the only
				// difference from the plain line branch above.
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new LineDrawingTool(m_QPDFHandler.getActivity(), true));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolPolygon()) || v.equals(((ToolbarNotes) llToolbar).getIbToolPolyline())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				// Polygon and polyline share one tool; the boolean argument is true only for the
				// polygon button.
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new PolygonDrawingTool(m_QPDFHandler.getActivity(), v.equals(((ToolbarNotes) llToolbar).getIbToolPolygon())));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolInk())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new InkDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolNote())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new NoteDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolFreetext())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new FreeTextDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolCallout())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new CalloutDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolTypewriter())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new TypeWriterDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolFreeHighlight())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new FreeHighlightDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolHighlight())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				// The three markup buttons share one tool class, which receives the strings
				// "Highlight", "Underline" and "StrikeOut" to tell them apart.
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "Highlight"));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolUnderline())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "Underline"));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolStrikethrough())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);
				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new MarkupDrawingTool(m_QPDFHandler.getActivity(), "StrikeOut"));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolSignature())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				m_CurrentTool = v;
				v.setSelected(true);

				((DocumentHost) m_QPDFHandler.getViewer()).startDrawingTool(new SignatureDrawingTool(m_QPDFHandler.getActivity()));
			} else if (v.equals(((ToolbarNotes) llToolbar).getIbToolStamp())) {
				((DocumentHost) m_QPDFHandler.getViewer()).clearDrawingTool();
				// The stamp button is not selected or recorded here; that happens in the dialog
				// callback once a label is chosen.
				handleStampTool(v);
			} else {
				// An ImageButton that matches no tool is left unhandled.
				used = false;
			}
		}

		return used;
	}

	/**
	 * Respond to the buttons that are only available in the SDk version
	 * 
	 * @param v
	 * @return true if the click was handled
	 */
	protected boolean handleSdkOnlyClicks(View v) {
		// Two separate chains are tested: open and show search, then zoom, paging and document
		// buttons, and a match in either one marks the click as handled.
		boolean bWasHandled = false;

		if (v.equals(llToolbar.getIbOpen())) {
			bWasHandled = true;
			m_QPDFHandler.getViewer().open();
		} else if (v.equals(llToolbar.getIbShowSearch())) {
			bWasHandled = true;
			// This goes through the viewer's showHideSearch rather than calling this class's
			// method directly.
			m_QPDFHandler.getViewer().showHideSearch();
		}

		if (v.equals(llToolbar.getIbZoomIn())) {
			bWasHandled = true;
			m_QPDFHandler.getViewer().zoomIn(null);
		} else if (v.equals(llToolbar.getIbZoomOut())) {
			bWasHandled = true;
			m_QPDFHandler.getViewer().zoomOut(null);
		} else if (v.equals(llToolbar.getTvPages())) {
			bWasHandled = true;
			// A tap on the page label asks the viewer to prompt for a page number.
			m_QPDFHandler.getViewer().inputPage();
		} else if (v.equals(llToolbar.getIbPrev())) {
			bWasHandled = true;
			prevPage();
		} else if (v.equals(llToolbar.getIbNext())) {
			bWasHandled = true;
			nextPage();
		} else if (m_QPDFHandler.isNotesEnabled() && v.equals(((ToolbarNotes) llToolbar).getIbNewDoc())) {
			bWasHandled = true;
			m_QPDFHandler.newDocument();
		} else if (m_QPDFHandler.isNotesEnabled() && v.equals(((ToolbarNotes) llToolbar).getIbSave())) {
			bWasHandled = true;
			m_QPDFHandler.promptSave();
		}

		return bWasHandled;
	}

	/**
	 * Initialize the toolbars and the listeners for the search field
	 */
	protected void init() {
		// The order matters: initToolbars creates the search field that the next three lines
		// attach listeners to.
		initToolbars();
		// Both the keyboard's search action and the Enter key start a forward search.
		getSearchField().setOnEditorActionListener(this);
		getSearchField().setOnKeyListener(this);
		// The text watcher keeps the next and previous buttons enabled only while the field holds
		// text.
		getSearchField().addTextChangedListener(this);
	}

	/**
	 * Hook up listeners for the viewer toolbar buttons
	 */
	protected void initSdkOnlyListeners() {
		// Every button is wired to this object, and onClick tells them apart by identity.
		llToolbar.getIbOpen().setOnClickListener(this);
		llToolbar.getIbShowSearch().setOnClickListener(this);
		llToolbar.getIbZoomIn().setOnClickListener(this);
		llToolbar.getIbZoomOut().setOnClickListener(this);
		llToolbar.getIbPrev().setOnClickListener(this);
		llToolbar.getIbNext().setOnClickListener(this);
		llToolbar.getTvPages().setOnClickListener(this);

		// The casts below hold only under this flag, which is the same one initToolbar used to
		// pick ToolbarNotes.
		if (m_QPDFHandler.isNotesEnabled()) {
			((ToolbarNotes) llToolbar).getIbNewDoc().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbSave().setOnClickListener(this);
		}
	}

	/**
	 * Build the text search bar above the toolbar
	 */
	protected void initTextSearchLayout() {
		// Weight 0 keeps each search button at its natural width.
		searchPrevButton = new SearchButton(m_QPDFHandler.getViewer().getContext(), "tsprev");
		searchPrevButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

		searchNextButton = new SearchButton(m_QPDFHandler.getViewer().getContext(), "tsnext");
		searchNextButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));

		searchField = new EditText(m_QPDFHandler.getViewer().getContext());
		// Weight 1 lets the field take all the width the two buttons leave free.
		searchField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The keyboard's action key becomes a search action, which onEditorAction handles.
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setSingleLine(true);

		rlTextSearch = new LinearLayout(m_QPDFHandler.getViewer().getContext());
		rlTextSearch.setGravity(Gravity.CENTER);
		rlTextSearch.setBackgroundColor(Color.argb(90, 0, 0, 0));
		// The bar starts hidden; showHideSearch shows it.
		rlTextSearch.setVisibility(View.GONE);
		rlTextSearch.addView(searchField);
		rlTextSearch.addView(searchPrevButton);
		rlTextSearch.addView(searchNextButton);

		RelativeLayout.LayoutParams rlSearchLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// The toolbar scroller must already exist and carry its id, which initToolbarLayouts sets
		// before calling this, so the bar sits directly above the bottom toolbar.
		rlSearchLayout.addRule(RelativeLayout.ABOVE, scrollerToolbar.getId());

		rlTextSearch.setLayoutParams(rlSearchLayout);
		// The bar is added to the root layout after the scroller, so it is drawn on top of it.
		m_QPDFHandler.getRootLayout().addView(rlTextSearch);
		searchPrevButton.setOnClickListener(this);
		searchNextButton.setOnClickListener(this);
	}

	/**
	 * Create the toolbar, with the notes buttons when notes are enabled
	 */
	protected Toolbar initToolbar() {
		// The choice is made once at construction, and every later cast to ToolbarNotes depends on
		// the notes flag still matching it.
		Toolbar t = null;
		if (m_QPDFHandler.isNotesEnabled()) {
			// toolbarLocation still holds its initial value here, BOTTOM, unless a subclass
			// changes it first.
			t = new ToolbarNotes(m_QPDFHandler.getViewer().getContext(), toolbarLocation);
		} else {
			t = new Toolbar(m_QPDFHandler.getViewer().getContext(), toolbarLocation);
		}
		return t;
	}

	/**
	 * Create the toolbar, its scroller and the text search bar
	 */
	protected void initToolbarLayouts() {
		llToolbar = initToolbar();
		// The toolbar starts in a horizontal scroller, which matches the default BOTTOM location.
		scrollerToolbar = createHorizontalScroller();

		RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 5dp top margin separates the toolbar from the content above it.
		viewParams.setMargins(0, ViewUtils.dpToPx(5, m_QPDFHandler.getViewer().getContext()), 0, 0);
		viewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// A fixed id lets the search bar's ABOVE rule point at the scroller; setToolbarLocation
		// sets the same id again whenever it rebuilds the scroller for the bottom.
		scrollerToolbar.setId(10252005);
		scrollerToolbar.setLayoutParams(viewParams);
		// The scroller must be in place with its id before initTextSearchLayout, which reads that
		// id.
		m_QPDFHandler.getRootLayout().addView(scrollerToolbar);
		initTextSearchLayout();

	}

	/**
	 * Load toolbar buttons
	 */
	protected void initToolbars() {
		// The layouts come first because the listener setup below looks up buttons on the finished
		// toolbar.
		initToolbarLayouts();

		initSdkOnlyListeners();

		// The tool buttons exist only on the notes toolbar, so they are wired only when notes are
		// enabled.
		if (m_QPDFHandler.isNotesEnabled()) {
			((ToolbarNotes) llToolbar).getIbToolSquare().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolCircle().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolLine().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolArrow().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolPolygon().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolPolyline().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolInk().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolNote().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolFreetext().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolCallout().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolTypewriter().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolFreeHighlight().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolHighlight().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolStrikethrough().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolUnderline().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolSignature().setOnClickListener(this);
			((ToolbarNotes) llToolbar).getIbToolStamp().setOnClickListener(this);
		}
	}

	/**
	 * @return true if the text search bar is shown
	 */
	public boolean isSearchVisible() {
		// GONE and INVISIBLE both count as hidden.
		return rlTextSearch.getVisibility() == View.VISIBLE;
	}

	public void nextPage() {
		// Pages are numbered from 1, so the last page equals the page count: on page 5 of 5
		// nothing happens, while on page 4 the view moves to 5.
		if (m_QPDFHandler.getDocument2() != null && m_QPDFHandler.getCurrentPageNumber() < m_QPDFHandler.getDocumentView().getPageCount()) {
			// Stopping the scroll first keeps a running fling from overriding the page jump.
			m_QPDFHandler.getDocumentView().getCurrScrollView().stopScroll();
			m_QPDFHandler.getDocumentView().goToPage(m_QPDFHandler.getCurrentPageNumber() + 1);
		}
	}

	/**
	 * Send a request to search forward.
	 */
	public void nextSearchResult() {
		// If the field still holds the active search's text, the search advances; otherwise a new
		// forward search starts. For example, with "tax" active and "tax" in the field it moves to
		// the next result, but after the field changes to "taxes" it starts over.
		String sText = getSearchField().getText().toString();
		if (activeSearch != null && sText.equals(activeSearch.getTextSearchStr())) {
			activeSearch.nextResult();
		} else {
			startTextSearch(Direction.FORWARD);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// Viewer buttons are tried first, so a view matched there never reaches the search or tool
		// checks.
		if (handleSdkOnlyClicks(v)) {
			return;
		} else if (v.equals(searchNextButton)) {
			nextSearchResult();
		} else if (v.equals(searchPrevButton)) {
			prevSearchResult();

		} else if (m_QPDFHandler.isNotesEnabled()) {
			// The result only decides whether to return early, and the method ends next anyway.
			if (handleDrawingToolButtons(v)) {
				return;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action is consumed; other actions return false and keep their default
		// handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			startTextSearch(Direction.FORWARD);
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down of Enter starts a search; returning true consumes it so the default
		// key handling does not run too.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			startTextSearch(Direction.FORWARD);
			return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void prevPage() {
		// Page 1 is the first page, so nothing happens there; on page 3 the view moves to page 2.
		if (m_QPDFHandler.getDocument2() != null && m_QPDFHandler.getCurrentPageNumber() > 1) {
			m_QPDFHandler.getDocumentView().getCurrScrollView().stopScroll();
			m_QPDFHandler.getDocumentView().goToPage(m_QPDFHandler.getCurrentPageNumber() - 1);
		}
	}

	/**
	 * Send a request to search backward.
	 */
	public void prevSearchResult() {
		// This mirrors nextSearchResult but moves backward or starts a backward search.
		String sText = getSearchField().getText().toString();
		if (activeSearch != null && sText.equals(activeSearch.getTextSearchStr())) {
			activeSearch.prevResult();
		} else {
			startTextSearch(Direction.BACKWARD);
		}
	}
	
	/**
	 * Move the toolbar to the given side of the viewer
	 * 
	 * @param loc
	 */
	public void setToolbarLocation(Location loc) {
		// The location is stored first, so for a value other than the four sides only this field
		// changes, because the method returns before relayout.
		this.toolbarLocation = loc;
		// The scroller is rebuilt only when the axis changes; moving from BOTTOM to TOP keeps the
		// horizontal scroller and only changes its layout rules.
		if (scrollerToolbar instanceof ScrollView &&
				(loc == Location.TOP || loc == Location.BOTTOM)) {
			llToolbar.setOrientation(LinearLayout.HORIZONTAL);
			// FrameLayout params are used because both scroller types are FrameLayouts, and the
			// new scroller adopts these params.
			llToolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			((ViewGroup)llToolbar.getParent()).removeView(llToolbar);
			((ViewGroup)scrollerToolbar.getParent()).removeView(scrollerToolbar);
			// The new scroller has no id yet; the BOTTOM branch below sets it.
			scrollerToolbar = createHorizontalScroller();
			// The scroller is inserted at child index 1 of the root layout instead of being
			// appended.
			m_QPDFHandler.getRootLayout().addView(scrollerToolbar, 1);
		} else if (scrollerToolbar instanceof HorizontalScrollView &&
				(loc == Location.LEFT || loc == Location.RIGHT)) {
			llToolbar.setOrientation(LinearLayout.VERTICAL);
			llToolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT));
			((ViewGroup)llToolbar.getParent()).removeView(llToolbar);
			((ViewGroup)scrollerToolbar.getParent()).removeView(scrollerToolbar);
			scrollerToolbar = createVerticalScroller();
			m_QPDFHandler.getRootLayout().addView(scrollerToolbar, 1);
		}
		
		// On TOP, LEFT and RIGHT the search bar is pinned to the bottom of the root layout; only
		// on BOTTOM does it sit above the toolbar.
		if (loc == Location.TOP) {
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			scrollerToolbar.setLayoutParams(rlParams);
			if (rlTextSearch != null) {
				rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlTextSearch.setLayoutParams(rlParams); 
				// The bar holds this same params object, so the rule added after the assignment is
				// still part of its layout.
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		} else if (loc == Location.BOTTOM) {
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The 5dp top margin matches the one set in initToolbarLayouts.
			rlParams.setMargins(0, ViewUtils.dpToPx(5, m_QPDFHandler.getViewer().getContext()), 0, 0);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			scrollerToolbar.setLayoutParams(rlParams);
			// The id is set again because a rebuilt scroller has none, and the search bar's ABOVE
			// rule needs it.
			scrollerToolbar.setId(10252005);
			if (rlTextSearch != null) {
				rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlTextSearch.setLayoutParams(rlParams); 
				rlParams.addRule(RelativeLayout.ABOVE, scrollerToolbar.getId());
			}
		} else if (loc == Location.LEFT) {
			// A side toolbar wraps its width and fills the full height.
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT); 
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			scrollerToolbar.setLayoutParams(rlParams);
			if (rlTextSearch != null) {
				rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlTextSearch.setLayoutParams(rlParams); 
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		} else if (loc == Location.RIGHT) {
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);			
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			scrollerToolbar.setLayoutParams(rlParams);
			if (rlTextSearch != null) {
				rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlTextSearch.setLayoutParams(rlParams); 
				rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		} else {
			// Any other location returns before forceLayout, leaving the views as they were.
			return;
		}
		// This marks the root layout so that it is measured and laid out again with the new rules.
		m_QPDFHandler.getRootLayout().forceLayout();
	}
	
	/**
	 * Display the search field to the user
	 */
	public void showHideSearch() {
		// The button's selected state is flipped before the visibility check, so it follows the
		// bar: it starts unselected with the bar hidden.
		llToolbar.getIbShowSearch().setSelected(!llToolbar.getIbShowSearch().isSelected());

		if (isSearchVisible()) {
			rlTextSearch.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before the field loses its purpose, using the field's window
			// token.
			imm.hideSoftInputFromWindow(getSearchField().getWindowToken(), 0);

			searchNextButton.setEnabled(false);
			searchPrevButton.setEnabled(false);

			// Closing also drops the active search and its results and empties the field.
			clearTextSearch();

		} else {
			// Emptying the field triggers afterTextChanged, which disables both search buttons
			// until the user types.
			getSearchField().setText("");
			rlTextSearch.setVisibility(View.VISIBLE);
			// Focus is requested before showSoftInput because the keyboard attaches to the focused
			// view.
			getSearchField().requestFocus();
			InputMethodManager imm = (InputMethodManager) m_QPDFHandler.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(getSearchField(), 0, null);
		}
	}

	/**
	 * Toggle the visibility
	 */
	public void showHideToolbar() {
		// Only the toolbar scroller is toggled; the search bar keeps its own visibility.
		scrollerToolbar.setVisibility(this.scrollerToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void zoomChanged(float dRatio) {
	}

}
