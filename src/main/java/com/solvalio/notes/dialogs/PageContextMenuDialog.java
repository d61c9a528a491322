/*
 * Pops up a small menu for a page at the point the user touched, and pastes at that point when its
 * paste row is picked. The constructor builds the list, then hooks itself up as the click
 * listener. The adapter rebuilds its rows from the pasteEnabled flag on every query. So
 * removeTvPaste only has to clear the flag and install a new adapter to hide the row. The paste
 * row is created once and reused, because clicks are matched against that exact instance.
 */
package com.solvalio.notes.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.util.StringLookup;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public class PageContextMenuDialog extends Dialog implements AdapterView.OnItemClickListener {


	private QPDFNotesView notesView;
	private PDFPageView pageView;
	private PointF touchPoint;
	private ListView listView;
	private TextView pasteView;
	private boolean pasteEnabled = true;
	
	/**
	 * The page view's context is used for the dialog and for all views it creates, and the touch
	 * point is kept unchanged for the later paste call.
	 */
	public PageContextMenuDialog(QPDFNotesView notesView, PDFPageView pageView, PointF touchPoint) {
		
		super(pageView.getContext(), 0);
		this.setCanceledOnTouchOutside(true);
		this.notesView = notesView;
		this.pageView = pageView;
		this.touchPoint = touchPoint;
		this.setTitle(StringLookup.getString("pageoptions"));
		
		// createLayout assigns listView, so it must run before the listener is attached on the
		// next line or that call would fail with a null reference.
		this.setContentView(createLayout (pageView.getContext()));
		this.listView.setOnItemClickListener(this);
		
	}


	private View createLayout (Context context) {

		LinearLayout layout = new LinearLayout (context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The 600 height is in raw pixels, unlike the dp-converted padding and width used for the
		// list.
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 600));
		
		listView = new ListView(context);
		listView.setPadding(ViewUtils.dpToPx(5, context), 0, ViewUtils.dpToPx(2, context), 0);
		layout.addView(listView, new LinearLayout.LayoutParams(ViewUtils.dpToPx(200, context), LinearLayout.LayoutParams.WRAP_CONTENT));
		listView.setAdapter(new MenuAdapter());
		return layout;
	}
	
	/**
	 * Builds the paste row lazily on first use and then returns the same instance every time;
	 * onItemClick depends on that identity to recognise the row.
	 */
	public TextView getTvPaste() { 
		if (pasteView == null) {
			pasteView = new TextView(getContext());
			pasteView.setText(StringLookup.getString("paste"));
			pasteView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			pasteView.setMinLines(2);
			pasteView.setPadding(0, ViewUtils.dpToPx(3, getContext()), 0, 0);
		}
		return pasteView;
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		// The clicked view is compared by reference with the cached paste row, which getView hands
		// out unchanged, so clicks on any other row do nothing.
		if (view == pasteView) {
			notesView.paste(pageView, touchPoint);
			dismiss();
		}
	}	
	
	/**
	 * Clearing the flag alone would not refresh the list; setting a fresh adapter makes the
	 * ListView query the count again, which is now zero, so the menu shows no rows.
	 */
	public void removeTvPaste() {
		pasteEnabled = false;
		listView.setAdapter(new MenuAdapter());
	}
	
	private class MenuAdapter extends BaseAdapter {
		
		/**
		 * Recomputes the shown rows on each call from pasteEnabled: with the flag set the list has
		 * one entry, the paste row, and without it the list is empty.
		 */
		private Vector<TextView> visibleViews() {
			Vector<TextView> views = new Vector<TextView>();
			if (pasteEnabled) views.add(getTvPaste());
			return views;
		}

		@Override
		public int getCount() {
			return visibleViews().size();
		}

		@Override
		public Object getItem(int position) {
			
			return visibleViews().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored because each row is a fixed, cached TextView rather than a
			// recycled layout.
			return visibleViews().get(position);
		}
	}
	
}
